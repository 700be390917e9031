/*
 * Drives Creator as a user would, reaching it from Explorer's second row over a folder that holds
 * two geotagged photos and one without GPS. The tests cover the list and its selection counters,
 * building a KMZ through the name dialog, and building while the loader still runs. They also
 * cover a photo that cannot be decoded, image size that depends on the selection, and the photo
 * dialog, menu and back key. creator() leaves every photo selected.
 */
package com.appspot.dranoto.kmlkmz;

import static com.appspot.dranoto.kmlkmz.AppRun.dialog;
import static com.appspot.dranoto.kmlkmz.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dranoto.touchimage.TouchImageViewDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreatorTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private AppRun run = new AppRun();
	private Application app = RuntimeEnvironment.getApplication();
	private File dir;

	/** Opens Creator as Explorer does, from the creator row of a folder with two geotagged photos. */
	private Activity creator() throws Exception {
		dir = new File(temp.getRoot(), "photos");
		AppRun.photos(dir);
		Activity explorer = run.start(dir);
		// Row 1 of Explorer is the creator row. Clicking it records a start intent, which the
		// harness then builds into a running Creator.
		run.click((ListView) explorer.findViewById(android.R.id.list), 1);
		Activity creator = run.start(shadowOf(explorer).getNextStartedActivity());
		run.click(creator.findViewById(R.id.select_all));
		return creator;
	}

	private static View row(Activity creator, int position) {
		ListView list = (ListView) creator.findViewById(android.R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void listsTheFoldersGeotaggedPhotosAndTogglesTheirSelection() throws Exception {
		Activity creator = creator();
		// "Trip (1).jpg", modified later, comes first; nogps.jpg is not listed, so the count is 2.
		assertEquals("Trip (1).jpg", text(row(creator, 0), R.id.file));
		// A row's second line holds the photo's size, 160 x 120, as AppRun.photo draws it.
		assertTrue(text(row(creator, 1), R.id.file_date).contains("\n160 x 120  "));
		assertEquals(2, ((ListView) creator.findViewById(android.R.id.list)).getAdapter().getCount());
		assertEquals("Loaded  2/2", text(creator, R.id.loaded_ratio));
		assertEquals("Selected  2/2", text(creator, R.id.selected_ratio));
		AppRun.shown(creator, android.R.id.list, R.id.loaded_ratio, R.id.selected_ratio, R.id.select_all,
				R.id.select_none, R.id.button_create, R.id.button_refresh);

		run.click(creator.findViewById(R.id.select_none));
		assertEquals("Selected  0/2", text(creator, R.id.selected_ratio));
		// file_date is the row's checkbox, so its checked state follows the selection.
		assertFalse(((CheckBox) row(creator, 1).findViewById(R.id.file_date)).isChecked());
		ListView list = (ListView) creator.findViewById(android.R.id.list);
		// Clicking the row selects one photo and clicking its checkbox selects the other, which
		// brings the count back to 2/2.
		run.click(list, 0);
		assertEquals("Selected  1/2", text(creator, R.id.selected_ratio));
		run.click(row(creator, 1).findViewById(R.id.file_date));
		assertEquals("Selected  2/2", text(creator, R.id.selected_ratio));
		assertTrue(((CheckBox) row(creator, 1).findViewById(R.id.file_date)).isChecked());
		run.click(creator.findViewById(R.id.button_refresh));
		assertEquals("Loaded  2/2", text(creator, R.id.loaded_ratio));
	}

	private ZipFile create(Activity creator, String name) throws Exception {
		run.click(creator.findViewById(R.id.button_create));
		EditText edit = (EditText) dialog().findViewById(R.id.edit_text);
		// The suggested name is fourteen digits followed by .kmz, before the test replaces it.
		assertTrue(edit.getText().toString().matches("\\d{14}\\.kmz"));
		edit.setText(name);
		run.click(dialog().findViewById(R.id.button_ok));
		return new ZipFile(new File(FileUtilities.getHomeFile(app), name + ".kmz"));
	}

	@Test
	public void createBuildsOneKmzOfTheSelectedPhotosAndOpensItUnextracted() throws Exception {
		Activity creator = creator();
		ZipFile kmz = create(creator, "trip");
		// Five entries: the KML plus an image and an icon for each of the two photos.
		assertEquals(5, kmz.size());
		String kml = new String(kmz.getInputStream(kmz.getEntry("trip.kml")).readAllBytes(), "UTF-8");
		// Splitting on a tag gives one more piece than there are occurrences, hence the minus one.
		assertEquals(2, kml.split("<Placemark>").length - 1);
		assertEquals(2, kml.split("<StyleMap ").length - 1);
		// Entry names replace the space in "Trip (1)" with an underscore and keep the brackets.
		assertTrue(kml.contains("<href>beach-icon.png</href>") && kml.contains("src=\"Trip_(1).png\""));
		// At this small selection size the image keeps its full width of 160.
		assertEquals(160, ImageIO.read(kmz.getInputStream(kmz.getEntry("beach.png"))).getWidth());
		assertTrue(kmz.getEntry("Trip_(1)-icon.png") != null);

		run.click(dialog().findViewById(R.id.button_earth));
		Intent viewer = shadowOf(creator).getNextStartedActivity();
		assertEquals(Viewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("trip.kmz", viewer.getStringExtra(app.getString(R.string.internal_file)));
		// The KMZ that was just built is opened with skip_extract, so Viewer does not unpack it
		// again.
		assertTrue(viewer.hasExtra(app.getString(R.string.skip_extract)));

		run.click(creator.findViewById(R.id.select_none));
		run.click(creator.findViewById(R.id.button_create));
		// With nothing selected, create only shows a toast.
		assertEquals(app.getString(R.string.at_least_one_selected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void createWhileTheListLoadsBuildsWhatIsLoadedWithoutWaiting() throws Exception {
		Activity creator = creator();
		// performClick without runAll lets the loader be stepped: its background work runs once,
		// then main-looper tasks run one at a time until exactly one photo is loaded.
		creator.findViewById(R.id.button_refresh).performClick();
		run.executor.runAll();
		while (!text(creator, R.id.loaded_ratio).equals("Loaded  1/2")) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		creator.findViewById(R.id.button_create).performClick();
		((EditText) dialog().findViewById(R.id.edit_text)).setText("part");
		// The OK click must not block on loaderRunning. The KMZ then holds the KML plus the image
		// and icon of the one loaded photo, which makes three entries.
		AppRun.clickNotWaitingOn(Creator.class, "loaderRunning", dialog().findViewById(R.id.button_ok));
		run.runAll();
		assertEquals(3, new ZipFile(new File(FileUtilities.getHomeFile(app), "part.kmz")).size());
	}

	@Test
	public void aPhotoWithoutImageDataIsListedAndABuildThatFailsOnItSaysSo() throws Exception {
		// The cut photo keeps its GPS tags, so it is listed and counted in Loaded 3/3 although it
		// has no image data.
		AppRun.cut(AppRun.photo(new File(temp.getRoot(), "photos"), "cut.jpg", "41/1,0/1,0/1", "4/1,0/1,0/1"));
		Activity creator = creator();
		assertEquals("Loaded  3/3", text(creator, R.id.loaded_ratio));
		run.click(creator.findViewById(R.id.button_create));
		((EditText) dialog().findViewById(R.id.edit_text)).setText("broken");
		run.click(dialog().findViewById(R.id.button_ok));
		assertEquals(app.getString(R.string.not_created), ShadowToast.getTextOfLatestToast());
		// A failed build shows only the toast, not the Earth and email dialog.
		assertFalse(dialog() instanceof DialogEarthEmail);
	}

	@Test
	public void imagesShrinkWithTheSelectionsTotalSize() throws Exception {
		Activity creator = creator();
		// Bytes after the JPEG's end make the selection 2 MB without changing the picture.
		FileOutputStream pad = new FileOutputStream(new File(dir, "beach.jpg"), true);
		pad.write(new byte[2 * Constants.MEGABYTE]);
		pad.close();
		// Refresh makes Creator read the padded file size.
		run.click(creator.findViewById(R.id.button_refresh));
		ZipFile kmz = create(creator, "big");
		// With the selection over 2 MB, images are written 40 wide instead of 160.
		assertEquals(40, ImageIO.read(kmz.getInputStream(kmz.getEntry("Trip_(1).png"))).getWidth());
	}

	@Test
	public void thumbnailShowsThePhotoMenuShowsAboutAndBackFinishes() throws Exception {
		Activity creator = creator();
		run.click(row(creator, 1).findViewById(R.id.image_clickable));
		TouchImageViewDialog photo = (TouchImageViewDialog) dialog();
		assertTrue(photo.isShowing());
		photo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(photo.isShowing());

		// Menu item 11 shows the about message, as it does in Explorer.
		shadowOf(creator).clickMenuItem(11);
		assertEquals(app.getString(R.string.about), text(dialog(), R.id.message_text));
		creator.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(creator.isFinishing());
	}
}

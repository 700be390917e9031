/*
 * The class has no assertions. It drives AppRun to start the app and dumps the Explorer's path,
 * sort buttons and list rows to standard output.
 */
package com.appspot.dranoto.kmlkmz;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app from its launcher intent, with the folder named by
 * -Dfolder saved as the last folder when one is given, and prints what the Explorer screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExplorer {

	@Test
	public void start() throws Exception {
		String folder = System.getProperty("folder");
		// An empty -Dfolder counts as absent, so null is passed instead of a File for "".
		Activity explorer = new AppRun().start(folder == null || folder.isEmpty() ? null : new File(folder));
		System.out.println("== " + explorer.getClass().getSimpleName() + " ==");
		System.out.println(((TextView) explorer.findViewById(R.id.current_path)).getText());
		System.out.println("Sort: [" + ((Button) explorer.findViewById(R.id.sort_type)).getText() + "] ["
				+ ((Button) explorer.findViewById(R.id.sort_direction)).getText() + "]");
		// One line is printed per list row, in list order.
		for (String row : AppRun.rows((ListView) explorer.findViewById(android.R.id.list))) {
			System.out.println(row);
		}
	}
}

/*
 * Shows a title-less dialog with the app icon, a message and two buttons. Either button stores its
 * localized label text in type, dismisses the dialog, and then passes the file given to the
 * constructor and that text to the DialogListener. Callers tell the choice apart by comparing type
 * with the google_earth or send_email string.
 */
package com.appspot.dranoto.kmlkmz;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class DialogEarthEmail extends Dialog {

	private Context mContext;
	private Drawable mDrawable = null;
	private String type;
	private File file;
	private String message;
	private DialogListener dialogListener;

	public DialogEarthEmail(Context context, String message, File file,
			DialogListener dialogListener) {

		super(context);
		this.mContext = context;
		this.file = file;
		this.dialogListener = dialogListener;
		mDrawable = context.getResources().getDrawable(R.drawable.icon);

		this.message = message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; Android rejects window features
		// requested after content has been set.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_earth_email);

		ImageView iv = (ImageView) findViewById(R.id.dialog_image);
		iv.setImageDrawable(mDrawable);

		Button buttonEarth = (Button) findViewById(R.id.button_earth);
		buttonEarth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener gets the resource text, not an id, so its comparison must use the
				// same string resource in the same locale.
				type = mContext.getString(R.string.google_earth);
				dismiss();
				dialogListener.answer(file, type);
			}
		});
		buttonEarth.setVisibility(View.VISIBLE);

		Button buttonEmail = (Button) findViewById(R.id.button_email);
		buttonEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type = mContext.getString(R.string.send_email);
				dismiss();
				dialogListener.answer(file, type);
			}
		});
		buttonEmail.setVisibility(View.VISIBLE);

		TextView messageBottom = (TextView) findViewById(R.id.message_text);
		messageBottom.setText(message);
	}

	public interface DialogListener {

		public void answer(File file, String type);
	}
}

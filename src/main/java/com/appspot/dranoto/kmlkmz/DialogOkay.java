/*
 * Shows a title-less dialog with the icon, a message and one OK button that only dismisses it; no
 * result is reported to the caller.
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

public class DialogOkay extends Dialog {

	private Drawable mDrawable = null;

	// Message
	private String message;

	public DialogOkay(Context context, String message) {

		super(context);
		mDrawable = context.getResources().getDrawable(R.drawable.icon);

		this.message = message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Requested before setContentView, as Android requires.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_okay);

		ImageView iv = (ImageView) findViewById(R.id.dialog_image);
		iv.setImageDrawable(mDrawable);

		Button buttonOK = (Button) findViewById(R.id.button_ok);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		buttonOK.setVisibility(View.VISIBLE);

		TextView messageBottom = (TextView) findViewById(R.id.message_text);
		messageBottom.setText(message);
	}
}

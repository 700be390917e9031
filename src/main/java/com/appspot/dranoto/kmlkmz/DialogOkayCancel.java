/*
 * Shows a title-less confirm dialog with the icon and a message. OK reports true and Cancel
 * reports false to the OkayListener, each with the caller's type tag, and then dismisses. The tag
 * lets one listener handle several confirmations.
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

public class DialogOkayCancel extends Dialog {

	private Drawable mDrawable = null;
	/**
	 * Opaque to this class: it is stored and handed back unchanged with each answer.
	 */
	private String type;
	private String message;

	private OkayListener okayListener;

	public DialogOkayCancel(Context ctx, String msg, String type, OkayListener listener) {

		super(ctx);
		this.okayListener = listener;
		mDrawable = ctx.getResources().getDrawable(R.drawable.icon);
		this.message = msg;
		this.type = type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_okay_cancel);

		ImageView iv = (ImageView) findViewById(R.id.dialog_image);
		iv.setImageDrawable(mDrawable);

		Button buttonOK = (Button) findViewById(R.id.button_ok);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the literals true and false are passed, so the boxed Boolean this class
				// sends is never null.
				okayListener.okay(true, type);
				dismiss();
			}
		});
		buttonOK.setVisibility(View.VISIBLE);

		Button buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okayListener.okay(false, type);
				dismiss();
			}
		});
		buttonCancel.setVisibility(View.VISIBLE);

		TextView messageBottom = (TextView) findViewById(R.id.message_text);
		messageBottom.setText(message);
		
		
	}

	public interface OkayListener {

		public void okay(Boolean okay, String type);
	}
}

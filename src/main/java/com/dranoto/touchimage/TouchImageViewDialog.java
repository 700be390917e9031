/*
 * Displays an image file in a zoomable dialog sized to the pixel width and height given by the
 * caller. onCreate checks that the file exists, inflates the layout, decodes the bitmap for that
 * width and height, and passes it to the zoom view. A missing file or the back key both notify the
 * listener, drop the bitmap reference and dismiss the dialog.
 */
package com.dranoto.touchimage;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.appspot.dranoto.kmlkmz.BitmapUtils;
import com.appspot.dranoto.kmlkmz.R;

import java.io.File;

public class TouchImageViewDialog extends Dialog {
	private DoneListener doneListener;
	private String filename;
	private Bitmap image;	
	private ViewGroup.LayoutParams layoutParams;	
	private int screenHeight;
	private int screenWidth;

	public interface DoneListener {
		public void onDone();
	}

	public TouchImageViewDialog(Context context,
			String filename,
			int pixelWidth,
			int pixelHeight,
			DoneListener doneListener) {
		super(context, R.style.ViewImageDialog);
		this.doneListener = doneListener;
		this.filename = filename;
		screenHeight = pixelHeight;
		screenWidth = pixelWidth;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Check to see if the file exists
		File imageFile = new File(filename);
		// A missing file ends the dialog before any content view is set, so the listener is told
		// at once.
		if (!imageFile.exists()) {
			doneListener.onDone();
        	image = null;
			dismiss();				
		}
		else {			
			// Sizing the content to the given pixel dimensions makes the dialog fill that area.
			layoutParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);
			View view = getLayoutInflater().inflate(R.layout.touch_image, null, true);
			this.setContentView(view, layoutParams);
			// Get the image decoded to the right size
			image = BitmapUtils.decodeFileToSize(
					imageFile, 
					screenWidth, 
					screenHeight);
			TouchImageView imageView = (TouchImageView)findViewById(R.id.touch_image_view);
			imageView.setImageBitmap(image);
			// Set the max zoom
			imageView.setMaxZoom(5.0f);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the back key is consumed; other keys return false so the framework still handles
		// them.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doneListener.onDone();
        	image = null;
			dismiss();
			handled = true;
        }
		return handled;
	}

}

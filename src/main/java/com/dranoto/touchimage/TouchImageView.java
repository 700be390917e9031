/*
 * Keeps a single Matrix as the image transform. fitImage resets it to fit and centre whenever the
 * bitmap or the view size changes, a pinch posts a scale about its focus point, and a one-finger
 * drag posts a translation. After each gesture, keepInView shifts the mapped image back into
 * place. zoom is the scale relative to the fitted state, clamped to 1..maxZoom.
 */
package com.dranoto.touchimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the whole image fitted to the view. A pinch zooms it between 1x and the max zoom, and a
 * drag pans the zoomed image without leaving a gap at its edges.
 */
public class TouchImageView extends ImageView {

	private Matrix matrix = new Matrix();
	private float maxZoom = 3.0f;
	private float zoom = 1.0f;
	private float lastX;
	private float lastY;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	// Scales the image to fit the view and centres it, at zoom 1
	private void fitImage() {
		// setImageBitmap can run before layout, while the size is still zero; onSizeChanged calls
		// this again once the size is known.
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		matrix.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		zoom = 1.0f;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning is skipped during a pinch and with several fingers, but lastX and lastY are
			// still updated so that the next single-finger move does not jump.
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				keepInView();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		return true;
	}

	// Centres an image side smaller than the view, and closes a gap at the edge of a larger one
	private void keepInView() {
		if (getDrawable() == null) {
			return;
		}
		RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		matrix.mapRect(image);
		matrix.postTranslate(shift(image.left, image.right, getWidth()), shift(image.top, image.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			// A side that fits is centred: from 10 to 110 in a 300 view, (300 - 10 - 110) / 2 = 90
			// moves it to 100..200.
			return (size - start - end) / 2;
		}
		// A wider side is moved only when an edge has come inside the view: start 20 gives -20,
		// and end 250 in a 300 view gives 50.
		return (start > 0) ? -start : (end < size) ? size - end : 0;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Clamping before dividing makes factor the allowed step: zoom 2.8 with maxZoom 3 and
			// a scale factor of 1.5 gives newZoom 3 and a factor of about 1.07.
			float newZoom = Math.max(1.0f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
			float factor = newZoom / zoom;
			zoom = newZoom;
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			keepInView();
			return true;
		}
	}
}

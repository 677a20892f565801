package com.miverio.apps.share.component;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted and centred at zoom 1. A pinch zooms about the
 * fingers' focus, kept between the minimum and maximum zoom, and one finger drags a zoomed image;
 * the image is never dragged away from the view.
 */
public class TouchImageView extends ImageView {

	private float minZoom = 1f;
	private float maxZoom = 3f;
	private float zoom = 1f;
	private float lastX, lastY;
	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float next = Math.max(minZoom, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				matrix.postScale(next / zoom, next / zoom, detector.getFocusX(), detector.getFocusY());
				zoom = next;
				keepInView();
				return true;
			}
		});
	}

	public void setMinZoom(float minZoom) {
		this.minZoom = minZoom;
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	public void setZoom(float scale) {
		zoom = Math.max(minZoom, Math.min(maxZoom, scale));
		Drawable image = getDrawable();
		if (image != null) {
			matrix.setRectToRect(new RectF(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
			matrix.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
		}
		setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setZoom(zoom);
	}

	/** Centres the image across a side where it is smaller than the view, else keeps its edges outside the view. */
	private void keepInView() {
		Drawable image = getDrawable();
		if (image != null) {
			RectF shown = new RectF(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
			matrix.mapRect(shown);
			matrix.postTranslate(shift(shown.left, shown.right, getWidth()), shift(shown.top, shown.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size)
			return (size - end - start) / 2;
		if (start > 0)
			return -start;
		return end < size ? size - end : 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			keepInView();
		}
		// The finger left after a pinch drags on from where it stands.
		int finger = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
		lastX = event.getX(finger);
		lastY = event.getY(finger);
		return true;
	}
}

package com.miverio.apps.share.component;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that a pinch zooms about the fingers' focus, kept between the minimum and maximum
 * zoom.
 */
public class TouchImageView extends ImageView {

	private float minZoom = 1f;
	private float maxZoom = 3f;
	private float zoom = 1f;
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
				setImageMatrix(matrix);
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
		matrix.setScale(zoom, zoom);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		return true;
	}
}

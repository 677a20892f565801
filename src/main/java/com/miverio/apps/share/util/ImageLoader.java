/*
 * Loads images into ImageViews on a three-thread pool, checking a bitmap cache before downloading
 * over HTTP and optionally reshaping or recolouring the result. The `requests` map holds the
 * latest request for each view, and a request counts only while it is still that latest entry.
 * `DownloadTask` checks this before fetching and after fetching, and `BitmapApplyTask` checks it
 * again on the UI thread. So a view that was reused for another URL or garbage-collected never
 * gets an old bitmap.
 */
package com.miverio.apps.share.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	private BitmapCache cache;
	private ExecutorService executor;
	/**
	 * Weak keys let views that are no longer referenced elsewhere drop out. The synchronized
	 * wrapper matters because pool threads, the UI thread and callers all read or write this map.
	 */
	private Map<ImageView, ImageRequest> requests = Collections.synchronizedMap(new WeakHashMap<ImageView, ImageRequest>());
	private Context context;
	/**
	 * Passed with the URL on every cache lookup in `DownloadTask`.
	 */
	private int cacheSeconds;
	
	public ImageLoader(BitmapCache cache, Context context, int cacheSeconds) {
		this.cache = cache;
		this.context = context;
		this.cacheSeconds = cacheSeconds;
		executor = Executors.newFixedThreadPool(3);
	}

	
	/**
	 * Returns a new ARGB_8888 bitmap of the same size whose top corners are rounded with a 10 px
	 * radius. It draws an opaque mask first, then draws the source over it with SRC_IN.
	 */
	public static Bitmap roundTopCorners(Bitmap bitmap) {
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    
	    Canvas canvas = new Canvas(result);
	    Paint paint = new Paint();
	    Rect rect = new Rect(0, 0, width, height);
	    RectF rectF = new RectF(rect);
	    float roundPx = 10;

	    paint.setAntiAlias(true);
	    // Clears the new bitmap to fully transparent, so pixels outside the mask stay empty.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(0xff424242);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	    // square off the bottom corners so only the top ones stay rounded
	    canvas.drawRect(0, height/2, width/2, height, paint);
	    canvas.drawRect(width/2, height/2, width, height, paint);

	    // SRC_IN keeps source pixels only where the mask is already painted, which cuts the image
	    // to the mask's shape.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, 0, 0, paint);

	    return result;
	}
	
	/**
	 * Works on a mutable ARGB_8888 copy, so the input bitmap is left as it was. Each pixel's
	 * channel average is mapped linearly from a dark blue-grey at 0 up to white at 255.
	 */
	public static Bitmap applySepia(Bitmap bitmap) 
	{ 
			Bitmap d = bitmap.copy(Bitmap.Config.ARGB_8888, true); 
			int w = d.getWidth(); 
			int h = d.getHeight(); 
			int pixel, r, g, b, r2, g2, b2, gray; 
			for (int x=0;x<w;x++) 
					for (int y=0;y<h;y++) 
					{ 
							pixel = d.getPixel(x, y); 
							r = Color.red(pixel); 
							g = Color.green(pixel); 
							b = Color.blue(pixel); 
							gray = (int)(r+b+g)/3; 
							// For example, gray 128 gives 128*222/255+33 = 144, 128*213/255+42 =
							// 148 and 128*196/255+59 = 157, using integer division.
							r2 = gray*222/255+33; 
							g2 = gray*213/255+42; 
							b2 = gray*196/255+59; 
							// Alpha is forced to 255, so transparent areas of the input become
							// opaque.
							d.setPixel(x, y, Color.argb(255, r2, g2, b2)); 
					} 
			
			return d; 
	} 
	
	public void loadImage(String url, ImageView imageView) {
		loadImage(url, imageView, null);
	}
	
	/**
	 * `extra` becomes the request's transform string. The steps must stay in this order:
	 * registering the request first makes any earlier request for the same view stale, and the
	 * view is cleared before the background download starts.
	 */
	public void loadImage(String url, ImageView imageView, String extra) {
		ImageRequest request = new ImageRequest(url, imageView, extra);
		requests.put(imageView, request);
		imageView.setImageBitmap(null);
		executor.submit(new DownloadTask(request));
	}
	
	private boolean isRequestStale(ImageRequest request) {
		ImageView view = request.viewRef.get();
		if (view == null)
			return true;
		ImageRequest current = requests.get(view);
		// Compares by identity. A newer request for the same URL still makes this one stale.
		if (current == null || current != request)
			return true;
		return false;
	}
	
	public class DownloadTask implements Runnable {
		
		public ImageRequest request;
		
		public DownloadTask(ImageRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			try {
				// Skips the cache and network work when the view was reused or collected while
				// this task waited in the queue.
				if (isRequestStale(request))
					return;
				
				Bitmap bitmap = cache.getBitmap(request.url, cacheSeconds);
				if (bitmap == null) {
					bitmap = HttpClient.downloadBitmap(request.url, context);
					if (bitmap != null)
						cache.put(request.url, bitmap);
				}
				
				// Checked again because the download may take a long time, and the view may have
				// been reassigned in the meantime.
				if (isRequestStale(request))
					return;
				
				ImageView view = request.viewRef.get();
				
				if (bitmap != null && view != null) {
					
					// The tag `<roundTLTR>` wins. If both tags are present, only the corners are
					// rounded and no sepia is applied.
					if (request.transform != null && request.transform.contains("<roundTLTR>"))
						bitmap = roundTopCorners(bitmap);
					else if (request.transform != null && request.transform.contains("<gradientMono>"))
						bitmap = applySepia(bitmap);
					
					// The view's context must be an `Activity` to post to the UI thread. A failed
					// cast is caught below and only logged.
					BitmapApplyTask task = new BitmapApplyTask(request, bitmap);
			    	((Activity)view.getContext()).runOnUiThread(task);
				}
			} catch (Throwable e) {
				ShareUtils.logError("DownloadTask", e);
			}
		}
	};
	
	
	/**
	 * Runs on the UI thread. It checks staleness a third time, because a new `loadImage` call may
	 * arrive between the post and this run.
	 */
	public class BitmapApplyTask implements Runnable {
		
		Bitmap bitmap;
		ImageRequest request;
		
		public BitmapApplyTask(ImageRequest request, Bitmap bitmap) {
			this.request = request;
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			try {
				if (isRequestStale(request))
					return;
				
				ImageView view = request.viewRef.get();
				if (view != null)
					view.setImageBitmap(bitmap);
			} catch (Throwable e) {
				ShareUtils.logError("DownloadApply", e);
			}
		}
		
	};
	
	/**
	 * One load: the URL, a weak reference to the target view, so a queued task does not keep the
	 * view alive, and an optional transform tag string.
	 */
	public static class ImageRequest {
		public String url;
		public WeakReference<ImageView> viewRef;
		String transform;
		
		public ImageRequest(String url, ImageView view, String transform) {
			this.url = url;
			this.viewRef = new WeakReference<ImageView>(view);
			this.transform = transform;
		}
	}
}

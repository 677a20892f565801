/*
 * Wraps HttpURLConnection for GET, form POST and JSON POST, returning text replies as an
 * HttpResponse and image replies as a Bitmap. The public methods optionally add an Authorization
 * header, then hand off to send, getText or postBitmap. Those three share one pattern: escape
 * spaces, set 30-second timeouts, copy headers, write any body as UTF-8, read the reply, then
 * close the stream and disconnect in a finally block. Failures are logged and folded into the
 * return value instead of thrown.
 */
package com.miverio.apps.share.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.miverio.apps.share.base.KeyValue;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONObject;

public class HttpClient {
	/**
	 * body is null whenever reading failed; statusCode is whatever was read before the failure,
	 * and error holds the exception.
	 */
	public static class HttpResponse {
		public String body;
		public int statusCode;
		public Exception error;
		
		public HttpResponse(String body, int statusCode, Exception error) {
			this.body = body;
			this.statusCode = statusCode;
			this.error = error;
		}
	}
	public static class AuthInfo {
		public String token;
	}

	/**
	 * Fetches an image with a plain GET; Throwable is caught, so errors such as running out of
	 * memory while decoding also end in null.
	 */
	public static Bitmap downloadBitmap(String url, Context context) {
		Bitmap bm = null;
	    InputStream is = null;
	    try
	    {
	        // Only spaces are escaped: each becomes %20, and every other character passes through
	        // unchanged.
	        URLConnection conn = new URL(url.replaceAll(" ", "%20")).openConnection();
	        is = conn.getInputStream();
	        bm = BitmapFactory.decodeStream(is);

	    }
	    catch(Throwable th) {
	    	ShareUtils.logError("getBitmapFromUrl", th);
	    }
	    finally {
	    	try {
	    		if (is != null) is.close();
	    	}
	    	catch(Exception err) {
	    		ShareUtils.logError("getBitmapFromUrl", err);
	    	}
	    }
	    
	    return bm;
	}
	
	
	private static Bitmap postBitmap(String url, Vector<KeyValue> headers, String contentType, String body, String method)  {
	    try {
	    	
	    	if (Config.debugMode) Log.w("url post", url);
	    	HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
	    	
	    		conn.setReadTimeout(30000 /*milliseconds*/);
	    		conn.setConnectTimeout(30000 /* milliseconds */);
	    		conn.setInstanceFollowRedirects(true);
	    		conn.setRequestMethod(method);
	    		conn.setDoOutput(true);
	    		conn.setDoInput(true);

	        	conn.setRequestProperty("Content-Type", contentType);	
	        	
	        	if (headers != null)
	        		for (int i = 0; i < headers.size(); i++) 
	        			conn.setRequestProperty(headers.get(i).key, headers.get(i).value); 	        
	
	
	        	OutputStream os = conn.getOutputStream();
	        	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	        	if (body != null) writer.write(body);
	        	writer.flush();
	        	writer.close();
	        	os.close();
	        	InputStream data = null;
	        	try {
		        	// The status is read but not checked; for error statuses getInputStream
		        	// throws, and the outer catch turns that into null.
		        	conn.getResponseCode();
		        	data = conn.getInputStream();
		
	        		// decodeStream returns null when the bytes are not a decodable image.
	        		return BitmapFactory.decodeStream(data);
	        	}
	        	finally {
	        		try {
		        		if (data != null) {
		        			data.close();
		        		}
		            	conn.disconnect();
	        		}
	        		catch(Exception err) {
	        			ShareUtils.logError("MyTools.getTextFromUrl.internal", err);
	        		}
	        	}
	       
	    } catch (Exception e) {
	    	ShareUtils.logError("postGeneralData", e);
	        return null;
	    }
	}

	
	
	
	private static HttpResponse getText(String url, Vector<KeyValue> headers) {
		// Starts at 1, so a failure before any status arrives is marked with 1, where send uses -1
		// and postForm uses 0.
		int responseCode = 1;
		try {

			if (Config.debugMode) Log.w("url get", url);
			URL u = new URL(url.replace(" ", "%20"));
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
	    		conn.setReadTimeout(30000 /*milliseconds*/);
	    		conn.setConnectTimeout(30000 /* milliseconds */);
	    		conn.setRequestMethod("GET");
	    		
	    		conn.setInstanceFollowRedirects(true);
	    		conn.setDoInput(true);
	    		
	    		if (headers != null)
		    		for (int i = 0; i < headers.size(); i++) 
		    			conn.setRequestProperty(headers.get(i).key, headers.get(i).value);
               
	    		conn.connect();
	    		
				InputStream data = null;
				
	        	try {
		        	// getInputStream throws for statuses of 400 and above, so such replies come
		        	// back with body null and the real status code kept.
		        	responseCode = conn.getResponseCode();
		        	data = conn.getInputStream();
		
		        	String contentEncoding = "UTF-8";
		        	InputStreamReader reader = new InputStreamReader(data, contentEncoding); 
		        	char buffer[] = new char[100 * 1000];
		        	int l;
		        	String text = "";
		        	// Reads chunks of up to 100,000 chars until read returns -1, so a 250,000-char
		        	// reply needs at least three reads before the end is seen.
		        	do {
		        		l = reader.read(buffer, 0, buffer.length);
		        		if (l > 0) {
		        			text += new String(buffer, 0, l);
		        		}
		        	}
		        	while(l > 0);
		        	
	        		return new HttpResponse(text, responseCode, null);
	        	}
	        	finally {
	        		try {
		        		if (data != null) {
		        			data.close();
		        		}
		            	conn.disconnect();
	        		}
	        		catch(Exception err) {
	        			ShareUtils.logError("MyTools.getTextFromUrl.internal", err);
	        		}
	        	}
	       
	    } catch (Exception e) {
	    	ShareUtils.logError("postGeneralData", e);
	        return new HttpResponse(null, responseCode, e);
	    }
	}
	
	/**
	 * Adds the Authorization header when authentication carries a token, then issues a GET.
	 */
	public static HttpResponse getAuthenticated(String url, Vector<KeyValue> headers, AuthInfo authentication) {
		headers = withAuthorization(headers, authentication);
		return getText(url, headers);
	}

	public static HttpResponse postForm(String url, Vector<KeyValue> headers, Vector<KeyValue> form, AuthInfo authentication) {
		try {
			String body = "";
			// Each pair is URL-encoded and prefixed with &, e.g. [(a,1),(b,2)] gives "&a=1&b=2",
			// which the substring below trims to "a=1&b=2"; an empty form yields an empty body.
			for (int i = 0; i < form.size(); i++)
			    body += "&" + URLEncoder.encode(form.get(i).key, "UTF-8") + "=" +
		               URLEncoder.encode(form.get(i).value, "UTF-8");
			
			if (form.size() > 0) body = body.substring(1);
			headers = withAuthorization(headers, authentication);
		    return send(url, headers, "application/x-www-form-urlencoded", body, "POST");
		}
	    catch (Exception e) {
	    	// Encoding failures or a null form land here with status 0.
	    	ShareUtils.logError("postGeneralData", e);
	        return new HttpResponse(null, 0, e);
	    }
	}
	
	/**
	 * data must be non-null: its toString becomes the body, so a null throws to the caller before
	 * any connection is made.
	 */
	public static HttpResponse postJson(String url, Vector<KeyValue> headers, JSONObject data, AuthInfo authentication) {
		headers = withAuthorization(headers, authentication);
	    return send(url, headers, "application/json", data.toString(), "POST");
	}
	
	/**
	 * Appends to the given vector, so the caller's own list gains the header. A new vector is made
	 * only when headers is null and a token exists; otherwise headers comes back as passed,
	 * possibly null.
	 */
	public static Vector<KeyValue> withAuthorization(Vector<KeyValue> headers, AuthInfo authentication) {
		if (authentication != null && authentication.token != null) {
			if (headers == null) headers = new Vector<KeyValue>();
			headers.add(new KeyValue("Authorization", authentication.token));
		}
		return headers;
	}
	
	public static Bitmap postJsonBitmap(String url, Vector<KeyValue> headers, JSONObject data, AuthInfo authentication) {
		headers = withAuthorization(headers, authentication);
	    return postBitmap(url, headers, "application/json", data.toString(), "POST");
	}
	
	private static HttpResponse send(String url, Vector<KeyValue> headers, String contentType, String body, String method) {
		// -1 marks a failure before any status was read, such as a malformed URL or a refused
		// connection.
		int responseCode = -1;
		try {
	    	
	    	if (Config.debugMode) Log.w("url post", url);
	    	HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
	    	
	    		conn.setReadTimeout(30000 /*milliseconds*/);
	    		conn.setConnectTimeout(30000 /* milliseconds */);
	    		conn.setInstanceFollowRedirects(true);
	    		conn.setRequestMethod(method);
	    		conn.setDoOutput(true);
	    		conn.setDoInput(true);

	        	conn.setRequestProperty("Content-Type", contentType);	
	        	
	        	if (headers != null)
	        		for (int i = 0; i < headers.size(); i++) 
	        			conn.setRequestProperty(headers.get(i).key, headers.get(i).value); 	        
	
	
	        	// The body is written and the output closed before getResponseCode, which sends
	        	// the request and waits for the status.
	        	OutputStream os = conn.getOutputStream();
	        	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	        	if (body != null) writer.write(body);
	        	writer.flush();
	        	writer.close();
	        	os.close();
	        	InputStream data = null;
	        	try {
		        	// For statuses of 400 and above the next call throws, so the outer catch
		        	// returns a null body with this code kept; ApiResult relies on that pairing
		        	// for 401.
		        	responseCode = conn.getResponseCode();
		        	data = conn.getInputStream();
		
		        	String contentEncoding = "UTF-8";
		        	InputStreamReader reader = new InputStreamReader(data, contentEncoding); 
		        	char buffer[] = new char[100 * 1000];
		        	int l;
		        	String text = "";
		        	do {
		        		l = reader.read(buffer, 0, buffer.length);
		        		if (l > 0) {
		        			text += new String(buffer, 0, l);
		        		}
		        	}
		        	while(l > 0);
		        	
	        		return new HttpResponse(text, responseCode, null);
	        	}
	        	finally {
	        		try {
		        		if (data != null) {
		        			data.close();
		        		}
		            	conn.disconnect();
	        		}
	        		catch(Exception err) {
	        			ShareUtils.logError("MyTools.getTextFromUrl.internal", err);
	        		}
	        	}
	       
	    } catch (Exception e) {
	    	ShareUtils.logError("postGeneralData", e);
	        return new HttpResponse(null, responseCode, e);
	    }
	}
	

}

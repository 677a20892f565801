/*
 * Sends a JSON POST to an endpoint built from module, section and task, with device headers and
 * the saved session token when one exists. request wraps the reply in an ApiResult and
 * requestImage decodes it as a Bitmap. Both log any failure and return an error result or null
 * instead of throwing.
 */
package com.miverio.apps.share.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.miverio.apps.share.base.KeyValue;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.HttpClient.HttpResponse;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Vector;

public class Api {
      
	
	public static ApiResult request(String module, String section, String task, SafeJsonObject data, Context context) {
		try {
			Vector<KeyValue> headers = new Vector<KeyValue>();
			headers.add(new KeyValue("deviceToken" ,""));
			headers.add(new KeyValue("deviceOs" ,"android"));
			headers.add(new KeyValue("appVersion" ,"1"));
			// The token header goes out only while a login is stored; ApiResult clears
			// MyApp.settings.token on a 401, so later calls are sent without it.
			if (MyApp.settings.token != null)
				headers.add(new KeyValue("token", MyApp.settings.token));
			
			HttpResponse result = HttpClient.postJson(MyApp.settings.urlApi.replace("{module}", module).replace("{section}", section).replace("{task}", task), headers,  data.json, null);
			return new ApiResult(result);

		}
		catch(Exception e) {
			ShareUtils.logError("Api.request", e);
			// Passing null makes ApiResult's own catch set its fixed connection-error message, so
			// callers still get a result whose error is set.
			return new ApiResult(null);			
		}
	}
	
	public static Bitmap requestImage(String module, String section, String task, SafeJsonObject data, Context context) {
		Bitmap result = null;
		
		try {
			Vector<KeyValue> headers = new Vector<KeyValue>();
			headers.add(new KeyValue("deviceToken" ,""));
			headers.add(new KeyValue("deviceOs" ,"android"));
			headers.add(new KeyValue("appVersion" ,"1"));
			if (MyApp.settings.token != null)
				headers.add(new KeyValue("token", MyApp.settings.token));
			
			result = HttpClient.postJsonBitmap(MyApp.settings.urlApi.replace("{module}", module).replace("{section}", section).replace("{task}", task), headers,  data.json, null);

		}
		catch(Exception e) {
			ShareUtils.logError("Api.requestImage", e);
		}
		
		return result;
	}


}

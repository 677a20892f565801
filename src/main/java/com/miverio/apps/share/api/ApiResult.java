/*
 * Turns an HTTP reply into a parsed JSON object plus an optional ApiException, and counts only a
 * top-level Result of exactly OK as success. A 401 status also ends the stored session, both in
 * the account preferences and in MyApp.settings, so later requests go out without a token.
 */
package com.miverio.apps.share.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.HttpClient.HttpResponse;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;

public class ApiResult {
	public ApiException error = null;
	public SafeJsonObject response = null;
	
	public ApiResult(HttpResponse httpResponse) {
		try {
			// A 401 answer may come without a body. It then reads as an answer with no result, so the
			// branch below still clears the login and names the expiry.
			response = new SafeJsonObject(httpResponse.body == null && httpResponse.statusCode == 401 ? "{\"Result\":\"\"}" : httpResponse.body);
			// Result and ErrorMessage are read from the outer object before response is narrowed
			// to its Response member.
			String result = response.optString("Result", null);
			String errorMessage = response.optString("ErrorMessage", null);
			
			// When Response is absent or JSON null, response keeps the whole body.
			if (!response.json.isNull("Response"))
				response = response.optObject("Response");
			
			if (httpResponse.statusCode == 401) {// user not authorized
				SharedPreferences.Editor editor = MyApp.getContext().getSharedPreferences("account", Context.MODE_PRIVATE).edit();
				editor.remove("token");
				editor.remove("guid");
				editor.commit();
				MyApp.settings.token = null;
				errorMessage = "\u0648\u0631\u0648\u062f \u0634\u0645\u0627 \u0628\u0647 \u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0628\u0646\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u0634\u0648\u06cc\u062f";	
			}

			
			if ("OK".equals(result))
				error = null;
			else
				error = new ApiException(errorMessage);
		}
		catch(Exception e) {
			// Any failure ends here with a fixed message and error set, including the null
			// httpResponse that Api.request passes after its own failure.
			ShareUtils.logError("Api.ApiResult", e);
			error = new ApiException("\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631");
		}
	}
}

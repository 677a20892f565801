/*
 * Checked exception that carries only a message, used as ApiResult's error.
 */
package com.miverio.apps.share.api;

public class ApiException extends Exception {
	public ApiException(String reason) {
		super(reason);		
	}

}

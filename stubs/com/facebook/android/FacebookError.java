/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): an error the service reports.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}

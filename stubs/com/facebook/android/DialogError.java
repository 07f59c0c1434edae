/*
 * Stand-in for the Facebook Android SDK (com.facebook.android), a sign-in service that is not rebuilt
 * here: an error a dialog reports.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}

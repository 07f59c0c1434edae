package se.ixriro.controllers;

import android.content.Intent;
import android.os.Bundle;

/*
 * Class used to store information about tab changes for delayed execution
 */
final class TabRequest {

	/**
	 * Filled by selectTab or replaceCurrentIntent and read in handleMessage; each message type
	 * uses only some of the fields.
	 */
	boolean animated;
	Bundle extras;
	String tag;
	Intent intent;
	boolean clearHistory;
}

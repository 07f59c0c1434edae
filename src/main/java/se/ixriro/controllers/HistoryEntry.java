package se.ixriro.controllers;

import android.content.Intent;
import android.view.View;

/*
 * Class used to store what intents are currently running in a tab.
 */
final class HistoryEntry {
	
	View view;
	Intent intent;
	
	public final String getIdentifier() {			
		// Derived from the Intent's hash code, so entries that share one Intent object share an id
		// in the activity manager.
		return String.valueOf(intent.hashCode());
	}
}

/*
 * Holds one tab's state; the controller pushes and pops its history entries.
 */
package se.ixriro.controllers;

import android.content.Intent;
import android.view.View;

import java.util.Stack;

/**
 * Per-tab storage of indicator, content, initial intent and history stack.
 */
final class TabEntry {
	
	int index;
	String tag;
	
	View indicator = null;
	View contentView = null;
	
	Intent intent = null;
	Stack history;
	
	public TabEntry(String tag, View indicator, View contentView, Intent intent) {
		this.tag = tag;
		this.indicator = indicator;
		// The tag on the indicator lets the controller's click handler find this tab from the
		// clicked view.
		this.indicator.setTag(tag);		
		this.contentView = contentView;
		this.intent = intent;
		
		history = new Stack();
	}
}

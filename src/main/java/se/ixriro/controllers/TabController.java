package se.ixriro.controllers;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.ListIterator;

import se.ixriro.R;
import se.ixriro.views.OvershootInterpolator;

/*
 * Class which manages tab indicators and contents
 */
public final class TabController implements Handler.Callback, OnClickListener, AnimationListener {	
	/**
	 * Only the two slide-out animations report to this controller, so only they set and clear
	 * busy.
	 */
	private final Animation slideInLeft, slideInRight, slideOutRight, slideOutLeft, highlightAnimation;
	
	/*
     * Tab management
     */	
	private ArrayList tabs;
	private Activity activity;
	private LocalActivityManager activityManager;
	TabEntry currentTab = null;
	
	/*
     * Views
     */	
    private ViewGroup container;
    private View overlayView;
    
	/*
	 * Internal state of the controller
	 */
	private boolean busy;	
	/**
	 * Tab left during a switch; when a slide-out ends, its history is trimmed down to the root.
	 */
	private TabEntry previousTab;
	/**
	 * Entry popped off a history whose activity is destroyed when slideOutLeft ends.
	 */
	private HistoryEntry pendingEntry;
	private Handler handler;
	
	public TabController(Activity activity, LocalActivityManager activityManager) {
		this.activity = activity;
		this.activityManager = activityManager;
		
		tabs = new ArrayList();
		busy = false;
		
	    // Prepare handler used to handle tab messages asynchronously
		handler = new Handler(this);
	    
    	// Prepare the slide in/slide out animations used for tab switches
		slideInLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
		slideInRight = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
		slideOutLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
		slideOutLeft.setAnimationListener(this);		
		slideOutRight = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);
    	slideOutRight.setAnimationListener(this);

		highlightAnimation = AnimationUtils.loadAnimation(activity, R.anim.tabbtn_press);
		
		final OvershootInterpolator overshooter = new OvershootInterpolator();
		overshooter.increaseTension();
    	highlightAnimation.setInterpolator(overshooter);    	
    	// The highlight starts on the first frame drawn after it is attached.
    	highlightAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
    	// The highlight has its own listener, so it never changes busy.
    	highlightAnimation.setAnimationListener(new ShowViewListener(this));    	
	}

	/**
	 * Start an activity in the tab controller's activity group
	 */
	private View startTabActivity(String source, Intent intent, Bundle extras) {
		if (extras != null) {
			// Extras go into a copy, so the Intent stored in the history entry, and the identifier
			// derived from it, stay unchanged.
			final Intent temp = new Intent(intent);
    		temp.putExtras(extras);
    		intent = temp;    		
		}
		
		final Window window = activityManager.startActivity(source, intent);
		final View decorView = window != null ? 
				window.getDecorView() : null;
		
		if (decorView != null) {
    		decorView.setVisibility(View.VISIBLE);
    		decorView.setFocusableInTouchMode(true);
    		((ViewGroup) decorView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    	}
		
		return decorView;
	}

	private void pushTab(HistoryEntry sourceEntry, TabEntry destinationTab, Intent intent, Bundle extras, SlideDirection direction) {
		final HistoryEntry entry = new HistoryEntry();		
		entry.intent = intent;		
		// intent is assigned first because getIdentifier hashes it.
		entry.view = startTabActivity(entry.getIdentifier(), intent, extras);
		
		// A source entry without a view is treated as no source.
		if (sourceEntry != null && sourceEntry.view != null) {
			switchView(sourceEntry, entry, direction);
		} else {
			switchView(null, entry, direction);
		}
		
		destinationTab.history.push(entry);		
	}
	
    private void switchView(HistoryEntry sourceEntry, HistoryEntry destinationEntry, SlideDirection transition) {    	
    	final View oldView = sourceEntry != null ? sourceEntry.view : null;
    	final View newView = destinationEntry.view;
    	
    	if (transition == SlideDirection.NONE) {
    		// NONE: the container ends up holding only the new view.
    		container.removeAllViews();
    		container.addView(newView);
    		newView.setVisibility(View.VISIBLE);
    		
			Log.d("Ixriro", "[TabHandler] SHOW " + destinationEntry.intent.getComponent().flattenToShortString() + " (" + destinationEntry.getIdentifier() + ")");
		} else if (transition == SlideDirection.LEFT) {
    		container.removeAllViews();
    		// The old view is re-added only to play its slide-out. Set to GONE, it is still drawn
    		// while its animation runs and disappears when the animation ends.
    		container.addView(oldView);
    		oldView.startAnimation(slideOutLeft);
    		oldView.setVisibility(View.GONE);
    		
    		container.addView(newView);
    		newView.startAnimation(slideInLeft);
    		newView.setVisibility(View.VISIBLE);
    		
				Log.d("Ixriro", "[TabHandler] LEFT " + sourceEntry.intent.getComponent().flattenToShortString() + " (" + sourceEntry.getIdentifier() + ") > " + destinationEntry.intent.getComponent().flattenToShortString() + " (" + destinationEntry.getIdentifier() + ")");
    	} else if (transition == SlideDirection.RIGHT) {
    		container.removeAllViews();
    		container.addView(oldView);
    		oldView.startAnimation(slideOutRight);    
    		oldView.setVisibility(View.GONE);    	
    		
    		container.addView(newView);
    		newView.startAnimation(slideInRight);
    		newView.setVisibility(View.VISIBLE);
    		
				Log.d("Ixriro", "[TabHandler] RIGHT " + sourceEntry.intent.getComponent().flattenToShortString() + " (" + sourceEntry.getIdentifier() + ") > " + destinationEntry.intent.getComponent().flattenToShortString() + " (" + destinationEntry.getIdentifier() + ")");
    	}
    }
    
	/**
	 * Utility function used to destroy an activity within the tab controller.
	 */
	private boolean destroyActivity(String source) {
		// Passes false for finish; returns true only when the manager hands back a window.
		return activityManager.destroyActivity(source, false) != null;
	}

	/**
	 * Handler part below this line (all #handleMessage implementations), including helper functions.
	 */
	/**
	 * Instruct the controller to go back to the previous activity
	 */
	public final void goBack() {
		// Message codes: 0 select tab, 1 replace intent, 2 go back, 3 empty. Messages are handled
		// later and dropped if the controller is busy then.
		handler.sendMessage(handler.obtainMessage(2));		
	}

	/**
	 * Replace the Intent of the currently selected sub-activity
	 * @param intent
	 * @param animated
	 */
	public final void replaceCurrentIntent(Intent intent, boolean animated) {
		final TabRequest request = new TabRequest();
		request.animated = animated;
		request.intent = intent;
		handler.sendMessage(handler.obtainMessage(1, request));
	}
	
	/**
	 * Instruct the controller to go back to the previous activity, and append extras to the previous activity's Intent
	 * @param extras
	 */
	public final void goBackWithExtras(Bundle extras) {
		handler.sendMessage(handler.obtainMessage(2, extras));	
	}

	/**
	 * Assign a view used during transitions between activities
	 * @param overlay View to be used during transitions
	 */
	public final void setOverlayView(View overlay) {
		overlayView = overlay;		
	}
	
	/**
	 * Set the container used to display activities
	 * @param container Target container
	 */
	public final void setContainer(ViewGroup container) {
		this.container = container;
		
		// Optimize rendering of window contents by disabling drawing cache
		this.container.setDrawingCacheEnabled(false);
	}

	/**
	 * Select tab (animated) and show intent with extras, optionally clearing the tab's history
	 * @param tag Tab tag
	 * @param extras Values associated with the intent sent out to be started
	 * @param clearHistory If true, clear the tab's history
	 */
	public final void selectTab(String tag, Bundle extras, boolean animated, boolean clearHistory) {
		final TabRequest request = new TabRequest();
		request.tag = tag;
		request.extras = extras;
		request.animated = animated;
		request.clearHistory = clearHistory;
		
		handler.sendMessage(handler.obtainMessage(0, request));		
	}
	
	/**
	 * Add a tab to the controller
	 * @param tag Tab tag
	 * @param indicator The indicator used to visualize a tab
	 * @param contentView The activity's content view
	 * @param intent The first activity to display in the tab
	 */
	public final void addTab(String tag, View indicator, View contentView, Intent intent) {
		final TabEntry entry = new TabEntry(tag, indicator, contentView, intent);
		// Index is the insertion position; comparing indexes chooses the slide direction between
		// tabs.
		entry.index = tabs.size();
		tabs.add(entry);

		entry.indicator.setOnClickListener(this);		
	}
	
	/**
	 * Update the overlay view to enable/disable interaction with background views
	 * @param enabled Enable interaction
	 */
	public final void setTabsEnabled(boolean enabled) {	
		overlayView.startAnimation(AnimationUtils.loadAnimation(activity, enabled ? R.anim.circuit_enter : R.anim.circuit_leave));
		
		final ListIterator iterator = tabs.listIterator();
    	while (iterator.hasNext()) {
    		final TabEntry tab = (TabEntry) iterator.next();
    		tab.indicator.setClickable(enabled);
    	}		
	}
	
	public final boolean handleKeyDown(int keyCode, KeyEvent event) {
		final Activity current = activityManager.getCurrentActivity();

		// The current child activity sees the key first. Back that it does not handle triggers
		// goBack; any other key it does not handle is reported as not handled.
		if (!current.onKeyDown(keyCode, event)) {
			if (keyCode != KeyEvent.KEYCODE_BACK) {
				return false;
			}
			goBack();			
		}
		
		return true;
	}
	
	public final boolean removeTab(String tag) {
		boolean result = false;
		
		final ListIterator tabIterator = tabs.listIterator();
		tabLoop:
		while (tabIterator.hasNext()) {
			final TabEntry tab = (TabEntry) tabIterator.next();
			
			final ListIterator itemIterator = tab.history.listIterator(); 
			// The first (root) entry of each tab is skipped, so a tab's root activity is never
			// removed. Only the first match across all tabs is removed.
			if (itemIterator.hasNext()) {
				itemIterator.next();
			}
			
			while (itemIterator.hasNext()) {
				final HistoryEntry item = (HistoryEntry) itemIterator.next();
				
				if (item.getIdentifier().equals(tag)) {
					tab.history.remove(item);
					result = destroyActivity(tag);
					break tabLoop;
				}
			}
		}
		
		// false when no entry matches or the activity manager returns no window.
		return result;
	}
	
	public final String getCurrentTag() {
		return currentTab != null ? currentTab.tag : null;
	}
	
	public final void showTab(String tag) {
		selectTab(tag, null, false, true);
	}	
	
	@Override
	public final boolean handleMessage(Message msg) {
		// While busy, messages are dropped, not requeued.
		if (!busy) {
			switch (msg.what) {
				/*
				 * Select a tab
				 */
				case 0: {
					final TabRequest request = (TabRequest) msg.obj;
					final String tag = request.tag;
					
					TabEntry entry = null;
					
			    	final ListIterator iterator = tabs.listIterator();
			    	while (iterator.hasNext()) {
			    		final TabEntry tab = (TabEntry) iterator.next();
			    		if (tab.tag.contentEquals(tag)) {
			    			entry = tab;
			    			break;
			    		}
			    	}	    	
			    	
			    	final Bundle extras = request.extras;			    	
			    	final boolean animated = request.animated;
			    	
			    	SlideDirection direction = SlideDirection.NONE;
			    	// First selection: there is nothing to slide out, so the root is pushed
			    	// without animation.
			    	if (currentTab == null) {
			    		entry.indicator.setSelected(true);
			    		entry.contentView.setVisibility(View.VISIBLE);
			    		
			    		entry.contentView.startAnimation(highlightAnimation);
			    		
			    		currentTab = entry;													
			    		pushTab(null, entry, entry.intent, extras, SlideDirection.NONE);
			    	} else if (currentTab == entry) {
			    		// Reselecting the current tab returns it to its root. Example: history
			    		// [A,B,C]: C becomes pendingEntry and slides out left, B is destroyed now,
			    		// A is popped and pushed again. A uses the same Intent, so it gets the
			    		// same identifier.
			    		if (entry.history.size() > 1) {
			    			pendingEntry = (HistoryEntry) entry.history.pop();

			    			while (entry.history.size() > 1) {
			    				HistoryEntry trash = (HistoryEntry) entry.history.pop();
			    				destroyActivity(trash.getIdentifier());
			    			} 
			    			
			    			if (!entry.history.empty()) {
			    				// Top entry
			    				entry.history.pop();
			    			}
			    			
			    			pushTab(pendingEntry, entry, entry.intent, extras, SlideDirection.LEFT);
			    		}			    		
			    	} else {
			    		currentTab.indicator.setSelected(false);
			    		currentTab.contentView.setVisibility(View.INVISIBLE);
			    		
			    		if (animated) {
			    			// Moving to a lower index slides left; moving to a higher one slides
			    			// right.
			    			direction = currentTab.index > entry.index ? 
			    					SlideDirection.LEFT : SlideDirection.RIGHT;
			    		} 
			    		
			    		previousTab = this.currentTab;
			    		currentTab = entry;
			    		currentTab.indicator.setSelected(true);		
			    		currentTab.contentView.setVisibility(View.VISIBLE);
			    		
			    		currentTab.contentView.startAnimation(highlightAnimation);			    		
			    		
			    		// currentTab is entry here; all entries above the root are destroyed, then
			    		// the root is popped so pushTab can restart it.
			    		while (currentTab.history.size() > 1) {
		    				HistoryEntry trash = (HistoryEntry) entry.history.pop();
		    				destroyActivity(trash.getIdentifier());
		    			} 
		    			
		    			if (!entry.history.empty()) {
		    				// Top entry 
		    				entry.history.pop();
		    			}

			    		if (animated) {
			    			// The previous tab's top view slides out while the new tab's root
			    			// slides in.
			    			pushTab((HistoryEntry) previousTab.history.peek(), entry, entry.intent, extras, direction);
			    		} else {
			    			pushTab(null, entry, entry.intent, extras, direction);
			    		}			    			
			    	}
					break;
				}
				
				/*
				 * Replace current Intent
				 */
				case 1: {
					final TabRequest request = (TabRequest) msg.obj;
					// Pushes onto the current tab's history without popping; an animated replace
					// slides right.
					pushTab((HistoryEntry) currentTab.history.peek(), currentTab, request.intent, null,
							request.animated ? SlideDirection.RIGHT : SlideDirection.NONE);
			    	return true;
				}
				
				/*
				 * Go back with optional postExtras Bundle
				 */
				case 2: {
			    	final Bundle extras = (Bundle) msg.obj;
			    	
			    	// Requires at least two entries: on the tab's root nothing happens. The popped
			    	// top is destroyed after slideOutLeft ends; the entry below is restarted under
			    	// its own identifier with the extras.
			    	if (currentTab.history.size() < 2) {
			    		break;
			    	}
			    	pendingEntry = (HistoryEntry) currentTab.history.pop();
			    	final HistoryEntry entry = (HistoryEntry) currentTab.history.peek();	
			    	
			    	entry.view = startTabActivity(entry.getIdentifier(), entry.intent, extras); 
			    		    	
			    	switchView(pendingEntry, entry, SlideDirection.LEFT);
							
					break;
				}
				
				/*
				 * Empty message used to delay handling of animations.
				 */
				case 3:
					break;
	    	}
		}
		
		return false;
	}
	
	/**
	 * Callback methods associated with transitions
	 */
	@Override
	public final void onAnimationEnd(Animation animation) {
		busy = false;	
		// Message 3 reaches handleMessage but does nothing there.
		handler.sendEmptyMessage(3);
		
		// Both pop paths (reselecting a tab and going back) slide left, so only slideOutLeft
		// destroys pendingEntry.
		if (animation == slideOutLeft) {			
			if (pendingEntry != null) {
				destroyActivity(pendingEntry.getIdentifier());
				
				pendingEntry.view = null;
				pendingEntry = null;
			}
		}
		
		if (animation == slideOutLeft || animation == slideOutRight) {
			if (previousTab != null) {
				// Keeps the previous tab's root entry and destroys the rest.
				while (previousTab.history.size() > 1) {
					destroyActivity(((HistoryEntry) previousTab.history.pop()).getIdentifier());
				}
				
				previousTab = null;
			}
		}
	}
	
	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		// Set by either slide-out; clicks and tab messages are ignored until the animation ends.
		busy = true;
	}
	
	/**
	 * Callback methods associated with OnClickListener
	 */
	@Override
	public final void onClick(View view) {		
		// An indicator click animates the switch and clears the target tab's history.
		if (!busy) {
			selectTab((String) view.getTag(), null, true, true);
		}
	}
}

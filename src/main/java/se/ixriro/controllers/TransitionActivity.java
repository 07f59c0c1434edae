/*
 * Activity base that animates its content and overlay views in on every start and, on back,
 * animates them out, finishing when the content's leave animation ends. The animations are loaded
 * in onCreate, which Android runs before onStart or any key event can use them.
 */
package se.ixriro.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import se.ixriro.R;

public class TransitionActivity extends Activity implements AnimationListener {
	private Animation enterAnimation;
	private Animation finishAnimation;
	private Animation resumeAnimation;
	private Animation exitAnimation;
	
	/**
	 * Attach the enter animations to the overlay and content views
	 */
	protected final void startEnterAnimations() {
		enterAnimation.reset();
		resumeAnimation.reset();
		
		if (findViewById(R.id.overlay) != null) {
			findViewById(R.id.overlay).setAnimation(resumeAnimation);
		}		
		
		final View contentView = findViewById(R.id.content);
		if (contentView != null) {
			contentView.setAnimation(enterAnimation);
		}
	}
    
	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the end of finishAnimation finishes the activity; the enter animation shares this
		// listener, but its end is ignored.
		if (animation == finishAnimation) {
			finish();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        enterAnimation = AnimationUtils.loadAnimation(this, R.anim.circuit_enter);
    	enterAnimation.setAnimationListener(TransitionActivity.this);
        
        finishAnimation = AnimationUtils.loadAnimation(this, R.anim.circuit_leave);
    	finishAnimation.setAnimationListener(TransitionActivity.this);
    	
    	resumeAnimation = AnimationUtils.loadAnimation(this, R.anim.circuit_resume);    	
    	
    	// A separate instance of the same leave animation drives the overlay, so only
    	// finishAnimation's end triggers finish().
    	exitAnimation =  AnimationUtils.loadAnimation(this, R.anim.circuit_leave);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		// Back is always reported as handled; the activity finishes only after the content view's
		// leave animation ends, so without a content view it stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishAnimation.reset();
			exitAnimation.reset();
			
			if (findViewById(R.id.overlay) != null) {
				findViewById(R.id.overlay).setAnimation(exitAnimation);
			}			
			
    		final View contentView = findViewById(R.id.content);
    		if (contentView != null) {
    			contentView.startAnimation(finishAnimation);
    		}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("Ixriro", "[TransitionActivity] onStart()");		
		// Runs on every start, so coming back to the activity rewinds and replays the enter
		// animations.
		startEnterAnimations();
	}
}

/*
 * Scrolls its content with animation. smoothScrollTo starts a 500 ms Scroller animation toward a
 * horizontal target while the vertical scroll returns to 0. computeScroll, which the framework
 * calls while drawing, applies each step and asks for another frame.
 */
package se.ixriro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class LockView extends RelativeLayout {
	private Scroller scroller;

	public LockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	/**
	 * The Scroller advances only from computeScroll, so the movement shows on the next draw of
	 * this view.
	 */
	public final void smoothScrollTo(int x) {
		scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(),
				0 - getScrollY(), 500);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();
			
			Log.d("Ixriro", "oldX: " + oldX);
			Log.d("Ixriro", "x: " + x);
			Log.d("Ixriro", "y: " + y);
			Log.d("Ixriro", "duration: " + scroller.getDuration());

			scrollTo(x, y);
			// Scroll changes are reported only while the position actually moves, but a redraw is
			// requested until the scroll has finished.
			if (oldX != x || oldY != y) {
				onScrollChanged(x, y, oldX, oldY);
			}
			postInvalidate();
		}
	}
}

package se.ixriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.ixriro.controllers.goals.GoalsActivity;
import se.ixriro.controllers.goals.GoalsCountActivity;
import se.ixriro.controllers.goals.GoalsDistanceActivity;
import se.ixriro.controllers.run.RunActivity;
import se.ixriro.controllers.run.RunFreeActivity;

/**
 * Tab navigation through Ixriro.getNavigator(): screens open on top of a tab and go back, an
 * editor hands its value to the screen below through onNewIntent, the indicators clear history.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	@Test
	public void countGoalOpensOnTopAndCancelOrBackReturnsBelow() {
		final Ixriro ixriro = goals();
		countCard(Host.child(ixriro)).performClick();
		Host.idle();
		assertTrue(Host.child(ixriro) instanceof GoalsCountActivity);

		Host.child(ixriro).findViewById(R.id.header_button_cancel).performClick();
		Host.idle();
		assertTrue(Host.child(ixriro) instanceof GoalsActivity);

		countCard(Host.child(ixriro)).performClick();
		Host.idle();
		// Back reaches the screen first; the count screen leaves it to the navigator.
		ixriro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
		assertTrue(Host.child(ixriro) instanceof GoalsActivity);

		// A key the screen does not handle goes to the system and does not go back.
		countCard(Host.child(ixriro)).performClick();
		Host.idle();
		assertFalse(ixriro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		Host.idle();
		assertTrue(Host.child(ixriro) instanceof GoalsCountActivity);
		// Back pressed twice quickly goes back once; the tab's first screen stays.
		ixriro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ixriro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
		assertTrue(Host.child(ixriro) instanceof GoalsActivity);
	}

	@Test
	public void proShowsTheDurationCardInsteadOfTheCountCard() {
		assertNull(Host.child(goals()).findViewById(R.id.duration_card));
		Tabs.installPro();
		assertNotNull(Host.child(goals()).findViewById(R.id.duration_card));
	}

	@Test
	public void editorOkHandsItsValueToTheScreenBelow() {
		final Ixriro ixriro = goals();
		Host.child(ixriro).findViewById(R.id.distance_card).findViewById(R.id.edit_button).performClick();
		Host.idle();
		final Activity editor = Host.child(ixriro);
		assertTrue(editor instanceof GoalsDistanceActivity);
		assertEquals("20.0km", text(editor.findViewById(R.id.value)));

		editor.findViewById(R.id.picker_1).findViewById(R.id.number_picker_view_increment).performClick();
		editor.findViewById(R.id.header_button_ok).performClick();
		Host.idle();
		final Activity goals = Host.child(ixriro);
		assertTrue(goals instanceof GoalsActivity);
		assertEquals("21km", text(goals.findViewById(R.id.distance_card).findViewById(R.id.goal)));
		assertEquals(21f, goals.getSharedPreferences("ixriro", 0).getFloat("goals_distance", 0), 0.001f);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the results tab draws its charts
	public void indicatorsReturnATabToItsRootAndClearItsHistory() {
		final Ixriro ixriro = Host.start();
		Tabs.gps(Host.child(ixriro), true);
		Host.child(ixriro).findViewById(R.id.sprint_freerun).performClick();
		Host.idle();
		final Activity setup = Host.child(ixriro);
		assertTrue(setup instanceof RunFreeActivity);

		// Tapping the current tab returns it to its root.
		ixriro.findViewById(R.id.tab_run).performClick();
		Host.idle();
		assertTrue(Host.child(ixriro) instanceof RunActivity);
		assertTrue(setup.isDestroyed());

		// Leaving a tab clears its history: coming back shows the root.
		Host.child(ixriro).findViewById(R.id.sprint_freerun).performClick();
		Host.idle();
		final Activity left = Host.child(ixriro);
		ixriro.findViewById(R.id.tab_goals).performClick();
		Host.idle();
		assertTrue(left.isDestroyed());
		ixriro.findViewById(R.id.tab_run).performClick();
		Host.idle();
		assertTrue(Host.child(ixriro) instanceof RunActivity);

		// On a tab's first screen a key other than Back leaves the app on that screen.
		for (int tab : new int[] { R.id.tab_run, R.id.tab_results, R.id.tab_goals }) {
			ixriro.findViewById(tab).performClick();
			Host.idle();
			final Activity root = Host.child(ixriro);
			ixriro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
			ixriro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
			Host.idle();
			assertSame(root, Host.child(ixriro));
		}
	}

	private static Ixriro goals() {
		final Ixriro ixriro = Host.start();
		ixriro.findViewById(R.id.tab_goals).performClick();
		Host.idle();
		return ixriro;
	}

	/** The second card: the count goal in the lite version. */
	private static View countCard(Activity goals) {
		return ((ViewGroup) goals.findViewById(R.id.content)).getChildAt(1);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}

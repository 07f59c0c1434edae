/*
 * Starts the tab screen and checks that the run tab comes first. It then checks that tapping the
 * results and goals indicators swaps the hosted activity and the navigator's current tag. At the
 * first and last state, shoot draws the window into target/<name>.png and prints its visible
 * texts. Native graphics mode makes that drawing real.
 */
package se.ixriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.ixriro.controllers.goals.GoalsActivity;
import se.ixriro.controllers.results.ResultsActivity;
import se.ixriro.controllers.run.RunActivity;

/**
 * The start: the launcher opens the tab screen on the run tab, and the indicators switch tabs.
 * Run alone (README's start command) it also prints the texts of the shown screen and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void startShowsRunTabAndIndicatorsSwitchTabs() throws Exception {
		final Ixriro ixriro = Host.start();
		assertTrue(Host.child(ixriro) instanceof RunActivity);
		shoot(ixriro, "start");

		ixriro.findViewById(R.id.tab_results).performClick();
		// Host.idle runs the pending work, so the switch has happened before the shown activity is
		// checked.
		Host.idle();
		assertTrue(Host.child(ixriro) instanceof ResultsActivity);
		assertEquals("results", Ixriro.getNavigator().getCurrentTag());

		ixriro.findViewById(R.id.tab_goals).performClick();
		Host.idle();
		assertTrue(Host.child(ixriro) instanceof GoalsActivity);
		shoot(ixriro, "goals");
	}

	private static void shoot(Activity activity, String name) throws Exception {
		final View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, so a window that is not laid out yet
		// still gets a 1×1 bitmap.
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Creates the target folder first, so FileOutputStream does not fail on a missing
		// directory.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		final StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("[" + name + "] " + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		// A hidden or gone view skips its whole subtree, so the texts of its children are left out
		// too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Texts are joined depth-first in child order, each one followed by " | ".
			texts.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}

package se.ixriro.controllers.goals;

import android.content.Intent;
import android.view.View;

import se.ixriro.Ixriro;

/**
 * Opens the count goal screen from the count card. GoalsCountActivity reads no extra.
 */
final class CountCardListener implements View.OnClickListener {
    private GoalsActivity activity;

    CountCardListener(GoalsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Ixriro.getNavigator().replaceCurrentIntent(new Intent(activity, GoalsCountActivity.class), true);
    }
}

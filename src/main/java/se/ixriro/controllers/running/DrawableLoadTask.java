/*
 * Loads a drawable off the UI thread and puts it into an image view, starting it if it is an
 * animation. execute takes two resource ids: the first is tried, and the second only if the first
 * could not be loaded. A null result leaves the view unchanged.
 */
package se.ixriro.controllers.running;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

final class DrawableLoadTask extends AsyncTask<Integer, Void, Drawable> {

    private Context context;

    private ImageView imageView;

    public DrawableLoadTask(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    // Loads the first drawable, falling back to the second if the first fails
    private Drawable loadDrawable(Integer... drawableIds) {
        Drawable drawable = null;

        System.gc();

        // Catching Throwable also covers an OutOfMemoryError from a large drawable; each failure
        // logs a warning and requests a collection before the next attempt.
        try {
            drawable = context.getResources().getDrawable(drawableIds[0]);
        } catch (Throwable t) {
            Log.w("Ixriro", "[RunningActivity] Could not load stretching animation, "
                    + t.getMessage());
            drawable = null;
            System.gc();
        }

        // A null second id means there is no fallback, and null is returned.
        if (drawable == null && drawableIds[1] != null) {
            try {
                drawable = context.getResources().getDrawable(drawableIds[1]);
            } catch (Throwable t) {
                Log.w("Ixriro", "[RunningActivity] Could not load stretching image, "
                        + t.getMessage());
                drawable = null;
                System.gc();
            }
        }

        return drawable;
    }

    @Override
    protected Drawable doInBackground(Integer[] params) {
        return loadDrawable(params);
    }

    @Override
    protected void onPostExecute(Drawable result) {
        // Runs on the UI thread; a null view, or the null result left when both loads fail, is
        // skipped.
        if (imageView != null && result != null) {
            imageView.setImageDrawable(result);
            if (result instanceof AnimationDrawable) {
                ((AnimationDrawable) result).start();
            }
        }

    }
}

package se.ixriro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import se.ixriro.R;

/**
 * Draws a vertically flipped copy of another view, faded by a gradient mask.
 */
public class ReflectionView extends View {
	private Canvas bitmapCanvas;
	private View reflectedView;
	private Bitmap reflectionBitmap;
	private Paint gradientPaint;
	private Paint clearPaint;
	private int sourceViewId;
	private int startColor, endColor;

	public ReflectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ReflectionView);
		sourceViewId = a.getResourceId(0, 0);
		startColor = a.getColor(1, context.getResources().getColor(R.color.bottom_reflection_top));
		endColor = a.getColor(2, context.getResources().getColor(R.color.bottom_reflection_bottom));
		a.recycle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Setup runs lazily on the first draw that finds the source view, looked up inside the
		// first child of R.id.ixriro_view, and again after a size change. Until then it retries on
		// every draw and draws nothing.
		if (reflectedView == null) {
			ViewGroup bottom = (ViewGroup) getRootView().findViewById(
					R.id.ixriro_view);
			if (bottom != null) {
				reflectedView = bottom.getChildAt(0).findViewById(sourceViewId);
				if (reflectedView != null) {
					ViewGroup.LayoutParams lp = getLayoutParams();
					lp.width = reflectedView.getWidth();
					this.setLayoutParams(lp);

					// Create bitmap buffer and a canvas to draw into it
					reflectionBitmap = Bitmap.createBitmap(getWidth(),
							getHeight(), Bitmap.Config.ARGB_8888);
					bitmapCanvas = new Canvas(reflectionBitmap);

					gradientPaint = new Paint();
					gradientPaint.setAntiAlias(true);
					// DST_IN keeps the bitmap's pixels scaled by the gradient's alpha, so the
					// reflection fades from startColor's alpha to endColor's alpha going down.
					ComposeShader s = new ComposeShader(
							new BitmapShader(reflectionBitmap, Shader.TileMode.CLAMP,
									Shader.TileMode.CLAMP),
							new LinearGradient(0, 0, 0,	getHeight(), startColor, endColor, Shader.TileMode.CLAMP), 
							new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					gradientPaint.setShader(s);

					clearPaint = new Paint();
					clearPaint.setColor(Color.TRANSPARENT);
					clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

					// Rotating 180 about the origin and then mirroring x maps (x, y) to (x, -y).
					// Translating by the source height brings it back as (x, h - y), which is a
					// vertical flip.
					Matrix matrix = bitmapCanvas.getMatrix();
					matrix.postRotate(180, 0, 0);
					matrix.postScale(-1, 1);
					matrix.postTranslate(0, reflectedView.getHeight());
					bitmapCanvas.concat(matrix);
				}
			}
		}

		if (reflectedView != null) {
			// SRC with color 0 clears the buffer, so the previous frame does not show through.
			bitmapCanvas.drawPaint(clearPaint);
			reflectedView.draw(bitmapCanvas);
			canvas.drawPaint(gradientPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The buffer and gradient are sized to this view, so they are rebuilt at the next draw.
		reflectedView = null;
	}
}

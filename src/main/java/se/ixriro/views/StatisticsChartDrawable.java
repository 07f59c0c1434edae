/*
 * Draws a line chart of one cursor column, either against a second column or against a running
 * counter, with a vertical gradient stroke, an optional fill, axis labels, a rotated side label
 * and a value label. setData stores the cursor and builds the path. rebuildPath reads and groups
 * the rows, then scales the path into the drawable's bounds, and it runs again when the bounds
 * change or the observer reports new data. draw only paints what rebuildPath prepared, so setters
 * read during the build, such as setMode, must be called before setData or a bounds change to take
 * effect.
 */
package se.ixriro.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import se.ixriro.R;

public final class StatisticsChartDrawable extends Drawable {

    private Paint linePaint;
    private Paint emptyPaint;
    private Paint valuePaint;
    private Paint fillPaint;
    private Path fillPath;

    private int gradientStart;
    private int gradientEnd;
    private int strokeWidth;
    private final float cornerRadius;

    private boolean cumulative = false;
    private boolean filled = false;
    private boolean leftAligned;

    /**
     * Package-private so that ChartDataObserver can requery it before asking for a rebuild.
     */
    Cursor cursor;
    private String yColumn;
    private String xColumn;
    private Path path;
    private String unit;
    private float unitFactor;
    /**
     * The number shown by the value label in draw after multiplying by unitFactor; rebuildPath
     * resets it on every rebuild.
     */
    private float total;
    private Paint sidePaint;
    private String sideLabel;
    private Paint labelPaint;
    private String numberPattern;
    private int padding;
    private boolean showAxes;
    /**
     * Largest and smallest y in data units, captured before the path is scaled, for use by the
     * axis labels; with zeroBased the lower one is 0.
     */
    private float upperBound;
    private float lowerBound;
    private Paint gridPaint;
    private final float margin;
    private float labelScale;
    private boolean zeroBased;
    private String emptyText;

    /**
     * lineWidth is the line's stroke width, and doubled it is the inset that keeps the stroke
     * inside the bounds. With zeroBased the y axis starts at 0 instead of the smallest value.
     */
    public StatisticsChartDrawable(Context context, int valueSize, int labelSize, int padding, int lineWidth, boolean zeroBased) {

        this.cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.chart_corner);
        this.margin = context.getResources().getDimensionPixelSize(R.dimen.graph_margin);

        this.linePaint = new Paint();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokeWidth = lineWidth;
        this.linePaint.setStrokeWidth(this.strokeWidth);
        this.linePaint.setShadowLayer(2, 1, 1, 
        		context.getResources().getColor(R.color.shadow));
        this.linePaint.setAlpha(200);
        this.linePaint.setPathEffect(new CornerPathEffect(cornerRadius));

        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.emptyPaint = new Paint();
        this.emptyPaint.setAntiAlias(true);
        this.emptyPaint.setTextSize(2 * labelSize);
        
        this.valuePaint = new Paint();
        this.valuePaint.setAntiAlias(true);
        this.valuePaint.setFakeBoldText(true);
        this.valuePaint.setTextSize(valueSize);
        
        this.sidePaint = new Paint();
        this.sidePaint.setAntiAlias(true);
        this.sidePaint.setFakeBoldText(true);

        this.labelPaint = new Paint();
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setFakeBoldText(true);
        this.labelPaint.setTextSize(labelSize);
        
        this.gridPaint = new Paint();
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setStrokeCap(Paint.Cap.BUTT);
        this.gridPaint.setStrokeWidth(1);
        this.gridPaint.setColor(Color.LTGRAY);
        this.gridPaint.setAntiAlias(true);
        
        this.padding = padding;
        this.zeroBased = zeroBased;
    }

    final void rebuildPath() {
    	// setData and onBoundsChange both call this, so the path is first built by whichever of
    	// them supplies the last missing piece, and rebuilt on each later call.
    	if(getBounds().isEmpty() || cursor == null) return;

	    // Rows are averaged in groups so that at most about 50 points are drawn.
	    float rowsPerPoint = 1.0F;
	    
	    // Example: 120 rows give rowsPerPoint = 2.4, so groups take 2, 2, 3, 2, 3 rows as the
	    // fractional remainder carries over.
	    if (cursor.getCount() > 50)
	      rowsPerPoint = cursor.getCount() / 50.0F;

	    total = 0.0F;

	    Path path = new Path();
	    path.incReserve(cursor.getCount());

	    // Without an x column xIndex stays -1, and x becomes a counter that rises by 1 for each
	    // point drawn (1, 2, 3 and so on).
	    int xIndex = -1;
	    if (xColumn != null)
	      xIndex = cursor.getColumnIndex(xColumn);
	    int valueIndex = cursor.getColumnIndex(yColumn);
	    // An absent accuracy column gives -1 and turns the accuracy filter below off; when it is
	    // present, rows with accuracy above 50 are skipped.
	    int accuracyIndex = cursor.getColumnIndex("accuracy");
	    
	    if (cursor.moveToFirst()) {
	      long x = 0;
	      float remaining = 0.0F;
	      // X values are taken relative to the first row, so 1000000 and 1000060 become 0 and 60
	      // before they are stored as float path coordinates.
	      long xOffset = 0;
	      if (xColumn != null)
	        xOffset = cursor.getLong(xIndex);
	      boolean isFirst = true;
	      float y = 0.0F;
	      while (true) {
	        int n = 0;
	        long xSum = 0;
	        remaining += rowsPerPoint;
	        float sum = 0.0F;
	        do {
	          float value = cursor.getFloat(valueIndex);
	          // Skipped rows do not reduce remaining, so a group can span more than rowsPerPoint
	          // rows.
	          if ((accuracyIndex != -1) && (cursor.getFloat(accuracyIndex) > 50.0F)) {
	        	cursor.moveToNext();
	          } else if (126 <= (int)value && (int)value <= 127) {
	        	cursor.moveToNext();
	          } else {
	            sum += value;
	            if (xColumn != null) {
	              xSum += cursor.getLong(xIndex) - xOffset;
	            }
	            n += 1;
	            remaining -= 1.0F;
	            cursor.moveToNext();
	          }
	        } while ((remaining >= 1.0F) && (!cursor.isAfterLast()));

	        // A group whose rows were all skipped adds no point, and in counter mode x does not
	        // advance for it.
	        if (n > 0) {
	          // Cumulative mode adds the group's raw sum to a running total, so group sums 3, 4
	          // and 5 give y values 3, 7 and 12; otherwise y is the group's mean.
	          if (cumulative) 
	        	  y += sum;
	          else
	        	  y = sum / n;

	          // The mean x uses long division and truncates, so offsets 7 and 8 average to 7.
	          if (xColumn != null)
	            x = xSum / n;
	          else {
	            x = 1 + x;
	          }

	          // In cumulative mode the first point is reached with lineTo, so the line starts at
	          // the path origin (0, 0), which is a total of zero at the first row's x.
	          if(isFirst && !cumulative)
	        	  path.moveTo(x, y);
	          else
	        	  path.lineTo(x, y);
	          
	          isFirst = false;
	        }

	        // total gets the final sum only in cumulative mode. Otherwise it stays 0.
	        if (cursor.isAfterLast()) {
	          if (cumulative) {
	            total = y;
	          }
	          break;
	        }
	      }
	    }
	    
	    this.path = path;
	    Rect myRect = getBounds();
	    
	    if (!myRect.isEmpty() && path != null) {
	    	
	    final RectF bounds = new RectF();
	    
	    path.computeBounds(bounds, false);
	    // Before the transform bounds.bottom is the largest y and bounds.top the smallest, because
	    // path coordinates are still raw data values.
	    this.upperBound = bounds.bottom;
	    this.lowerBound = zeroBased ? 0 : bounds.top;
	    
        // A flat series would make the height 0 and the y scale infinite; widening it by 1 each
        // way, so that all values 5 give a range of 4 to 6, keeps the division finite.
        if(bounds.height() == 0) {
          bounds.top -= 1;
          bounds.bottom += 1;
        }
	    
	    Matrix matrix = new Matrix();
	      
	    // The horizontal inset is twice the stroke width, plus twice the padding when a side label
	    // is shown, split evenly between both sides: stroke 3 and padding 10 give border 26 and
	    // transX 13, and 200 pixels of bounds leave w 174. Vertically only the stroke inset
	    // applies.
	    float border = strokeWidth*2;
	    
	    if(this.sideLabel != null)
	        border += padding*2;
	    
	    float transX = border / 2;
	    float transY = (strokeWidth*2) / 2;
	    
	    float h = myRect.height() - (strokeWidth*2);
	    float w = myRect.width() - border;
	    float scaleX = w / bounds.width();
	    float scaleY = h / (zeroBased ? bounds.bottom : bounds.height());
	    
        // Translate, then scale, then translate again: the largest y moves to 0 and smaller values
        // go downward because of the negative y scale. With top 10, bottom 30 and h 100, scaleY is
        // 5, so y 30 lands at transY and y 10 at 100 + transY; with zeroBased, scaleY is h /
        // bottom and y 0 lands at h + transY.
        matrix.postTranslate(-bounds.left, -bounds.bottom);
        matrix.postScale(scaleX, -scaleY);
        matrix.postTranslate(transX, transY);
        
        path.transform(matrix);
	    }

	    // The fill copies the scaled line, adds one corner at the right and bottom of the copy's
	    // own bounds, and close() joins that corner straight back to the first point.
	    if (filled) {
	      Path fill = new Path(this.path);
	      RectF fillBounds = new RectF();
	      fill.computeBounds(fillBounds, false);
	      fill.lineTo(fillBounds.right, fillBounds.bottom);
	      fill.close();
	      this.fillPath = fill;
	    }
	    
  }

  public final void setFillColor(int color) {
	  this.fillPaint.setColor(color);
  }

  
  /**
   * Both colours feed the vertical shaders built in draw; the start colour also tints the side
   * label, the value text and the empty text, and the end colour tints the axis labels.
   */
  public final void setColors(int gradientStart, int gradientEnd) {
	  this.gradientStart = gradientStart;
	  this.gradientEnd = gradientEnd;
	  // setColor replaces the alpha as well, so the 200 set in the constructor is restored on the
	  // next line.
	  linePaint.setColor(gradientStart);
	  linePaint.setAlpha(200);
	  sidePaint.setColor(gradientStart);
	  valuePaint.setColor(gradientStart);
	  emptyPaint.setColor(gradientStart);
	  labelPaint.setColor(gradientEnd);
  }

  
  /**
   * The cursor must not be null, because an observer is registered on it after the rebuild; each
   * call registers one more observer on the given cursor.
   */
  public final void setData(Cursor cursor, String yColumn, String xColumn) {
    this.cursor = cursor;
    this.yColumn = yColumn;
    this.xColumn = xColumn;
    rebuildPath();
    // A Handler created here is bound to the calling thread's looper, so that thread must have
    // one, and onChange runs on it.
    cursor.registerContentObserver(new ChartDataObserver(this, new Handler()));
  }

  
  /**
   * Draws only after setLabelFormat, which sets showAxes and the number pattern. It draws two grey
   * lines near the top and bottom, inset by twice the margin on each side, labelled with the upper
   * and lower bounds multiplied by labelScale.
   */
  public final void drawAxes(Canvas canvas) {
    if(!this.showAxes)
    	return;

    Path p = new Path();
    p.moveTo(this.getBounds().left + margin*2, this.getBounds().top + (this.labelPaint.getTextSize() * 0.7f));
    p.lineTo(this.getBounds().right - margin*2, this.getBounds().top + (this.labelPaint.getTextSize() * 0.7f));
    canvas.drawPath(p, this.gridPaint);
    p.rewind();
    
    p.moveTo(this.getBounds().left + margin*2, this.getBounds().bottom - (this.labelPaint.getTextSize() * 0.6f));
    p.lineTo(this.getBounds().right - margin*2, this.getBounds().bottom - (this.labelPaint.getTextSize() * 0.6f));
    canvas.drawPath(p, this.gridPaint);
    
    DecimalFormat df = new DecimalFormat(this.numberPattern);
    String upper = df.format(this.upperBound * this.labelScale);
    String lower = df.format(this.lowerBound * this.labelScale);
    float hOffset = this.labelPaint.getTextSize();
    float yOffset = this.labelPaint.getTextSize() * 0.3f;
    // Each label is centred on a point one margin inside the left or right edge, so half of its
    // width lies beyond that point.
    float xUpper = leftAligned ? 
    		this.getBounds().left - (this.labelPaint.measureText(upper) / 2) + margin : 
    		this.getBounds().right - (this.labelPaint.measureText(upper) / 2) - margin; 
    float xLower = leftAligned ? 
    		this.getBounds().left - (this.labelPaint.measureText(lower) / 2) + margin : 
    		this.getBounds().right - (this.labelPaint.measureText(lower) / 2) - margin; 
    canvas.drawText(upper, xUpper, this.getBounds().top + hOffset, this.labelPaint);
    canvas.drawText(lower, xLower, this.getBounds().bottom - yOffset, this.labelPaint);
    
    if (this.sideLabel != null) {
      canvas.save();
      // After a clockwise quarter turn about the canvas origin, drawText's x runs down the screen
      // and its y runs leftward. xMove therefore centres the text within the bounds' height, and a
      // more negative yMove shifts it further right: by half the text size on the left, or by the
      // width minus the text size on the right.
      canvas.rotate(90, 0, 0);
      float yMove = leftAligned ? 
    		  -sidePaint.getTextSize() / 2 : 
    		  -(this.getBounds().width() - sidePaint.getTextSize());
      
      float xMove = this.getBounds().height() / 2 - (sidePaint.measureText(this.sideLabel) / 2);
      canvas.drawText(this.sideLabel,
    		  xMove,
    		  yMove,
          this.sidePaint);
      canvas.restore();
    }
  }

  public final void setEmptyText(String text) {
	  this.emptyText = text;
  }
  
  public final void setUnit(String unit, float factor) {
	  this.unit = unit;
	  this.unitFactor = factor;
  }
  
  public final void setSideLabel(String text, float textSize, boolean left) {
	  this.sideLabel = text;
	  this.leftAligned = left;
      sidePaint.setTextSize(textSize);
  }

  public final void setMode(boolean cumulative, boolean filled) {
	  this.cumulative = cumulative;
	  this.filled = filled;
  }
  
  @Override
  public final void setAlpha(int alpha) {
  }

  @Override
  public final void setColorFilter(ColorFilter colorFilter) {
  }

  /**
   * Any call turns the axes on. scale converts the raw bounds to label units: a bound of 1500 with
   * scale 0.001 and pattern 0.0 reads 1.5 in an English locale.
   */
  public final void setLabelFormat(String formatPattern, float scale) {
	  this.showAxes = true;
      this.numberPattern = formatPattern;
      this.labelScale = scale;
  }
  
  @Override
  public final void draw(Canvas canvas) {
    RectF bounds = new RectF();
    if(path != null)
    	path.computeBounds(bounds, false);
    
    // With no path, or a scaled path whose bounds have no width or no height, the empty text is
    // drawn instead; a single point, or points that all share one y, give such empty bounds.
    if ((this.path == null) || (bounds.isEmpty())) {

    	if(emptyText != null) {
    	    canvas.drawText(emptyText, this.getBounds().centerX() - (this.emptyPaint.measureText(emptyText) / 2), 
    	    		this.getBounds().centerY() + (this.emptyPaint.getTextSize() / 2), this.emptyPaint);
    	}
    	return;
    }

    // Draw the fill under the line.
    if (this.fillPath != null) {
      canvas.drawPath(this.fillPath, this.fillPaint);
    }

    // Now draw the line.
    Rect bounds2 = this.getBounds();
    // The shader is rebuilt on every draw so that the gradient spans the current bounds from top
    // to bottom.
    LinearGradient layerShader = new LinearGradient(0, bounds2.top, 0,
    		bounds2.bottom, gradientStart, gradientEnd, Shader.TileMode.CLAMP);
    this.linePaint.setShader(layerShader);
    canvas.drawPath(this.path, this.linePaint);
    
    // Now draw the value label (if a unit is set).
    if (this.unit == null)
    	return;
    
    // One fixed decimal in the default locale: a total of 1234 with factor 0.001 and unit km reads
    // 1.2km, or 1,2km where a comma is the decimal separator.
    NumberFormat numberFormat = NumberFormat.getInstance();
    numberFormat.setMaximumFractionDigits(1);
    numberFormat.setMinimumFractionDigits(1);
    numberFormat.setMinimumIntegerDigits(1);

    String label = numberFormat.format(this.total * this.unitFactor) + this.unit;

    // Draw a shadow.
    this.valuePaint.setColor(Color.WHITE);
    // This first pass in plain white with a 5-pixel white blur draws a halo; the shadow is then
    // cleared so that the second, gradient-shaded pass over the same spot stays sharp.
    this.valuePaint.setShader(null);
    this.valuePaint.setShadowLayer(5.0F, 0.0F, 0.0F, Color.WHITE);
    canvas.drawText(label,
        this.getBounds().right - this.valuePaint.measureText(label) - 2 * this.strokeWidth,
        this.getBounds().bottom - 2 * this.strokeWidth,
        this.valuePaint);
    this.valuePaint.setShadowLayer(0.0F, 0.0F, 0.0F, 0);

    // Draw the text at the bottom right of the chart.
    LinearGradient shader = new LinearGradient(0,
        bounds2.bottom - 2 * this.strokeWidth - this.valuePaint.getTextSize(), 0,
        bounds2.bottom, gradientStart, gradientEnd, Shader.TileMode.CLAMP);
    // This shader spans only the text's own band above the bottom inset, so the short label shows
    // the whole gradient.
    this.valuePaint.setShader(shader);
    canvas.drawText(label,
        this.getBounds().right - this.valuePaint.measureText(label) - 2 * this.strokeWidth,
        this.getBounds().bottom - 2 * this.strokeWidth,
        this.valuePaint);
  }

  @Override
  public final int getOpacity() {
    // Translucent matches the partly transparent pixels left by the alpha-200 line, the shadows
    // and anti-aliasing.
    return PixelFormat.TRANSLUCENT;
  }

  /**
   * Method from {@link Drawable}.
   */
  @Override
  protected final void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);

    // The scale matrix depends on the size of the bounds, so the path is rebuilt from the cursor
    // instead of rescaled.
    rebuildPath();
  }
}

package im.crisp.client.internal.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws a single line of text as a drawable whose bounds are fixed at construction to the measured
 * text width and the font's recommended line height.
 */
public final class TextIconDrawable extends Drawable {
  @NonNull private final String text;

  @NonNull private final Paint textPaint;

  // Dimensions
  private int intrinsicWidth;

  private int intrinsicHeight;

  @NonNull private final Paint mPaint;

  /**
   * Creates a drawable which draws given text on canvas.
   *
   * @param text  drawable's text
   * @param textView {@link TextView} which is using this drawable
   * @param textSizeSp font size
   */
  public TextIconDrawable(@NonNull String text, @NonNull TextView textView, int textSizeSp) {
    this(text, textView, textSizeSp, false);
  }

  /**
   * Creates a drawable which draws given text on canvas. If {@code suppressProcessing} is set to
   * true, both paints are obtained from given {@link TextView} and isn't specified more.
   *
   * @param text                 drawable's text
   * @param textView             {@link TextView} which is using this drawable
   * @param textSizeSp           font size
   * @param suppressProcessing   suppress paint processing
   */
  public TextIconDrawable(
      @NonNull String text, @NonNull TextView textView, int textSizeSp, boolean suppressProcessing) {
    this.text = text;
    // The view's own paint is copied when processing is suppressed; all drawing goes through
    // mPaint.
    textPaint = textView.getPaint();

    if (suppressProcessing) {
      // A copy, so alpha and color filter changes on this drawable never reach the TextView's
      // paint.
      mPaint = new Paint(textPaint);

    } else {
      // This local shadows the field, so size and typeface land on a fresh paint and the view's
      // paint is left untouched.
      Paint textPaint = new Paint();
      // Computing text size in pixels depending on font size in sp units and view density
      float textSizeInPx =
          TypedValue.applyDimension(
              TypedValue.COMPLEX_UNIT_SP,
              textSizeSp,
              textView.getResources().getDisplayMetrics());
      // Setting up drawable properties
      textPaint.setTextSize(textSizeInPx);
      // Color and alpha stay at the Paint defaults here; only size and bold typeface are set.
      textPaint.setTypeface(Typeface.DEFAULT_BOLD);
      mPaint = textPaint;
    }

    computeBounds();
  }

  private void computeBounds() {
    // Rounded up so the last partial pixel of text is not clipped, e.g. a width of 12.3 px gives
    // 13.
    intrinsicWidth = (int) Math.ceil(mPaint.measureText(text, 0, text.length()));
    // Passing null returns the recommended line spacing in pixels without filling a metrics
    // object.
    intrinsicHeight = mPaint.getFontMetricsInt(null);
    setBounds(0, 0, intrinsicWidth, intrinsicHeight);
  }

  @Override
  public void draw(@NonNull Canvas canvas) {
    // The baseline sits above the bottom bound by the descent of the paint that draws, so glyphs
    // with descenders end at the bottom edge.
    canvas.drawText(
        text, 0, getBounds().bottom - mPaint.descent(), mPaint);
  }

  @Override
  public int getAlpha() {
    return mPaint.getAlpha();
  }

  @Nullable
  @Override
  public ColorFilter getColorFilter() {
    return mPaint.getColorFilter();
  }

  @Override
  public int getIntrinsicHeight() {
    return intrinsicHeight;
  }

  @Override
  public int getIntrinsicWidth() {
    return intrinsicWidth;
  }

  @Override
  public int getOpacity() {
    // Only fully transparent or fully opaque alpha map to the exact formats; any other value is
    // translucent.
    switch (mPaint.getAlpha()) {
      case 0:
        return PixelFormat.TRANSPARENT;
      case 255:
        return PixelFormat.OPAQUE;
      default:
        return PixelFormat.TRANSLUCENT;
    }
  }

  @Override
  public void setAlpha(int alpha) {
    mPaint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    mPaint.setColorFilter(colorFilter);
  }
}

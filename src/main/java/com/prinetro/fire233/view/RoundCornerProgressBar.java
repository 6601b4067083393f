/*
 * Draws a pill-shaped progress bar in two passes: a translucent track over the whole view, then a
 * filled bar from the left edge whose width is the clamped ratio of progress to max.
 */
package com.prinetro.fire233.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress bar with rounded ends: a light track and a bar filled to progress / max of the width.
 */
public class RoundCornerProgressBar extends View {

  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF mRect = new RectF();
  private float mMax = 100.0F;
  private float mProgress = 0.0F;

  public RoundCornerProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setMax(float max) {
    mMax = max;
    invalidate();
  }

  public void setProgress(float progress) {
    mProgress = progress;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // A corner radius of half the height makes both ends fully round.
    float radius = getHeight() / 2.0F;
    mRect.set(0, 0, getWidth(), getHeight());
    mPaint.setColor(Color.parseColor("#55FFFFFF"));
    canvas.drawRoundRect(mRect, radius, radius, mPaint);
    // Clamped to the range 0 to 1, and 0 when max is not positive. With width 300, max 100 and
    // progress 40, the bar ends at x = 120; progress 150 fills the whole width.
    float fraction = mMax > 0 ? Math.max(0, Math.min(1, mProgress / mMax)) : 0;
    mRect.right = getWidth() * fraction;
    mPaint.setColor(Color.parseColor("#FF8F00"));
    canvas.drawRoundRect(mRect, radius, radius, mPaint);
  }
}

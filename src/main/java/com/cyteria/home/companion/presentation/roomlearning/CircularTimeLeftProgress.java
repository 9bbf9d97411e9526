/*
 * Custom view that draws a circular progress ring: a full background ring with a gradient arc over
 * it that sweeps clockwise from 12 o'clock. An optional label and sub-label are centred inside the
 * ring. Each time the size changes, onSizeChanged derives the stroke, gap and text sizes from the
 * shorter side, sets up the bounds and paints, then lays out the labels. Each label's text size is
 * shrunk until it fits the chord of the inner circle at the height where that text sits.
 * setAnimating starts or cancels a timed Animation whose length is the part of animationDuration
 * not yet used.
 */
package com.cyteria.home.companion.presentation.roomlearning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.annotation.NonNull;

public class CircularTimeLeftProgress extends View {

    /**
     * The first and last colours are the same, so the sweep gradient has no visible seam where
     * 360° meets 0°.
     */
    private static final int[] DEFAULT_ARC_COLORS = new int[]{
            Color.parseColor("#ef9d2b"),
            Color.parseColor("#ef902b"),
            Color.parseColor("#efab2b"),
            Color.parseColor("#ef9d2b")
    };
    private Paint labelPaint;
    private Paint subLabelPaint;
    private Paint arcBackgroundPaint;
    private Paint arcPaint;
    private RectF arcBounds;
    private int progress;
    private String label;
    private String subLabel;
    private float labelTextSize;
    private float subLabelTextSize;
    private int[] arcColors;
    private float labelX;
    private float labelY;
    private float subLabelX;
    private float subLabelY;
    private float centerX;
    private float centerY;
    private float textOffset;
    private float gap;
    /**
     * These four mark the inner edge of the stroke, half a stroke further in than arcBounds, which
     * marks the stroke's centre line.
     */
    private int arcLeft;
    private int arcRight;
    private int arcTop;
    private int arcBottom;
    private boolean animating;
    private TimeLeftAnimation animation;
    private long startTime;
    private long animationDuration;
    private long elapsedBase;

    public CircularTimeLeftProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        subLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcBackgroundPaint.setStyle(Paint.Style.STROKE);
        arcPaint = new Paint(arcBackgroundPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a square of 196.7 dp plus padding; for example, at a density of 2 this gives
        // 393 px. resolveSizeAndState lets the parent's exact or at-most limits override it.
        int desiredWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                196.7f, getResources().getDisplayMetrics());
        int desiredHeight = desiredWidth;

        int width = getPaddingLeft() + getPaddingRight() + desiredWidth;
        int height = desiredHeight + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0),
                resolveSizeAndState(height, heightMeasureSpec, 0));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size scales with the shorter side. For example, with arcSize 590 the stroke and
        // gap are 40, textOffset is 54, the label text is about 105 and the sub-label text is
        // about 45.
        int arcSize = Math.min(w, h);
        float strokeWidth = 0.06779661f * arcSize;
        gap = strokeWidth;
        textOffset = 0.09152542f * arcSize;
        labelTextSize = 0.178f * arcSize;
        subLabelTextSize = 0.076f * arcSize;

        setupArcBounds(arcSize, arcSize, strokeWidth);
        // Must run after setupArcBounds, and updateLabels after both, because label layout reads
        // arcLeft, arcRight and the centre fields set there.
        setupArcPaint(arcSize, arcSize, strokeWidth);
        updateLabels();
    }

    private void setupArcBounds(int arcWidth, int arcHeight, float strokeWidth) {
        float arcInset = strokeWidth / 2;
        float left = (getWidth() / 2f) - (arcWidth / 2f) + arcInset;
        float right = (getWidth() / 2f) + (arcWidth / 2f) - arcInset;
        float top = (getHeight() / 2f) - (arcHeight / 2f) + arcInset;
        float bottom = (getHeight() / 2f) + (arcHeight / 2f) - arcInset;
        arcLeft = (int) (left + arcInset);
        arcRight = (int) (right - arcInset);
        arcTop = (int) (top + arcInset);
        arcBottom = (int) (bottom - arcInset);
        arcBounds = new RectF(left, top, right, bottom);
        centerX = getWidth() / 2f;
        centerY = getHeight() / 2f;

    }

    private void setupArcPaint(int arcWidth, int arcHeight, float strokeWidth) {
        arcBackgroundPaint.setStrokeWidth(strokeWidth);
        updateShader(arcWidth, arcHeight);
        arcPaint.setStrokeWidth(strokeWidth);
    }

    private void updateShader(int arcWidth, int arcHeight) {
        if (arcColors == null) {
            arcColors = DEFAULT_ARC_COLORS;
        }
        // Passing null positions spaces the colours evenly around the sweep.
        final Shader shader = new SweepGradient(arcWidth / 2f, arcHeight / 2f, arcColors, null);
        arcPaint.setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(arcBounds, 0, 360, false, arcBackgroundPaint);
        // Starts at 270°, which is 12 o'clock, and treats progress as a percentage. For example,
        // progress 25 sweeps 90° and ends at 3 o'clock.
        canvas.drawArc(arcBounds, 270, progress / 100f * 360, false, arcPaint);
        if (label != null) {
            canvas.drawText(label, labelX, labelY, labelPaint);
        }
        if (subLabel != null) {
            canvas.drawText(subLabel, subLabelX, subLabelY, subLabelPaint);
        }
    }

    public void setProgressArcColors(@NonNull int[] colors) {
        this.arcColors = colors;
        updateShader(getWidth(), getHeight());
        invalidate();
    }

    private void updateLabels() {
        if (label != null) {
            layoutLabel();
        }
        if (subLabel != null) {
            layoutSubLabel();
        }
        invalidate();
    }

    private void layoutLabel() {
        labelPaint.setTextSize(labelTextSize);
        Rect bounds = new Rect();
        labelPaint.getTextBounds(label, 0, label.length(), bounds);
        // This is the inner diameter, so half of it is the inner radius. With arcSize 590 and
        // stroke 40, arcLeft is 40 and arcRight is 550, giving a radius of 255.
        float maxChordLength = arcRight - arcLeft;
        // The label's baseline sits at the centre, so its top edge at centerY minus the text
        // height is its narrowest point in the circle. The chord is measured there and shortened
        // by textOffset. For example, with radius 255 and text height 60 the chord is about 496,
        // leaving about 442.
        float availableChordLength = fitChordLength(
                maxChordLength / 2, centerX, centerY, centerY - bounds.height())
                - textOffset;

        fitTextSize(labelPaint, availableChordLength, labelTextSize, label);

        labelPaint.getTextBounds(label, 0, label.length(), bounds);
        float labelWidth = bounds.width();
        labelX = centerX - labelWidth / 2;
        labelY = centerY;
    }

    private void layoutSubLabel() {

        subLabelPaint.setTextSize(subLabelTextSize);
        Rect subLabelBounds = new Rect();
        subLabelPaint.getTextBounds(subLabel, 0, subLabel.length(), subLabelBounds);
        float maxChordLength = arcRight - arcLeft;

        // The sub-label sits below the centre with its baseline at the height tested here, which
        // is its widest-from-centre and so narrowest point in the circle.
        float availableChordLength = fitChordLength(
                maxChordLength / 2, getWidth() / 2f, getHeight() / 2f, centerY
                        + subLabelBounds.height() + gap) - textOffset;

        fitTextSize(subLabelPaint, availableChordLength, subLabelTextSize, subLabel);

        subLabelPaint.getTextBounds(subLabel, 0, subLabel.length(), subLabelBounds);
        float subLabelWidth = subLabelBounds.width();
        subLabelX = centerX - subLabelWidth / 2;
        subLabelY = centerY + subLabelBounds.height() + gap;
    }

    private void fitTextSize(
            Paint textPaint, float maxWidth, float maxTextSize, String targetString) {
        textPaint.setTextSize(maxTextSize);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(targetString, 0, targetString.length(), textBounds);
        float currTextWidth = textBounds.width();
        // Text width scales linearly with text size, so one proportional step is enough, and the
        // size never grows past maxTextSize. For example, size 105, a width of 300 and an allowed
        // 240 give 84.
        float desiredTextSize = Math.min(maxTextSize, maxWidth * maxTextSize / currTextWidth);
        textPaint.setTextSize(desiredTextSize);
    }

    private float fitChordLength(float radius, float centerX, float centerY, float chordY) {
        // circleEdge gives the right-hand crossing of the horizontal line, so doubling its
        // distance from the centre gives the full chord, which is then capped at the diameter.
        float chordLength = ((circleEdge(radius, centerX, centerY, chordY) - centerX) * 2);
        chordLength = Math.min(2 * radius, chordLength);
        return chordLength;
    }

    private float circleEdge(
            float radius, float centerX, float centerY, float edgeY) {
        // By Pythagoras, the half-width at a vertical offset dy is sqrt(r² − dy²). For example, r
        // 255 and dy 60 give about 247.8.
        return (float) Math.sqrt(Math.pow(radius, 2.0) - Math.pow(edgeY - centerY, 2.0)) + centerX;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
        if (animating) {
            animation = new TimeLeftAnimation();
            // Only the time not yet used runs. With a 60 s duration and elapsedBase 10 s ago, the
            // animation lasts 50 s; with none left, it lasts 0 s.
            startTime = System.currentTimeMillis();
            animation.setDuration(Math.max(0, animationDuration -
                    (startTime - elapsedBase)));
            startAnimation(animation);
        } else {
            // Turning animation off cancels and drops the running instance. The animating flag is
            // stored in both branches.
            if (animation != null) {
                animation.cancel();
                animation = null;
            }
        }
    }

    private class TimeLeftAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

        }
    }
}

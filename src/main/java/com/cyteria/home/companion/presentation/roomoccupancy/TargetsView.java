/*
 * Draws the room plot: a three-by-three grid with distance labels, a scanning-wave bitmap that
 * grows and fades in a loop, the device icon centred on the top edge, and a posture icon for each
 * tracked target. Arena width and height are set in centimetres and turn target coordinates, also
 * in centimetres, into pixels. An animator runs from attach to detach, feeding phase values from 0
 * to 2 into onDraw, and it only triggers redraws once the first draw has fixed the wave's scale.
 */
package com.cyteria.home.companion.presentation.roomoccupancy;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.presence.PresenceData;

import java.util.HashMap;
import java.util.List;

public class TargetsView  extends View{

    private final Drawable waveDrawable;
    private final Drawable gridDrawable;
    private final Drawable deviceDrawable;
    private final Rect gridBounds;
    private final Rect clipRect;
    private final float textMargin;
    private List<PresenceData.TrackerTarget> targets;
    /**
     * 0 means not yet computed; onDraw sets it once from the first canvas size and never
     * recomputes it.
     */
    private float scale = 0;
    /**
     * Animator value from 0 to 2, used both to scale the wave bitmap and to set its alpha.
     */
    private float phase = 0;
    private Matrix matrix;
    private ValueAnimator animator;
    /**
     * HashMap allows the null key, which gives targets with no posture the standing icon.
     */
    private HashMap<PresenceData.Posture, Drawable> postureDrawables = new HashMap<>();
    private final Paint paint;
    private final Paint gridPaint;
    private final Rect textBounds;
    private final Paint textPaint = new Paint();
    /**
     * Both in centimetres: arenaWidth spans x centred on the device, arenaHeight runs from the top
     * edge to the bottom.
     */
    private float arenaWidth;
    private float arenaHeight;
    private Bitmap targetBitmap;

    public TargetsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.targets_view_text));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));

        gridPaint = new Paint();
        gridPaint.setStrokeWidth(2);
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.hint));
        textBounds = new Rect();
        textMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());

        paint = new Paint();
        deviceDrawable = getResources().getDrawable(R.drawable.room_monitoring_device);
        gridDrawable = getResources().getDrawable(R.drawable.room_area_grid);
        waveDrawable = getResources().getDrawable(R.drawable.scanning_wave);
        gridBounds = new Rect(0, 0, gridDrawable.getIntrinsicWidth(),
                gridDrawable.getIntrinsicHeight());
        matrix = new Matrix();
        postureDrawables.put(PresenceData.Posture.UNKNOWN, getResources().getDrawable(R.drawable.standing_man));
        postureDrawables.put(PresenceData.Posture.STANDING, getResources().getDrawable(R.drawable.standing_man));
        postureDrawables.put(PresenceData.Posture.SITTING, getResources().getDrawable(R.drawable.sitting_man));
        postureDrawables.put(PresenceData.Posture.LAYING, getResources().getDrawable(R.drawable.fall_icon));
        postureDrawables.put(PresenceData.Posture.FALLING, getResources().getDrawable(R.drawable.fall_icon));
        postureDrawables.put(null, getResources().getDrawable(R.drawable.standing_man));
        this.clipRect = new Rect(0, 0, 0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = ((BitmapDrawable) waveDrawable).getBitmap();

        // If the bitmap is relatively wider than the canvas it is fitted to the width, otherwise
        // to the height: a 400x200 bitmap on an 800x800 canvas has ratio 2 ≥ 1, so scale = 800/400
        // = 2.
        if (scale == 0) {
            final float imageWidth = bitmap.getWidth();
            final float imageHeight = bitmap.getHeight();
            final float value = imageWidth / imageHeight;
            if (value >= (float) canvas.getWidth() / canvas.getHeight()) {
                scale = canvas.getWidth() / imageWidth;
            } else {
                scale = canvas.getHeight() / imageHeight;
            }
        }

        // Wave size at this phase; the translation centres it horizontally and lifts it by about
        // 0.21 of its scaled height, and at phase 0 it has no size at all.
        float deltaX = scale * phase * bitmap.getWidth(),
                deltaY = scale * phase * bitmap.getHeight();

        matrix.setScale(scale * phase, scale * phase, 0, 0);
        matrix.postTranslate(-(deltaX / 2 - canvas.getWidth() / 2f), deltaY * -0.21352313f);

        for (int i = 1; i <= 3; ++i) {
            // Labels split the arena depth into thirds with no decimals, so arenaHeight 300 gives
            // 100, 200 and 300, each right-aligned just above its line.
            String value = String.format("%.0f", i * arenaHeight / 3);
            textPaint.getTextBounds(value, 0, value.length(), textBounds);
            canvas.drawText(value, getWidth() - textBounds.width() - textMargin,
                    (getHeight() / 3) * i - textBounds.height() / 2, textPaint);
            // getHeight()/3 is integer division, so on a 1000 px view the lines fall at 333, 666
            // and 999.
            canvas.drawLine(0, (getHeight() / 3) * i, getWidth(), (getHeight() / 3) * i, gridPaint);
            canvas.drawLine((getWidth() / 3) * i, 0, (getWidth() / 3) * i, getHeight(), gridPaint);
        }

        if (clipRect.right != canvas.getWidth() || clipRect.bottom != canvas.getHeight()) {
            clipRect.right = canvas.getWidth();
            clipRect.bottom = canvas.getHeight();
        }
        int alpha = 255;

        // Fade the scanning wave out during the second half of the animation
        if (phase < 0.2f) {
            // Alpha climbs from 0 over phase 0 to 0.2 (0.1 gives 25), stays 255 up to phase 1,
            // then falls as 255 × (2 − phase), so 1.5 gives 127.
            alpha = (int) (phase * 255);
        } else if (phase > 1f) {
            float reversedPhase = 1f - (phase - 1f);
            alpha = (int) (255f * reversedPhase);
        }
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, matrix, paint);
        // The device icon is centred on the top edge, where the arena's y of 0 cm lies.
        int deviceX = (getWidth() / 2) - ((BitmapDrawable) deviceDrawable).getBitmap().getWidth()/2;

        canvas.drawBitmap(((BitmapDrawable) deviceDrawable).getBitmap(), deviceX, 0, null);
        if (targets != null) {
            for (int i = 0; i < targets.size(); ++i) {
                PresenceData.TrackerTarget target = targets.get(i);
                // x runs from -arenaWidth/2 to +arenaWidth/2 and is mirrored: with arenaWidth 360
                // on a 720 px view, x 90 cm gives 720 − 720 × 270/360 = 180, and y 150 cm with
                // arenaHeight 300 on a 1000 px view gives 500, each then shifted by half the icon
                // to centre it.
                targetBitmap = ((BitmapDrawable)
                        postureDrawables.get(target.getPosture())).getBitmap();

                // Map the target position from arena coordinates to view pixels (x is mirrored)
                int x = (int) (getWidth() - ((double) getWidth() *
                        ((target.getXPosCm() - (-arenaWidth / 2)) / (double) (arenaWidth / 2 - -arenaWidth / 2))) - targetBitmap.getWidth()/2),
                        y = (int) ((double)target.getYPosCm() * getHeight() / arenaHeight - targetBitmap.getHeight()/2);

                // Only the right and bottom edges are clamped, against half the icon size, so the
                // icon's left or top edge stays at least half an icon inside; x or y below 0 are
                // not adjusted.
                int targetWidth = targetBitmap.getWidth() / 2;
                int targetHeight = targetBitmap.getHeight() / 2;

                if (x + targetWidth > getWidth()) {
                    x = getWidth() - targetWidth;
                }

                if (y + targetHeight > getHeight()) {
                    y = getHeight() - targetHeight;
                }

                canvas.drawBitmap(targetBitmap, x, y, null);
            }
        }
    }

    /**
     * null clears the plot; the list is kept by reference and read on every draw.
     */
    public void setTargets(List<PresenceData.TrackerTarget> targets) {
        this.targets = targets;
        invalidate();
    }

    /**
     * Centimetres; the fragment passes metres × 100.
     */
    public void setArenaWidth(float arenaWidth){
        this.arenaWidth = arenaWidth;
        invalidate();
    }

    public void setArenaHeight(float arenaHeight){
        this.arenaHeight = arenaHeight;
        invalidate();
    }

    public float getArenaWidth() {
        return arenaWidth;
    }

    public float getArenaHeight() {
        return arenaHeight;
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.end();
            animator = null;
        }
    }

    private void startAnimation() {
        // Phase goes from 0 to 2 every 1500 ms and restarts without end, so each loop fades in,
        // holds, then fades out.
        animator = ValueAnimator.ofFloat(0f, 2f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setDuration(1500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Until the first onDraw has set scale, updates are dropped and cause no redraw.
                if (scale > 0) {
                    phase = (float) animator.getAnimatedValue();
                    invalidate();
                }

            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ending the animator on detach stops redraws while off-screen; the next attach creates a
        // fresh one.
        stopAnimation();
        super.onDetachedFromWindow();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }
}

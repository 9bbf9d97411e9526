/*
 * Text field that paints a fixed prefix before the typed text and shifts that text right to make
 * room for it. onMeasure sizes the prefix, getCompoundPaddingLeft widens the left padding by that
 * size, and onDraw paints the prefix at the unwidened padding.
 */
package com.cyteria.home.companion.presentation.device;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

public class PrefixEditText extends TextInputEditText {

    private String prefix;

    private Rect prefixBounds = new Rect();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (prefix != null && !prefix.isEmpty()) {
            // Measuring the prefix plus one "0" leaves a gap one digit wide between the prefix and
            // the text.
            String textAndPrefix = prefix + "0";
            getPaint().getTextBounds(textAndPrefix, 0, textAndPrefix.length(), prefixBounds);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (prefix != null) {
            canvas.drawText(prefix, super.getCompoundPaddingLeft(), getBaseline(), getPaint());
        }
    }

    @Override
    public int getCompoundPaddingLeft() {
        return super.getCompoundPaddingLeft() + prefixBounds.width();
    }

    public PrefixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

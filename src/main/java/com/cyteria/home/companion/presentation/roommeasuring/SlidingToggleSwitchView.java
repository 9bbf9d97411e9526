package com.cyteria.home.companion.presentation.roommeasuring;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of options, its child views from the layout, of which one is checked (shown selected).
 */
public class SlidingToggleSwitchView extends LinearLayout implements View.OnClickListener {
    private int checkedPosition;
    private OnToggleListener listener;

    public SlidingToggleSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(this);
        }
        setCheckedButtonPosition(0);
    }

    public void setOnToggleListener(OnToggleListener listener) {
        this.listener = listener;
    }

    public int getCheckedButtonPosition() {
        return checkedPosition;
    }

    /**
     * Checks the option at position and tells the listener, also when it was checked already.
     */
    public void setCheckedButtonPosition(int position) {
        checkedPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        if (listener != null) {
            listener.onPositionChanged(position);
        }
    }

    @Override
    public void onClick(View v) {
        setCheckedButtonPosition(indexOfChild(v));
    }

    public interface OnToggleListener {
        void onPositionChanged(int position);
    }
}

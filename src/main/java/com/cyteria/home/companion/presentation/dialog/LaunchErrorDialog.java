package com.cyteria.home.companion.presentation.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.cyteria.home.companion.gen2.R;

/**
 * {@link Dialog} which is shown when unable to launch the app
 */
public class LaunchErrorDialog extends Dialog implements View.OnClickListener {

    private View retryButton;
    private View progressBar;
    private RetryListener retryListener;

    public LaunchErrorDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable; it closes only when the caller dismisses it.
        setCancelable(false);

        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_launch_error, null);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        retryButton = content.findViewById(R.id.btnRetry);
        retryButton.setOnClickListener(this);

        progressBar = content.findViewById(R.id.progressBar);

        setContentView(content);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRetry) {
            if (retryListener != null) {
                // Progress is shown before onRetry, so a hideProgress call made during onRetry is
                // not overridden. Without a listener the click does nothing.
                showProgress();
                retryListener.onRetry();
            }
        }
    }

    public void setRetryListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * Hide progress bar and enable the retry button
     */
    public void hideProgress() {
        // The caller must call this after a failed retry, or the retry button stays disabled.
        progressBar.setVisibility(View.GONE);
        retryButton.setEnabled(true);
    }

    /**
     * Show progress bar and disable the retry button
     */
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setEnabled(false);
    }

    /**
     * Interface definition of a callback to be invoked when the retry button is pressed
     */
    public interface RetryListener {
        void onRetry();
    }

}

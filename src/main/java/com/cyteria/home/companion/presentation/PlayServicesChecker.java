package com.cyteria.home.companion.presentation;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cyteria.home.companion.gen2.R;

public class PlayServicesChecker {

    /**
     * Set only by checkAvailability. resolveError reads it, so checkAvailability must run first;
     * until then it holds 0 (SUCCESS), which is not user-resolvable.
     */
    private int availabilityCode;
    private PendingIntent resolutionIntent;

    /**
     * Checks for google play services availability
     *
     * @param ctx context
     * @return {@code true} if google play availability is {@link ConnectionResult#SUCCESS}, else {@code false}
     */
    public boolean checkAvailability(Context ctx) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        availabilityCode = availability.isGooglePlayServicesAvailable(ctx);
        final boolean success = availabilityCode == ConnectionResult.SUCCESS;
        if (!success) {
            // The same request code is used when launching the intent, so the activity sees 9000
            // in onActivityResult. This may be null when no resolution exists. A value from an
            // earlier failure stays after a later success.
            resolutionIntent = availability.getErrorResolutionPendingIntent(ctx, availabilityCode, 9000);
        }
        return success;
    }

    /**
     * Shows a dialog that lets the user resolve the google play services error,
     * or an ok dialog when the error can't be resolved
     *
     * @param activity activity
     * @param heading  heading
     * @param msg      message when the error can be resolved
     * @param okText   message when the error can't be resolved
     * @param resCb    listener for a result
     */
    public void resolveError(final Activity activity, final int heading, final int msg, final int okText, final ResolutionCallback resCb) {
        if (GoogleApiAvailability.getInstance().isUserResolvableError(availabilityCode)) {
            showDialog(activity, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The resolution screen opens only after the user dismisses the prompt. resCb
                    // is not called on this path; the outcome reaches the activity as an activity
                    // result.
                    try {
                        activity.startIntentSenderForResult(resolutionIntent.getIntentSender(),
                                9000, null, 0, 0, 0);
                    } catch (Exception e) {
                        // Also catches a null resolutionIntent, falling back to the ok dialog that
                        // reports completion.
                        showOkDialog(activity, heading, okText, resCb);
                    }
                }
            }, R.string.update, heading, msg);
        } else {
            showOkDialog(activity, heading, okText, resCb);
        }
    }

    private void showOkDialog(final Activity activity, int heading, int msg, final ResolutionCallback callback) {
        showDialog(activity, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }, R.string.ok, heading, msg);
    }

    /**
     * The dialog is not cancelable, so the positive button is the only way to dismiss it and reach
     * the listener.
     */
    private void showDialog(Activity activity, DialogInterface.OnDismissListener listener, int button, int heading, int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(heading));
        builder.setMessage(activity.getString(msg));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(listener);
        builder.show();
    }

    public interface ResolutionCallback {
        void onComplete();
    }

}

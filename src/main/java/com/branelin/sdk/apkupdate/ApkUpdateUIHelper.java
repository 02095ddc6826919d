/*
 * Builds and shows an update dialog whose web view loads the given page, then lets the caller
 * switch it between two states. In the offer state the update button is live and not-now shows
 * only when cancelable. In the downloading state the player cannot leave and the progress bar
 * shows. The cancelable flag given at creation is kept, so refresh can restore the offer after a
 * download, while setCancelable only changes the current dialog. Both the not-now button and a
 * dialog cancel end in the caller's cancel listener.
 */
package com.branelin.sdk.apkupdate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.branelin.sdk.R;

/**
 * The update dialog: the page at message_url, an update button, a not-now button when the update is not
 * mandatory, and a progress bar while downloading.
 */
public class ApkUpdateUIHelper {
    private final Context context;
    private final Dialog dialog;
    private final Button okButton;
    private final Button notNowButton;
    private final ProgressBar progressBar;
    /** Whether the offer lets the player leave: the update is not mandatory. */
    private final boolean cancelable;

    /**
     * Private: callers use show, which builds the dialog and then displays it.
     */
    private ApkUpdateUIHelper(Context context, boolean cancelable, String messageUrl,
                              View.OnClickListener okListener, final View.OnClickListener cancelListener) {
        this.context = context;
        this.cancelable = cancelable;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.branelin_apkupdate_dialog);
        ((WebView) dialog.findViewById(R.id.branelin_apkupdate_web)).loadUrl(messageUrl);
        okButton = dialog.findViewById(R.id.branelin_apkupdate_ok);
        notNowButton = dialog.findViewById(R.id.branelin_apkupdate_notnow);
        progressBar = dialog.findViewById(R.id.branelin_apkupdate_progress);
        okButton.setOnClickListener(okListener);
        // Not now dismisses first and then calls the cancel listener, so the listener sees the
        // dialog already closed; with a null listener it only closes.
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
        // the back key counts as not now
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // The listener is passed notNowButton as its view, so it cannot tell the back key
                // from a tap on not now.
                if (cancelListener != null) {
                    cancelListener.onClick(notNowButton);
                }
            }
        });
        // Applies the given cancelable at once, which hides not now when the update is mandatory.
        setCancelable(cancelable);
    }

    public static ApkUpdateUIHelper show(Context context, boolean cancelable, String messageUrl,
                                         View.OnClickListener okListener, View.OnClickListener cancelListener) {
        ApkUpdateUIHelper helper = new ApkUpdateUIHelper(context, cancelable, messageUrl, okListener, cancelListener);
        helper.dialog.show();
        return helper;
    }

    /** Whether the player may leave the dialog (not-now button and back key). */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
        notNowButton.setVisibility(cancelable ? View.VISIBLE : View.GONE);
    }

    /** A download is about to start: the progress bar at 0, the update button off. */
    public void showProgress(Context context) {
        // Resets the bar to 0 so a new download does not show an old value.
        progressBar.setProgress(0);
        showDownloading();
    }

    /** A download runs: the progress bar on, the update button off, and the player can't leave. */
    public void showDownloading() {
        // Changes only the dialog; the cancelable field is kept for refresh.
        setCancelable(false);
        progressBar.setVisibility(View.VISIBLE);
        okButton.setEnabled(false);
    }

    /** Back to the offer: the update button on, with its own text, no progress bar, and not now unless mandatory. */
    public void refresh() {
        // Restores from the field set at construction, not from the last setCancelable call.
        setCancelable(cancelable);
        progressBar.setVisibility(View.GONE);
        okButton.setEnabled(true);
        okButton.setText(R.string.branelin_apkupdate_update);
    }

    /**
     * percent goes to the bar and text replaces the update button's label; refresh puts the label
     * back.
     */
    public void setProgress(int percent, String text) {
        progressBar.setProgress(percent);
        okButton.setText(text);
    }

    /** The context the dialog was shown in. */
    public Context getContext() {
        return context;
    }
}

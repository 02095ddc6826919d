/*
 * Shows an in-app rating prompt that either sends the user to an app market or collects written
 * feedback, and stores in preferences when it should stop appearing. Host code sets the static
 * enableRating and, optionally, targetMarketPackage, then calls showIfSuitable, which checks the
 * flag and the stored preference before starting the activity. onCreate binds the controls in
 * initView, where button listeners switch between the rate view and the feedback view or call
 * goToMarket, submitFeedback or finishRating. Finishing with dontShowAgain set writes false under
 * showKey, so later showIfSuitable calls return false.
 */
package com.branelin.sdk.rating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.base.device.FingerInfo;
import com.base.util.LogUtil;
import com.base.util.MarketUtil;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.util.io.PreferencesUtil;
import com.base.util.ui.ToastUtil;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.sdk.R;
import com.branelin.sdk.base.BaseMaskActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用评分弹窗
 */
public class RatingActivity extends BaseMaskActivity {
    private static final String TAG = "RatingActivity";
    /**
     * Market package opened by the rate button; when it is blank, goToMarket falls back to the
     * package name that shouldShow cached.
     */
    public static String targetMarketPackage;
    /**
     * Host code must set this to true before calling showIfSuitable; while it is false, shouldShow
     * rejects every call and nothing is launched.
     */
    public static boolean enableRating;
    /**
     * Preference key whose absence counts as true, so the prompt stays eligible until
     * markDismissed stores false.
     */
    private static String showKey = "KEY_SHOULD_SHOW";
    /**
     * Static cache that only shouldShow fills. If the activity is started without going through
     * showIfSuitable, it stays empty and goToMarket can use only targetMarketPackage.
     */
    private static String packageName = "";
    private TextView titleView;
    private TextView contentView;
    private RatingBar ratingBar;
    private EditText feedbackEditText;
    private Button rateButton;
    private Button feedbackButton;
    private Button submitButton;
    private Button backButton;
    private ImageView starImage;

    /**
     * Set to true on the first rating-bar change callback, whatever its fromUser argument, and
     * sent as 1 or 0 with the feedback.
     */
    private boolean ratedByUser = false;

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the given view's window token; showRateView passes the feedback field when leaving
        // the feedback view.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // upload feedback
    private void submitFeedback(String feedback, float rating) {
        // Trimming first makes whitespace-only input count as empty, so it shows the prompt toast
        // instead of being sent. The 200-character limit in the submit listener is checked on the
        // untrimmed text.
        feedback = feedback.trim();
        if (StringUtil.isEmpty(feedback)) {
            // Falls back to an English default when the resource lookup returns a blank string.
            String msg = ResourceUtil.getResourceString(RatingActivity.this, "branelin_play_dialog_rate_tip_input_msg");
            if (StringUtil.isBlank(msg)) {
                msg = "Please input your feedback";
            }
            showToast(msg);
            return;
        }
        try {
            // Everything from the device id lookup to the success toast shares one try. Any
            // exception here shows the failure toast and keeps the page open.
            String puid = FingerInfo.getFinger(this).getUid(this);
            Map<String, String> information = new HashMap<>();
            information.put("puid", puid);
            information.put("feedback", feedback);
            information.put("rating", String.valueOf(rating));
            // The rating is sent as its float string, for example "4.0" for four stars.
            // ratingByUser is 1 only if the bar's change listener has fired.
            information.put("ratingByUser", String.valueOf(ratedByUser ? 1 : 0));
            BranelinSDKEvents.logCustomEvent("SDK_feedbackInfo_upload", information);
            showToast(ResourceUtil.getResourceString(RatingActivity.this, "branelin_play_dialog_rate_tip_sent_suc", "Sent successfully"));
            // Only a successful send marks the prompt dismissed, so it will not be offered again.
            finishRating(true);
        } catch (Exception e) {
            showToast(ResourceUtil.getResourceString(RatingActivity.this, "branelin_play_dialog_rate_tip_sent_failed", "Failed to send"));
            Log.e(TAG, "submitFeedback---" + e.toString());
        }
    }

    /**
     * Writes the dismissal flag before finishing only when dontShowAgain is true. With false, the
     * prompt can be offered again on a later showIfSuitable call.
     */
    private void finishRating(boolean dontShowAgain) {
        if (dontShowAgain) {
            markDismissed(this);
        }
        finish();
    }

    // start rating page
    public static boolean showIfSuitable(Context context) {
        // The call event is logged before any check, so it is recorded even when the context is
        // null or the prompt is suppressed.
        BranelinSDKEvents.logCustomEvent("SDK_openRatingViewCall", null);
        try {
            if (context == null) {
                LogUtil.e("RatingActivity-context-nul");
                return false;
            }
            // launch adds no new-task flag, so only an Activity context is accepted for starting
            // the prompt.
            if (context instanceof Activity) {
                // shouldShow also caches the package name that goToMarket falls back to, so it
                // must run before launch.
                if (shouldShow(context)) {
                    launch(context);
                    return true;
                } else {
                    Log.e(TAG, "RatingActivity---showDialogWhenLoginIfSuitable---Context is not instanceof Activity");
                    return false;
                }
            } else {
                LogUtil.e("RatingActivity-context-not-act");
            }
        } catch (Exception e) {
            // Any exception from the checks or from starting the activity is logged and reported
            // as false.
            LogUtil.d("RatingActivity-showIfSuit-e:" + e.toString());
        }
        return false;
    }

    private static void launch(Context context) {
        Intent intent = new Intent(context, RatingActivity.class);
        context.startActivity(intent);
    }

    // check whether to show
    private static boolean shouldShow(Context context) {
        if (context == null) {
            LogUtil.e("RatingActivity-context-nul");
            return false;
        }
        if (!enableRating) {
            Log.d(TAG, "RatingActivity--enableRating--false");
            return false;
        }
        // Cached as a side effect, as the fallback market target for goToMarket.
        packageName = context.getPackageName();
        // The default of true makes a fresh install eligible; only markDismissed turns it off.
        return PreferencesUtil.getBoolean(context, showKey, true);
    }

    /**
     * 记住此评分页面已经弹出过，用户已经选择评分时不会再弹出
     */
    private void markDismissed(Context context) {
        PreferencesUtil.putBoolean(context, showKey, false);
    }

    // redirect to app market
    private void goToMarket() {
        // The page is finished before the market is opened. The second finishRating call below
        // only decides whether dismissal is persisted.
        finishRating(false);
        // -2 means no package was available: MarketUtil is not called and res == 0 is false, so
        // dismissal is not stored.
        int res = -2;
        // Example: with targetMarketPackage blank and packageName set by shouldShow, the user is
        // sent to this app's own listing, and a result of 0 then stores the dismissal.
        if (!StringUtil.isBlank(targetMarketPackage)) {
            res = MarketUtil.gotoMarket(this, targetMarketPackage, "com.android.vending", false);
        } else if (!StringUtil.isBlank(packageName)) {
            res = MarketUtil.gotoMarket(this, packageName, "com.android.vending", false);
        }
        Log.i(TAG, "goToMarket res:" + res);
        finishRating(res == 0);
    }

    @Override
    public int getLayoutId() {
        return R.layout.branelin_play_dialog_ask_to_rate;
    }

    public void showToast(String message) {
        ToastUtil.center(message, this);
    }


    // switch to feedback view
    public void showFeedbackView() {
        // Drawables are resolved by resource name at runtime; the feedback view and the rate view
        // use different title backgrounds.
        String titleBackgroundName = "ask_rate_feedback_title_background";
        titleView.setBackground(ContextCompat.getDrawable(this, ResourceUtil.getIdByReflection(this, "drawable", titleBackgroundName)));
        // hide original controls
        contentView.setVisibility(View.GONE);
        // show feedback view
        ratingBar.setVisibility(View.VISIBLE);
        // These visibilities are the exact inverse of showRateView, so the two methods toggle the
        // same eight controls between the two modes.
        feedbackEditText.setVisibility(View.VISIBLE);
        feedbackButton.setVisibility(View.GONE);
        rateButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.VISIBLE);
        starImage.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
    }

    // switch to rating view
    public void showRateView() {
        String titleBackgroundName = "ask_rate_title_background";
        titleView.setBackground(ContextCompat.getDrawable(this, ResourceUtil.getIdByReflection(this, "drawable", titleBackgroundName)));
        // show original controls
        contentView.setVisibility(View.VISIBLE);
        // hide feedback view
        ratingBar.setVisibility(View.GONE);
        feedbackEditText.setVisibility(View.GONE);
        feedbackButton.setVisibility(View.VISIBLE);
        rateButton.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.GONE);
        starImage.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        // hide keyboard
        hideKeyboard(feedbackEditText);
    }

    // bind controls
    public void initView() {
        // All lookups and listener bindings share one try. If any lookup or cast fails, the
        // remaining fields stay null and the later listeners are never attached; the error is only
        // logged.
        try {
            titleView = findViewById(ResourceUtil.getIdByReflection(this, "id", "tv_asktobingaccount_title"));
            contentView = findViewById(ResourceUtil.getIdByReflection(this, "id", "tv_asktorate_content"));


            // Ids are looked up by name through reflection rather than by compiled R fields.
            ratingBar = findViewById(ResourceUtil.getIdByReflection(this, "id", "branelin_play_dialog_ask_rate_rating_bar"));
            // The rating bar's progress drawable is cast to LayerDrawable, and only the layer at
            // index 2 is tinted.
            LayerDrawable layerDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
            Drawable drawable = layerDrawable.getDrawable(2);
            int color = 0xFF189958;
            // SRC_ATOP paints the colour only over the layer's non-transparent pixels, which keeps
            // the star shapes.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            feedbackEditText = findViewById(ResourceUtil.getIdByReflection(this, "id", "branelin_play_dialog_ask_rate_et_feedback"));

            feedbackButton = findViewById(ResourceUtil.getIdByReflection(this, "id", "branelin_play_bt_ask_rate_feedback"));
            rateButton = findViewById(ResourceUtil.getIdByReflection(this, "id", "bt_asktorate_torate"));
            submitButton = findViewById(ResourceUtil.getIdByReflection(this, "id", "bt_asktorate_feedback_submit"));
            backButton = findViewById(ResourceUtil.getIdByReflection(this, "id", "bt_asktorate_feedback_back"));
            starImage = findViewById(ResourceUtil.getIdByReflection(this, "id", "branelin_play_dialog_ask_rate_img_star"));

            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    ratedByUser = true;
                }
            });
            // switch to feedback view
            feedbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        BranelinSDKEvents.logCustomEvent("SDK_RatingClickFeedback", null);
                        showFeedbackView();
                    } catch (Exception e) {
                        LogUtil.e("closeRatingActivity--error:" + e.toString());
                    }
                }
            });
            // return from feedback view
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        BranelinSDKEvents.logCustomEvent("SDK_RatingClickBack", null);
                        showRateView();
                    } catch (Exception e) {
                        LogUtil.e("closeRatingActivity--error:" + e.toString());
                    }
                }
            });
            // redirect to app market
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        BranelinSDKEvents.logCustomEvent("SDK_RatingClickRate", null);
                        goToMarket();
                    } catch (Exception e) {
                        LogUtil.e("closeRatingActivity--error:" + e.toString());
                    }
                }
            });
            // submit feedback
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        BranelinSDKEvents.logCustomEvent("SDK_RatingClickSubmit", null);
                        String feedback = feedbackEditText.getText().toString();
                        // Length is counted in chars before trimming, so 201 characters that
                        // include trailing spaces are rejected even though the trimmed text would
                        // fit.
                        if (feedback.length() > 200) {
                            showToast(ResourceUtil.getResourceString(RatingActivity.this, "branelin_play_dialog_rate_tip_more_than", "More than 200 words"));
                            return;
                        }
                        float rating = ratingBar.getRating();
                        submitFeedback(feedback, rating);
                    } catch (Exception e) {
                        LogUtil.e("cls-e:" + e.toString());
                    }
                }
            });
            // cancel, no feedback
            Button cancel = findViewById(ResourceUtil.getIdByReflection(this, "id", "bt_asktorate_feedback_cancel"));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        BranelinSDKEvents.logCustomEvent("SDK_RatingClickCancel", null);
                        // Cancel closes the page without storing dismissal, so the prompt stays
                        // eligible for the next showIfSuitable call.
                        finishRating(false);
                    } catch (Exception e) {
                        LogUtil.e("closeRatingActivity--error:" + e.toString());
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e("RatingActivity--initView--error:" + e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound after super.onCreate because findViewById only finds views once a layout
        // has been set.
        initView();
        // The shown event is logged even if initView failed and caught its own error.
        BranelinSDKEvents.logCustomEvent("SDK_RatingViewShown", null);
    }
}

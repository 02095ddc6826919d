/*
 * Tests the rating dialog activity. showIfSuitable opens it from a game activity only while rating
 * is enabled and has not been completed. The feedback form checks its text before logging an
 * SDK_feedbackInfo_upload event. The rate button opens the market for targetMarketPackage or, when
 * that is null, for the app's own package. setUp resets both static switches so each test starts
 * eligible, and results are read from started intents, toasts and JMData's event list.
 */
package com.branelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.base.log.JMData;
import com.branelin.TestSupport;
import com.branelin.sdk.R;
import com.branelin.sdk.rating.RatingActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    private Activity game;

    @Before
    public void setUp() {
        // enableRating and targetMarketPackage are static and outlive a test, so both are reset
        // before each test.
        RatingActivity.enableRating = true;
        RatingActivity.targetMarketPackage = null;
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private RatingActivity open() {
        // Built directly rather than through showIfSuitable, so a test gets a live dialog whatever
        // the eligibility is.
        return Robolectric.buildActivity(RatingActivity.class).setup().get();
    }

    private void submit(RatingActivity dialog, String text) {
        // The feedback button is pressed before the text is set and submit is clicked, in the
        // order a user would take.
        dialog.findViewById(R.id.branelin_play_bt_ask_rate_feedback).performClick();
        ((EditText) dialog.findViewById(R.id.branelin_play_dialog_ask_rate_et_feedback)).setText(text);
        dialog.findViewById(R.id.bt_asktorate_feedback_submit).performClick();
    }

    private long feedbackEvents() {
        TestSupport.waitFor(() -> true);
        // Counts every SDK_feedbackInfo_upload event in JMData so far, including any from earlier
        // tests. That is why callers compare against a count taken beforehand.
        return JMData.getEvents().stream().filter(e -> e.getKey().equals("SDK_feedbackInfo_upload")).count();
    }

    private Intent marketIntentAfterRate(RatingActivity dialog) {
        dialog.findViewById(R.id.bt_asktorate_torate).performClick();
        // Pressing rate must close the dialog. The market intent is then read from the
        // application's started activities, not the dialog's.
        assertTrue(dialog.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void openRatingViewOpensTheDialog() {
        assertTrue(RatingActivity.showIfSuitable(game));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(RatingActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void feedbackWithTextIsSentAndClosesForGood() {
        // Counted before opening so the test can require exactly one new event.
        long before = feedbackEvents();
        RatingActivity dialog = open();
        submit(dialog, " too hard ");
        TestSupport.waitFor(() -> feedbackEvents() == before + 1);
        // reduce keeps the last matching event, the one this submit logged. Its feedback holds the
        // text trimmed of the spaces typed on both sides.
        Map<?, ?> sent = JMData.getEvents().stream().filter(e -> e.getKey().equals("SDK_feedbackInfo_upload"))
                .reduce((a, b) -> b).get().getValue();
        assertEquals("too hard", sent.get("feedback"));
        assertEquals("Sent successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isFinishing());
        // Once feedback has been sent, the dialog is no longer offered.
        assertFalse(RatingActivity.showIfSuitable(game));
    }

    @Test
    public void emptyOrTooLongFeedbackIsRefusedAndKeepsTheDialog() {
        long before = feedbackEvents();
        RatingActivity dialog = open();
        // Text of only spaces is refused as empty. Neither this nor the over-long text logs an
        // event or closes the dialog.
        submit(dialog, "   ");
        assertEquals("Please input your feedback", ShadowToast.getTextOfLatestToast());
        // new String(new char[201]) is 201 NUL characters, and each is replaced by a, giving a
        // 201-letter string, one over the 200 limit.
        submit(dialog, new String(new char[201]).replace('\0', 'a'));
        assertEquals("More than 200 words", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
        assertEquals(before, feedbackEvents());
    }

    @Test
    public void rateOpensTheMarketForTheTargetOrTheAppPackage() {
        RatingActivity.targetMarketPackage = "com.example.target";
        Intent market = marketIntentAfterRate(open());
        assertEquals("market://details?id=com.example.target", market.getDataString());
        // The market intent is pinned to the com.android.vending package, and rating once ends
        // eligibility.
        assertEquals("com.android.vending", market.getPackage());
        assertFalse(RatingActivity.showIfSuitable(game));

        RatingActivity.targetMarketPackage = null;
        market = marketIntentAfterRate(open());
        assertEquals("market://details?id=" + TestSupport.app().getPackageName(), market.getDataString());
    }

    @Test
    public void disabledDoneOrNonActivityContextReturnsFalse() {
        // An application context is not an Activity, so showIfSuitable returns false for it.
        assertFalse(RatingActivity.showIfSuitable(TestSupport.app()));
        RatingActivity.enableRating = false;
        assertFalse(RatingActivity.showIfSuitable(game));
        RatingActivity.enableRating = true;
        // Rating once, even with no assertion on the market launch, makes later calls return
        // false.
        open().findViewById(R.id.bt_asktorate_torate).performClick();
        assertFalse(RatingActivity.showIfSuitable(game));
    }

    @Test
    public void cancelOrAFailedMarketLaunchKeepsTheDialogEligible() {
        RatingActivity dialog = open();
        dialog.findViewById(R.id.bt_asktorate_feedback_cancel).performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(RatingActivity.showIfSuitable(game));

        // With checkActivities(true), starting an intent that no activity resolves throws, as on a
        // device with no market. The dialog still closes but stays eligible.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        marketIntentAfterRate(open());
        assertTrue(RatingActivity.showIfSuitable(game));
    }
}

/*
 * Checks that BranelinSDKEvents hands events to JMData. A custom event arrives with its name and
 * params. logPlayerInfo logs each call but keeps only the last two player records in preferences,
 * and blank input logs nothing. Counts are taken before each action because JMData's event list is
 * shared across tests.
 */
package com.branelin.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.base.log.JMData;
import com.base.util.io.PreferencesUtil;
import com.branelin.TestSupport;
import com.branelin.core.BranelinSDKEvents;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private Map.Entry<String, Map<?, ?>> lastEvent() {
        // The newest event is the last entry of JMData's list.
        return JMData.getEvents().get(JMData.getEvents().size() - 1);
    }

    @Test
    public void customEventReachesAnalytics() {
        int before = JMData.getEvents().size();
        BranelinSDKEvents.logCustomEvent("level_up", Collections.singletonMap("level", "3"));
        // Logging happens off the calling step, so the test waits until the list grows past its
        // earlier size.
        TestSupport.waitFor(() -> JMData.getEvents().size() > before);
        assertEquals("level_up", lastEvent().getKey());
        assertEquals("3", lastEvent().getValue().get("level"));
    }

    @Test
    public void playerInfoKeepsTheLastTwoAndBlankInputLogsNothing() throws Exception {
        BranelinSDKEvents.setContextHolder(TestSupport.app());
        int before = JMData.getEvents().size();
        for (int i = 1; i <= 3; i++) {
            // Three calls, with ids id1 to id3 and levels 1 to 3, must each log one event.
            BranelinSDKEvents.logPlayerInfo("name" + i, "id" + i, i, "server", "s1");
        }
        TestSupport.waitFor(() -> JMData.getEvents().size() == before + 3);
        int logged = JMData.getEvents().size();
        // After three calls two records are kept, oldest dropped: index 0 is id2 and index 1 is
        // id3.
        JSONArray kept = new JSONArray(PreferencesUtil.getString(TestSupport.app(), "player_info_key"));
        assertEquals(2, kept.length());
        assertEquals("id2", new JSONObject(kept.getString(0)).getString("characterID"));
        assertEquals("id3", new JSONObject(kept.getString(1)).getString("characterID"));

        BranelinSDKEvents.logPlayerInfo(" ", "", 5, null, "");
        // An always-true condition runs the looper once, giving any work queued by the blank call
        // a chance to run before the count is checked.
        TestSupport.waitFor(() -> true);
        assertEquals(logged, JMData.getEvents().size());
        // The kept records are untouched by the blank call, so id3 is still stored.
        assertTrue(PreferencesUtil.getString(TestSupport.app(), "player_info_key").contains("id3"));
    }
}

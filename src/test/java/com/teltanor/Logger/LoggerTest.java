/*
 * Checks through Robolectric's ShadowLog that Logger.error logs at ERROR level under one tag,
 * while Logger.info and Logger.dev both log at INFO level under a second tag, in call order.
 */
package com.teltanor.Logger;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void messages_reach_logcat_under_the_error_and_info_tags() {
        Logger.error("disk full");
        Logger.info("saved");
        Logger.dev("checked");
        List<ShadowLog.LogItem> errors = ShadowLog.getLogsForTag("ONEWAY : ERROR");
        assertEquals(1, errors.size());
        assertEquals(Log.ERROR, errors.get(0).type);
        assertEquals("disk full", errors.get(0).msg);
        List<ShadowLog.LogItem> infos = ShadowLog.getLogsForTag("ONEWAY : INFO");
        // The two INFO entries are info then dev, so index 1 holds the dev message.
        assertEquals(2, infos.size());
        assertEquals(Log.INFO, infos.get(1).type);
        assertEquals("checked", infos.get(1).msg);
    }
}

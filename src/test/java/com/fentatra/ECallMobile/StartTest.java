/*
 * Launches the app cold against the test server and records every activity as it opens. It checks
 * that the first activity is the splash screen, that home follows with the TCP service running,
 * and that home reports connected and logged off. It then scans Robolectric's captured log under
 * the INI and SystemKey tags for the system key in either form.
 */
package com.fentatra.ECallMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fentatra.ECallMobile.services.TCPConnectionService;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.IniFile;
import com.fentatra.ECallMobile.utils.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** From the launcher to home, connected and authenticated, logged off. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void startOpensHomeConnectedAndLoggedOff() throws Exception {
        // A fresh host is pointed at the test server's host, port and key before launch, so the
        // app starts with these settings.
        host = AppHost.withServer("127.0.0.1", server.getPort(), KEY);
        java.util.List<Activity> opened = new java.util.ArrayList<>();
        // Collects activities in the order they open, so opened.get(0) is the very first.
        host.onOpen = opened::add;
        host.launch();
        assertTrue(opened.get(0) instanceof SplashActivity);
        assertTrue(host.waitFor(() -> host.top() instanceof HomeAlarmsActivity, 5000));
        assertNotNull(host.service(TCPConnectionService.class));
        Activity home = host.top();
        // Connecting may take up to 10 s, and the logged-off text is checked only after that.
        assertTrue(host.waitFor(() -> AppHost.screenText(home).contains(home.getString(R.string.home_state_connected)), 10000));
        assertTrue(AppHost.screenText(home).contains(home.getString(R.string.home_not_logged_on)));
        assertEquals("127.0.0.1", Pref.getStringValue(home, Config.PREF_SERVER_HOST, ""));
        // While nobody is logged on, the stored current user is "-1".
        assertEquals("-1", Pref.getStringValue(home, Config.PREF_CURRENT_USER_ID, ""));
        // The import leaves the system key out of the log, as the file has it and decoded.
        String onFile = new IniFile().decrypt(KEY);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("INI") || item.tag.equals("SystemKey")) {
                assertFalse(item.msg, item.msg.contains(KEY) || item.msg.contains(onFile));
            }
        }
    }
}

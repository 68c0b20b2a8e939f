package com.zalleza.webview;

import static org.junit.Assert.*;

import android.app.Application;
import com.zalleza.webview.stubs.UsageReportServer;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 使用统计：发到（本机的替身）上报服务器，设备 ID 不变，关掉后不发。 */
@RunWith(RobolectricTestRunner.class)
public class AppReportTest {

    @Test public void reportsReachTheServerUntilSwitchedOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsageReportServer server = new UsageReportServer(URI.create(AppReport.BASE).getPort());
        try {
            AppReport.report(app, "shot");
            Map<String, String> first = server.reports.poll(10, TimeUnit.SECONDS);
            assertEquals("YOUR_APP_KEY", first.get("app"));
            assertEquals("截图录屏工具", first.get("name"));
            assertEquals("apk", first.get("platform"));
            assertEquals("1.7.1", first.get("version"));
            assertEquals("shot", first.get("action"));
            assertTrue(first.get("device").matches("[0-9a-f]{24}"));

            AppReport.report(app, "panel");
            assertEquals(first.get("device"), server.reports.poll(10, TimeUnit.SECONDS).get("device"));

            AppReport.setEnabled(app, false);
            AppReport.report(app, "shot");
            assertNull(server.reports.poll(1, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }
}

/*
 * Records anonymous usage events by posting a form-encoded body to a reporting endpoint on a
 * background thread. The on/off switch and a per-install id both live in the "knip" shared
 * preferences. report checks the switch, then builds the body from the fixed app fields, the
 * action and the id. Preference and network errors are swallowed, so callers never see a failure.
 */
package com.zalleza.webview;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class AppReport {
    /**
     * The base can be overridden with the usage.report.base system property; report appends
     * "/app/usage/" to it.
     */
    public static final String BASE = System.getProperty("usage.report.base", "https://www.usage-report.example");
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String APP_NAME = "截图录屏工具";
    public static final String VERSION = "1.7.1";

    /**
     * Reporting defaults to on when the key was never written, and also when reading preferences
     * throws.
     */
    public static boolean enabled(Context c) {
        try { return c.getSharedPreferences("knip", Context.MODE_PRIVATE).getBoolean("report_on", true); }
        catch (Exception e) { return true; }
    }

    /** 采集开关（默认开） */
    public static void setEnabled(Context c, boolean on) {
        // apply() writes asynchronously; a failure here leaves the previous setting in place.
        try { c.getSharedPreferences("knip", Context.MODE_PRIVATE).edit().putBoolean("report_on", on).apply(); } catch (Exception ignored) {}
    }

    /**
     * Synchronized so two first callers cannot each generate and store a different id.
     */
    public static synchronized String deviceId(Context c) { // 匿名设备ID（首次随机生成并保存）
        try {
            SharedPreferences sp = c.getSharedPreferences("knip", Context.MODE_PRIVATE);
            String id = sp.getString("device_id", "");
            // A random UUID without dashes has 32 hex characters, and the first 24 are kept and
            // stored.
            if (id == null || id.length() == 0) { id = UUID.randomUUID().toString().replace("-", "").substring(0, 24); sp.edit().putString("device_id", id).apply(); }
            return id;
        } catch (Exception e) { return ""; }
    }

    /** 在后台线程上报一次使用记录（action 如 panel）；开关关闭时不上报 */
    public static void report(final Context ctx, final String action) {
        if (ctx == null || action == null) return;
        if (!enabled(ctx)) return;
        // The application context is used so the background thread does not hold on to an
        // Activity.
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null;
            try {
                // Every value goes through enc, so an action such as "a b" is sent as "a+b"; the
                // device id is read on this thread.
                String body = "app=" + enc(APP_KEY) + "&name=" + enc(APP_NAME) + "&platform=apk"
                        + "&version=" + enc(VERSION) + "&action=" + enc(action) + "&device=" + enc(deviceId(app));
                c = (HttpURLConnection) new URL(BASE + "/app/usage/").openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(5000);
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = c.getOutputStream(); os.write(body.getBytes("UTF-8")); os.flush(); os.close();
                // The request is only completed once the response code is fetched; the response
                // body is never read.
                c.getResponseCode(); // 触发请求
            } catch (Exception ignored) {
            } finally {
                try { if (c != null) c.disconnect(); } catch (Exception ignored2) {}
            }
        }}).start();
    }

    /**
     * A null value is encoded as an empty string, and an encoding error yields an empty string
     * too.
     */
    private static String enc(String s) { try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; } }
}

/*
 * Works as a short-lived launcher that turns the mode extra from its starting intent into a
 * command for a service, then closes itself. In bubble mode it checks the overlay permission,
 * toggles the floating bubble service and saves the new on/off state in preferences. In auto or
 * record mode with a live projection, it forwards the request straight to the capture service.
 * Otherwise it asks the system for screen-capture consent, and onActivityResult hands the granted
 * result to the capture service to arm it or start recording.
 */
package com.zalleza.webview;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

public class CaptureActivity extends Activity {
    private static final int REQ = 1001;
    /**
     * Stays "auto" when the intent has no mode extra; onActivityResult reads this field again, so
     * it must be set before the consent dialog returns.
     */
    private String mode = "auto";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 先收起通知栏等系统弹出层
        try { BubbleService.closeSystemDialogs(this); } catch (Exception ignore) {}

        Intent in = getIntent();
        if (in != null && in.getStringExtra(CaptureService.EXTRA_MODE) != null) mode = in.getStringExtra(CaptureService.EXTRA_MODE);

        // 「悬浮球」模式不走系统截屏授权，直接开/关球
        if ("bubble".equals(mode)) {
            try {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "请允许「显示在其他应用上层」，再点一次通知里的「悬浮球」", Toast.LENGTH_LONG).show();
                    try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))); } catch (Exception ignore) {}
                    // Returning here means the bubble is not toggled without overlay permission,
                    // so the user has to tap again after granting it.
                    finish(); return;
                }
                boolean on = BubbleService.isRunning();
                Intent s = new Intent(this, BubbleService.class);
                s.setAction(on ? BubbleService.ACTION_HIDE : BubbleService.ACTION_SHOW);
                startService(s);
                // Saves the inverse of the state read above: if the bubble was running, HIDE is
                // sent and false is stored.
                getSharedPreferences("knip", MODE_PRIVATE).edit().putBoolean("bubble_on", !on).apply();
                Toast.makeText(this, on ? "悬浮球已关闭" : "悬浮球已开启：点一下截图，长按录屏", Toast.LENGTH_SHORT).show();
            } catch (Exception ignore) {}
            finish(); return;
        }

        // 授权已开启、且是自动截图按钮 → 直接截图
        if ("auto".equals(mode) && CaptureService.PROJECTION_LIVE) {
            Intent s = new Intent(this, CaptureService.class);
            s.setAction(CaptureService.ACTION_SHOT);
            // On API 26 and above the service is started as a foreground service; older versions
            // use plain startService.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(s); else startService(s);
            finish(); return;
        }

        // 授权已开启、且是录屏按钮 → 直接开始录制，不弹对话框
        if ("record".equals(mode) && CaptureService.PROJECTION_LIVE) {
            Intent s = new Intent(this, CaptureService.class);
            s.setAction(CaptureService.ACTION_REC_ON);
            s.putExtra(CaptureService.EXTRA_MODE, "record");
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(s); else startService(s);
            finish(); return;
        }

        // 否则弹系统授权对话框
        try {
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // On API 34 and above, the config limits consent to the whole default display instead
            // of a single app.
            Intent cap = Build.VERSION.SDK_INT >= 34
                    ? mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                    : mpm.createScreenCaptureIntent();
            Toast.makeText(this, "系统弹窗点「立即开始」即可（截取整个屏幕）", Toast.LENGTH_SHORT).show();
            startActivityForResult(cap, REQ);
        } catch (Exception e) {
            Toast.makeText(this, "无法请求截屏权限：" + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req == REQ) {
            if (res == RESULT_OK && data != null) {
                Intent s = new Intent(this, CaptureService.class);
                boolean rec = "record".equals(mode);
                s.setAction(rec ? CaptureService.ACTION_REC_ON : CaptureService.ACTION_ARM);
                // Record mode sends ACTION_REC_ON with "record"; every other mode sends
                // ACTION_ARM, with "arm" kept as is and anything else, including "auto", sent as
                // "shot".
                s.putExtra(CaptureService.EXTRA_MODE, rec ? "record" : (("arm".equals(mode)) ? "arm" : "shot"));
                // The result code and data intent are forwarded only on RESULT_OK with non-null
                // data, since the service needs both to obtain the projection.
                s.putExtra(CaptureService.EXTRA_CODE, res);
                s.putExtra(CaptureService.EXTRA_DATA, data);
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(s); else startService(s);
            } else {
                Toast.makeText(this, "已取消授权", Toast.LENGTH_SHORT).show();
            }
        }
        // 结束后把任务从最近任务里移除
        try { finishAndRemoveTask(); } catch (Exception e) { finish(); }
    }
}

package com.zalleza.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import java.io.InputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 屏幕授权、截图、授权被系统收回。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {

    final Application app = RuntimeEnvironment.getApplication();

    @After public void reset() { CaptureService.PROJECTION_LIVE = false; CaptureService.RECORDING = false; }

    /** CaptureActivity 走一遍系统授权，把它发出的服务请求交给 CaptureService。 */
    static CaptureService consent(Application app, String mode, int result) {
        Intent in = new Intent(app, CaptureActivity.class);
        if (mode != null) in.putExtra("mode", mode);
        ShadowActivity sa = shadowOf(Robolectric.buildActivity(CaptureActivity.class, in).setup().get());
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, result, result == Activity.RESULT_OK ? new Intent() : null);
        Intent svc = shadowOf(app).getNextStartedService();
        if (svc == null) return null;
        CaptureService s = Robolectric.buildService(CaptureService.class, svc).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    static void drawFrame(CaptureService s, int color) {
        Surface surface = ReflectionHelpers.<VirtualDisplay>getField(s, "vdisplay").getSurface();
        Canvas c = surface.lockHardwareCanvas(); c.drawColor(color); surface.unlockCanvasAndPost(c);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Notification posted(Application app, int id) {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String title(Application app, int id) { return posted(app, id).extras.getString(Notification.EXTRA_TITLE); }

    /** 第一条写进 base 的 MediaStore 记录读回的字节 */
    static byte[] firstInserted(Application app, Uri base) throws Exception {
        ShadowContentResolver r = shadowOf(app.getContentResolver());
        assertEquals(base, r.getInsertStatements().get(0).getUri());
        try (InputStream in = app.getContentResolver().openInputStream(Uri.withAppendedPath(base, "1"))) { return in.readAllBytes(); }
    }

    @Test public void armThenShotSavesTheDrawnFrame() throws Exception {
        CaptureService s = consent(app, "arm", Activity.RESULT_OK);
        assertTrue(CaptureService.PROJECTION_LIVE);
        assertEquals("屏幕授权好了：以后点悬浮球就能直接截图", ShadowToast.getTextOfLatestToast());
        assertEquals("knip：屏幕权限已连接", title(app, 8801));

        drawFrame(s, Color.RED);
        Robolectric.buildActivity(CaptureActivity.class, new Intent(app, CaptureActivity.class)).setup();
        Intent shot = shadowOf(app).getNextStartedService();
        assertEquals(CaptureService.ACTION_SHOT, shot.getAction());
        s.onStartCommand(shot, 0, 2);
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("截图已保存到相册：knip截图_\\d{8}_\\d{6}\\.png"));
        byte[] bytes = firstInserted(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(Color.RED, png.getPixel(png.getWidth() / 2, png.getHeight() / 2));
    }

    @Test public void shotWithoutNewFrameSaysSo() {
        CaptureService s = consent(app, "arm", Activity.RESULT_OK);
        s.onStartCommand(new Intent(CaptureService.ACTION_SHOT), 0, 2);
        ShadowLooper.idleMainLooper(3500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没拿到画面"));
    }

    @Test public void systemStopRevokesTheAuthorization() {
        CaptureService s = consent(app, "arm", Activity.RESULT_OK);
        ReflectionHelpers.<MediaProjection>getField(s, "projection").stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CaptureService.PROJECTION_LIVE);
        assertEquals("knip：屏幕权限已断开", title(app, 8801));
        s.onStartCommand(new Intent(CaptureService.ACTION_SHOT), 0, 2);
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("请先点「屏幕授权」", ShadowToast.getTextOfLatestToast());
    }

    @Test public void cancelledConsentStartsNothing() {
        assertNull(consent(app, "arm", Activity.RESULT_CANCELED));
        assertEquals("已取消授权", ShadowToast.getTextOfLatestToast());
        assertFalse(CaptureService.PROJECTION_LIVE);
    }
}

package com.zalleza.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** 悬浮球：通知里的「悬浮球」开关、面板和它的去向、截图前暂时藏球。 */
@RunWith(RobolectricTestRunner.class)
public class BubbleTest {

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<BubbleService> bubble;

    @After public void reset() {
        if (bubble != null) bubble.destroy();
        CaptureService.PROJECTION_LIVE = false; CaptureService.RECORDING = false;
    }

    List<View> overlays() {
        List<View> out = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) out.add(v);
        return out;
    }

    /** 点状态通知里的「悬浮球」，把它打开的 CaptureActivity 建出来 */
    void tapBubbleAction() throws Exception {
        CaptureService.postReadyNotification(app);
        Notification n = CaptureTest.posted(app, 8801);
        assertEquals("悬浮球", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    void startBubble(boolean canDrawOverlays) {
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        bubble = Robolectric.buildService(BubbleService.class, new Intent(BubbleService.ACTION_SHOW)).create().startCommand(0, 1);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test public void notificationActionTogglesTheBubble() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        tapBubbleAction();
        assertEquals("请允许「显示在其他应用上层」，再点一次通知里的「悬浮球」", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        tapBubbleAction();
        Intent show = shadowOf(app).getNextStartedService();
        assertEquals(BubbleService.ACTION_SHOW, show.getAction());
        bubble = Robolectric.buildService(BubbleService.class, show).create().startCommand(0, 1);
        assertEquals(1, overlays().size());
        assertTrue(app.getSharedPreferences("knip", Context.MODE_PRIVATE).getBoolean("bubble_on", false));

        tapBubbleAction();
        Intent hide = shadowOf(app).getNextStartedService();
        assertEquals(BubbleService.ACTION_HIDE, hide.getAction());
        bubble.get().onStartCommand(hide, 0, 2);
        assertTrue(overlays().isEmpty());
        assertFalse(BubbleService.isRunning());
        assertTrue(shadowOf(bubble.get()).isStoppedBySelf());
        assertEquals("悬浮球已关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test public void withoutOverlayPermissionTheServiceOpensTheApp() {
        startBubble(false);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(bubble.get()).isStoppedBySelf());
        assertTrue(overlays().isEmpty());
    }

    @Test public void panelOpensClosesAndRoutes() {
        startBubble(true);
        View ball = overlays().get(0);
        // 单击展开，9 秒后自己收起
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10); touch(ball, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(2, overlays().size());
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(1, overlays().size());
        // 拖动只移动球
        int x = ((WindowManager.LayoutParams) ball.getLayoutParams()).x;
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10); touch(ball, MotionEvent.ACTION_MOVE, 110, 10); touch(ball, MotionEvent.ACTION_UP, 110, 10);
        assertEquals(x + 100, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
        assertEquals(1, overlays().size());

        // 未授权：交给 CaptureActivity；已授权：直接发给 CaptureService；录屏中：结束录屏
        assertRoute(ball, 1, null, "shot");
        assertRoute(ball, 0, null, "record");
        CaptureService.PROJECTION_LIVE = true;
        assertRoute(ball, 1, CaptureService.ACTION_SHOT, null);
        assertRoute(ball, 0, CaptureService.ACTION_REC_ON, null);
        CaptureService.RECORDING = true;
        LinearLayout panel = longPressPanel(ball);
        assertEquals("⏹ 结束录屏", ((Button) panel.getChildAt(0)).getText().toString());
        panel.getChildAt(0).performClick();
        assertEquals(CaptureService.ACTION_REC_OFF, shadowOf(app).getNextStartedService().getAction());
    }

    LinearLayout longPressPanel(View ball) {
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
        touch(ball, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(2, overlays().size());
        return (LinearLayout) overlays().get(1);
    }

    void assertRoute(View ball, int button, String serviceAction, String activityMode) {
        longPressPanel(ball).getChildAt(button).performClick();
        assertEquals(1, overlays().size());
        if (serviceAction != null) assertEquals(serviceAction, shadowOf(app).getNextStartedService().getAction());
        else assertEquals(activityMode, shadowOf(app).getNextStartedActivity().getStringExtra("mode"));
    }

    @Test public void hideForCaptureRestoresTheBubbleWhereItWas() {
        startBubble(true);
        View ball = overlays().get(0);
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10); touch(ball, MotionEvent.ACTION_MOVE, 60, 90); touch(ball, MotionEvent.ACTION_UP, 60, 90);
        WindowManager.LayoutParams before = (WindowManager.LayoutParams) ball.getLayoutParams();
        int x = before.x, y = before.y;

        BubbleService.hideForCapture(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().isEmpty());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, overlays().size());
        WindowManager.LayoutParams after = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
        assertEquals(x, after.x); assertEquals(y, after.y);
    }
}

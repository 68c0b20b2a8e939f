/*
 * Shows a draggable floating button as a system overlay and, beside it, a panel whose buttons
 * start or stop recording, take a screenshot or close the panel, handing the work to
 * CaptureService or CaptureActivity. The static INSTANCE is set only once the button is added, so
 * the static entry points reach the live service and post their work to the main looper, where
 * window views must be touched. Start intents choose between hiding everything, opening the panel
 * and showing the button; without overlay permission the service opens MainActivity and stops. For
 * captures the button is removed and later rebuilt at its remembered position, and one main-thread
 * handler drives both the panel's auto-hide and the bottom hint bar.
 */
package com.zalleza.webview;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 悬浮球 + 旁边展开面板。
 *  - 收起：一个小球（截图快捷按钮）
 *  - 单击小球：展开面板（开始/停止录屏 | 截屏 | 关闭）
 *  - 长按小球：也展开面板
 *  - 点「开始录屏」：未授权时打开 CaptureActivity；已授权则通过 CaptureService 直接录
 */
public class BubbleService extends Service {

    public static final String ACTION_SHOW = "com.zalleza.webview.BUBBLE_SHOW";
    public static final String ACTION_HIDE = "com.zalleza.webview.BUBBLE_HIDE";
    public static final String ACTION_PANEL = "com.zalleza.webview.BUBBLE_PANEL";
    /**
     * Set by showBubble after addView succeeds and cleared by removeBubble; removeViewsTemporarily
     * leaves it set while bubble is null.
     */
    private static BubbleService INSTANCE;

    private WindowManager wm;
    private TextView bubble;
    private LinearLayout panel;
    /**
     * lp belongs to the bubble and is also read by the drag code and by the panel placement.
     */
    private WindowManager.LayoutParams lp, panelLp;
    private TextView hintView; private WindowManager.LayoutParams hintLp;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Closes the panel 9 seconds after it opens unless hidePanel cancels it first.
     */
    private final Runnable autoHide = new Runnable(){ public void run(){ hidePanel(); } };

    // 拖动状态
    private int sx, sy; private float tx, ty; private boolean moved;
    /**
     * Integer.MIN_VALUE marks that no position has been saved yet.
     */
    private int savedX = Integer.MIN_VALUE, savedY = Integer.MIN_VALUE;
    @Override public IBinder onBind(Intent i){ return null; }

    /** 截/录屏等操作前，临时把悬浮球从屏幕移除（非 UI 线程可调用），避免被截进画面 */
    public static void hideForCapture(final int ms) {
        // Removal and restore are both queued on the main looper. The restore delay is at least
        // 300ms, so ms=100 waits 300 and ms=800 waits 800.
        final BubbleService s = INSTANCE; if (s == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable(){ public void run(){ s.removeViewsTemporarily(); } });
        // 延迟（至少 300ms）后自动恢复悬浮球
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){ public void run(){
            // INSTANCE is read when the restore fires, so nothing is restored if the service has
            // been removed in the meantime.
            if (INSTANCE != null) INSTANCE.restoreBubbleView();
        } }, Math.max(300, ms));
    }
    /** 主线程执行：记住位置并移除球/面板（不等于 stopSelf） */
    private void removeViewsTemporarily() {
        // The position is saved first because showBubble builds new layout params at the default
        // position.
        if (lp != null) { savedX = lp.x; savedY = lp.y; }
        hidePanel();
        if (bubble != null && wm != null) { try { wm.removeView(bubble); } catch (Exception ignored) {} }
        bubble = null;
    }
    /** 主线程：无球则重建并恢复坐标 */
    private void restoreBubbleView() {
        // If the bubble was never removed, it only needs to be made visible again.
        if (bubble != null) { setBubbleVisible(true); return; }
        showBubble();
        try {
            // A rebuilt bubble first appears at the default position and is then moved back to the
            // saved coordinates.
            if (bubble != null && lp != null && savedX != Integer.MIN_VALUE) {
                lp.x = savedX; lp.y = savedY;
                wm.updateViewLayout(bubble, lp);
            }
        } catch (Exception ignored) {}
    }

    /** 底部提示条，到时自动隐藏（非 UI 线程可调用） */
    public static void showHint(final String msg, final int showMs) {
        final BubbleService s = INSTANCE; if (s == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable(){ public void run(){ s.showHintNow(msg, showMs); } });
    }
    private void showHintNow(String msg, int showMs) {
        try {
            // wm is still null if the bubble was never shown.
            if (wm == null) wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm == null || !Settings.canDrawOverlays(this)) return;
            // The hint view is added once and then reused by toggling its visibility.
            if (hintView == null) {
                hintView = new TextView(this);
                hintView.setTextSize(14); hintView.setTextColor(Color.WHITE); hintView.setGravity(Gravity.CENTER);
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(dp(20)); bg.setColor(Color.parseColor("#E6000000"));
                hintView.setBackground(bg);
                hintView.setPadding(dp(16), dp(9), dp(16), dp(9));
                int t = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
                // Not touchable, so taps pass through the hint to whatever lies beneath it.
                hintLp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, t,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
                // Bottom gravity makes y the distance up from the bottom edge, here 64dp.
                hintLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; hintLp.y = dp(64);
                wm.addView(hintView, hintLp);
            } else hintView.setVisibility(View.VISIBLE);
            hintView.setText(msg);
            // Each new message cancels the pending hide and gets its own full duration, which is
            // at least 400ms.
            handler.removeCallbacks(hideHintTask);
            handler.postDelayed(hideHintTask, Math.max(400, showMs));
        } catch (Exception ignored) {}
    }
    private final Runnable hideHintTask = new Runnable(){ public void run(){ hideHintNow(); } };
    private void hideHintNow(){ try { if (hintView != null) hintView.setVisibility(View.GONE); } catch (Exception ignored) {} }

    /** 主线程：录屏中变悬浮球图标为停止键 / 结束后恢复（非 UI 线程可调用） */
    public static void setRecordingUi(final boolean rec) {
        // Does nothing while the bubble is removed.
        final BubbleService s = INSTANCE; if (s == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable(){ public void run(){
            try {
                if (s.bubble == null) return;
                s.bubble.setText(rec ? "⏹" : "📷");
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.OVAL);
                bg.setColor(Color.parseColor(rec ? "#E6DC2626" : "#E62563EB"));
                bg.setStroke(3, Color.parseColor("#66FFFFFF"));
                s.bubble.setBackground(bg);
            } catch (Exception ignored) {}
        } });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service.
        String act = intent == null ? null : intent.getAction();
        if (ACTION_HIDE.equals(act)) { hidePanel(); removeBubble(); stopSelf(); return START_NOT_STICKY; }
        // Permission is checked after the hide action, so hiding works even without overlay
        // permission.
        if (!Settings.canDrawOverlays(this)) { openApp(); stopSelf(); return START_NOT_STICKY; }
        if (ACTION_PANEL.equals(act)) {          // 直接展开面板
            // showPanel toggles, so sending this action while the panel is open closes it.
            showBubble(); showPanel(); return START_STICKY;
        }
        // Read before showBubble sets INSTANCE, so the toast appears only when the service was not
        // already showing the bubble.
        boolean first = !isRunning();
        showBubble();
        if (first && ACTION_SHOW.equals(act)) toast("悬浮球已打开：点它在旁边展开「截图 / 录屏」");
        return START_STICKY;
    }

    private void openApp() {
        try {
            Intent i = new Intent(this, MainActivity.class);
            // NEW_TASK is required when a Service starts an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } catch (Exception ignored) {}
    }

    /** 收起系统下拉框/通知栏 */
    public static void closeSystemDialogs(Context c) {
        try { c.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); } catch (Exception ignored) {}
    }

    /** 在球旁边展开面板；已展开则收起 */
    private void showPanel() {
        // The panel is rebuilt on every open, so the record button's label and colour reflect
        // RECORDING at that moment.
        if (panel != null) { hidePanel(); return; }
        try {
            panel = new LinearLayout(this);
            panel.setOrientation(LinearLayout.HORIZONTAL);
            GradientDrawable pbg = new GradientDrawable();
            pbg.setCornerRadius(dp(16)); pbg.setColor(Color.parseColor("#F2FFFFFF"));
            pbg.setStroke(dp(1), Color.parseColor("#33000000"));
            panel.setBackground(pbg);
            panel.setElevation(16);
            int p = dp(8); panel.setPadding(p, p, p, p);

            // Each button hides the panel before acting, so it is gone before a capture starts.
            panel.addView(panelButton(CaptureService.RECORDING ? "⏹ 结束录屏" : "▶ 开始录屏", CaptureService.RECORDING ? "#DC2626" : "#16A34A", new View.OnClickListener(){ public void onClick(View v){ hidePanel(); toggleRecord(); } }));
            panel.addView(panelButton("📷 截屏", "#2563EB", new View.OnClickListener(){ public void onClick(View v){ hidePanel(); onTap(); } }));
            panel.addView(panelButton("✖", "#94A3B8", new View.OnClickListener(){ public void onClick(View v){ hidePanel(); } }));

            int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // The panel is touchable but not focusable, so key input stays with the app
            // underneath.
            panelLp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            panelLp.gravity = Gravity.TOP | Gravity.START;
            // 放在球的左下方；太靠近屏幕底部时改放到球上方
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // With density 2 and the bubble at its default x=16, px becomes 16-300=-284, which is
            // clamped to 16. For y=360 on a 2000px screen, py is 480; at y=1800, py would be 1920,
            // past 1820, so it becomes 1800-120=1680.
            int px = lp.x - dp(150); if (px < dp(8)) px = dp(8);
            int py = lp.y + dp(60);  if (py > dm.heightPixels - dp(90)) py = Math.max(dp(8), lp.y - dp(60));
            panelLp.x = px; panelLp.y = py;

            // If adding the panel throws, the catch resets panel to null so the next tap tries
            // again.
            wm.addView(panel, panelLp);
            handler.removeCallbacks(autoHide);
            handler.postDelayed(autoHide, 9000);
            AppReport.report(BubbleService.this, "panel");
        } catch (Exception e) { toast("展开面板失败：" + e.getMessage()); panel = null; }
    }

    /**
     * Minimum widths are zeroed at both the TextView and View level so buttons shrink to fit their
     * text.
     */
    private Button panelButton(String text, String color, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(14); b.setAllCaps(false); b.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12)); bg.setColor(Color.parseColor(color));
        b.setBackground(bg);
        b.setPadding(dp(12), dp(6), dp(12), dp(6)); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.rightMargin = dp(6); b.setLayoutParams(lp2);
        return b;
    }

    /**
     * The timer is cancelled even when no panel is showing.
     */
    private void hidePanel() {
        handler.removeCallbacks(autoHide);
        if (panel == null) return;
        try { wm.removeView(panel); } catch (Exception ignored) {}
        panel = null;
    }

    /** 开始/结束录屏；未授权时打开 CaptureActivity，已授权则后台直接录 */
    private void toggleRecord() {
        // Stops an active recording, starts recording directly when a projection is live, and
        // otherwise asks CaptureActivity to obtain one.
        try {
            if (CaptureService.RECORDING) {
                Intent it = new Intent(this, CaptureService.class); it.setAction(CaptureService.ACTION_REC_OFF); startService(it);
            } else if (CaptureService.PROJECTION_LIVE) {
                Intent it = new Intent(this, CaptureService.class); it.setAction(CaptureService.ACTION_REC_ON); it.putExtra(CaptureService.EXTRA_MODE,"record"); startService(it);
            } else {
                Intent it = new Intent(this, CaptureActivity.class); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); it.putExtra(CaptureService.EXTRA_MODE,"record"); startActivity(it);
            }
        } catch (Exception e) { toast("操作失败：" + e.getMessage()); }
    }

    private void showBubble() {
        // Calling this again only unhides the bubble; its layout params and listener are built
        // once per view.
        if (bubble != null) { setBubbleVisible(true); return; }
        try {
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            bubble = new TextView(this);
            bubble.setText("📷");
            bubble.setTextSize(22);
            bubble.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Color.parseColor("#E62563EB"));
            bg.setStroke(3, Color.parseColor("#66FFFFFF"));
            bubble.setBackground(bg);
            bubble.setElevation(12);

            int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            lp = new WindowManager.LayoutParams(
                    dp(54), dp(54), type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = dp(8); lp.y = dp(180);

            // Touch down starts a 450ms long-press timer. A move beyond 6dp cancels it and marks a
            // drag. Touch up opens the panel only for a plain tap, because a fired long press has
            // already opened it.
            bubble.setOnTouchListener(new View.OnTouchListener() {
                private boolean longFired = false;
                private final Runnable longTask = new Runnable() { public void run() { longFired = true; openPanel(); } };
                @Override public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            sx = (int) e.getRawX(); sy = (int) e.getRawY();
                            // tx and ty keep the bubble's position at touch down, so each move is
                            // applied relative to that point.
                            tx = lp.x; ty = lp.y; moved = false; longFired = false;
                            handler.postDelayed(longTask, 450);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            int dx = (int) e.getRawX() - sx, dy = (int) e.getRawY() - sy;
                            if (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6)) {
                                moved = true; handler.removeCallbacks(longTask);
                            }
                            // The bubble follows the finger even inside the 6dp slop. From x=16 a
                            // 40px move right gives lp.x=56.
                            lp.x = (int) (tx + dx); lp.y = (int) (ty + dy);
                            try { wm.updateViewLayout(bubble, lp);} catch (Exception ignored) {}
                            return true;
                        case MotionEvent.ACTION_UP:
                            handler.removeCallbacks(longTask);
                            if (!moved && !longFired) openPanel();   // 单击展开面板（长按已展开则跳过）
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                            handler.removeCallbacks(longTask);
                            return true;
                    }
                    return false;
                }
            });
            wm.addView(bubble, lp);
            // INSTANCE is set only after the view is really on screen.
            INSTANCE = this;
        } catch (Exception e) {
            toast("悬浮球显示失败：" + e.getMessage());
            // A bubble that cannot be added also ends the service.
            stopSelf();
        }
    }

    /** 展开/收起面板（供球单击/长按调用） */
    private void openPanel() { try { if (panel != null) hidePanel(); else showPanel(); } catch (Exception e) { toast("打开面板失败：" + e.getMessage()); } }

    private void onTap() {
        // With a live projection the screenshot is taken in the background; otherwise
        // CaptureActivity is opened in "shot" mode.
        if (CaptureService.PROJECTION_LIVE) {        // 已授权 → 后台直接截
            Intent it = new Intent(this, CaptureService.class);
            it.setAction(CaptureService.ACTION_SHOT); startService(it);
        } else {                                     // 未授权：交给 CaptureActivity
            Intent it = new Intent(this, CaptureActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); it.putExtra(CaptureService.EXTRA_MODE, "shot"); startActivity(it);
        }
    }

    private void setBubbleVisible(boolean v) {
        if (bubble == null) return;
        try { bubble.setVisibility(v ? View.VISIBLE : View.GONE); } catch (Exception ignored) {}
    }

    private void removeBubble() {
        try { if (wm != null && bubble != null) wm.removeView(bubble); } catch (Exception ignored) {}
        // Clearing INSTANCE turns the static entry points and isRunning into no-ops or false.
        bubble = null; INSTANCE = null;
    }

    @Override public void onDestroy() {
        hidePanel(); removeBubble();
        // The hint view is removed only here, since hideHintNow merely hides it.
        try { if (wm != null && hintView != null) wm.removeView(hintView); } catch (Exception ignored) {}
        hintView = null;
        super.onDestroy();
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, dp(54) is 148.5+0.5, which gives 149.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(String s) { try { Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show(); } catch (Exception ignored) {} }
    public static boolean isRunning() { return INSTANCE != null; }
}

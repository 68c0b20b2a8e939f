/*
 * Runs a foreground service that holds one MediaProjection and routes its single VirtualDisplay
 * either to an ImageReader for screenshots or to a MediaRecorder for screen recordings.
 * onStartCommand dispatches on the intent action. ARM builds the projection and reader once, SHOT
 * takes a delayed shot, REC_ON swaps the display surface to a recorder, and REC_OFF stops the
 * recorder and swaps the surface back. After a stop, a background thread samples the MP4 for black
 * frames, trims a black tail by remuxing, and copies the result into the shared media collection.
 * The static RECORDING and PROJECTION_LIVE flags expose the instance state to other components and
 * are set and cleared alongside it.
 */
package com.zalleza.webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 截图 / 录屏引擎。前台服务 + MediaProjection。
 *
 * 截图要等「新一帧」：MediaProjection 在画面静止时不会再推帧，
 * 所以没有缓存帧时会挂着等下一帧，等不到就提示用户动一下屏幕。
 */
public class CaptureService extends Service {

    /**
     * onStartCommand compares the intent action against these strings. A missing or unknown action
     * only refreshes the foreground notification.
     */
    public static final String ACTION_ARM   = "com.zalleza.webview.ARM";
    public static final String ACTION_SHOT  = "com.zalleza.webview.SHOT";
    public static final String ACTION_READY = "com.zalleza.webview.READY";  // 纯通知提示
    public static final String ACTION_REC_OFF = "com.zalleza.webview.REC_OFF"; // 结束录屏
    public static final String ACTION_REC_ON  = "com.zalleza.webview.REC_ON";

    /**
     * EXTRA_CODE and EXTRA_DATA carry the projection grant result handed to
     * MediaProjectionManager.getMediaProjection. EXTRA_MODE selects "record" or "arm" in
     * onStartCommand and is also put on intents that open CaptureActivity.
     */
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_MODE = "mode";

    /**
     * The foreground notification and the static status notifications share N_ID, so each replaces
     * the others. notifyExtra posts under N_ID + 1 so its auto-cancelling note stays separate.
     */
    private static final int N_ID = 8801;
    private static final String CH_ID = "knip_capture";

    /**
     * Real display size and density are read once in onCreate. They size the ImageReader, the
     * virtual display and the recorder, so a later rotation does not change them.
     */
    private int sw, sh, sdpi;
    private MediaProjection projection;
    private VirtualDisplay vdisplay;
    private ImageReader reader;
    /**
     * cached holds the newest frame that no screenshot has claimed yet. Whoever takes it out under
     * frameLock becomes responsible for closing it, and replacing it closes the old one first.
     */
    private final Object frameLock = new Object();
    private android.media.Image cached;
    /**
     * Set by grabShot when no cached frame exists. The reader listener then hands the very next
     * frame to useImage, and grabShot's 2 s timeout clears it if no frame comes. The flag is only
     * read and written on the main looper.
     */
    private boolean pendingShot = false;

    /**
     * recorder is non-null only from startRecorderNow until stopRecording's finally block. recPath
     * is the cache file it writes, which is later inspected and copied. recording mirrors the
     * static RECORDING flag.
     */
    private MediaRecorder recorder;
    private String recPath;
    private boolean recording;

    /** 当前有没有在录屏。 */
    public static boolean RECORDING = false;
    /** MediaProjection 还活着 = 系统还认这次屏幕授权。被系统停了就 false。 */
    public static boolean PROJECTION_LIVE = false;

    /** 录屏途中屏幕出了什么事（如旋转） */
    private String recEvent = "";
    /**
     * Both strings are cleared at the start of each recording; recEvent is set when a rotation
     * ends a recording.
     */
    private String recVerdict = "";
    // 录屏时阻止系统休眠/息屏
    private android.os.PowerManager.WakeLock screenLock;
    /**
     * This is the 1x1 overlay added by keepScreenOn(true); null means no overlay is attached.
     */
    private android.view.View screenGuard;
    /** 录屏开始时的屏幕方向，用来判断录屏中是否转了屏 */
    private int lastOrientation = 0;

    /**
     * The service is only started, never bound, so binding returns null.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    // 录屏中息屏：当场停止并保存
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        // This receiver is registered in startRecorderNow and unregistered in stopRecording and
        // onDestroy. The RECORDING check ignores a screen-off broadcast that arrives after
        // recording has already stopped.
        @Override
        public void onReceive(Context c, Intent intent) {
            try {
                if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) || !RECORDING) return;
                stopRecording();
                notifyExtra("屏幕被关掉了，录屏已自动停止并保存（否则后面录进去全是黑的）");
            } catch (Exception ignored) {}
        }
    };

    /**
     * Reacts only while recording. lastOrientation is captured when the recorder starts, so the
     * first orientation change during a recording ends it and saves the part recorded so far.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (!RECORDING) return;
            if (newConfig == null) return;
            // 虚拟显示的分辨率建好后就固定了
            if (newConfig.orientation == lastOrientation) return;
            lastOrientation = newConfig.orientation;
            // recEvent keeps the reason the recording ended.
            recEvent = "屏幕旋转了";
            AppReport.report(this, "rec_evt_rotate");
            // 旋转后画面对不上，当场收手保存
            stopRecording();
            notifyExtra("屏幕转了方向，这一段已自动结束并保存到相册。\n"
                    + "安卓的限制：一次屏幕授权只能建一块固定分辨率的画布，转屏后画面会对不上（全黑）。\n"
                    + "要继续录就摆好方向后重新点一次「录屏」。");
        } catch (Exception ignored) {}
    }

    /** 录屏保存后的补充说明通知 */
    private void notifyExtra(String text) {
        // Every failure is swallowed so that callers such as the background video thread are never
        // interrupted.
        try {
            NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                    ? new Notification.Builder(this, CH_ID) : new Notification.Builder(this);
            b.setContentTitle("knip 录屏已保存").setContentText(text)
             .setSmallIcon(android.R.drawable.ic_menu_save).setAutoCancel(true)
             .setStyle(new Notification.BigTextStyle().bigText(text))
             .setContentIntent(piAppStatic(this, 10));
            nm.notify(N_ID + 1, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * getRealMetrics includes the system bars, so the capture covers the whole panel. If
     * WindowManager is unavailable, sw, sh and sdpi stay at the DisplayMetrics default of 0.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) wm.getDefaultDisplay().getRealMetrics(dm);
        sw = dm.widthPixels; sh = dm.heightPixels; sdpi = dm.densityDpi;
        ensureChannel();
    }

    /** 屏幕授权状态通知（录屏中不发） */
    public static void postReadyNotification(Context ctx) {
        // This method is static so other components can call it without a service instance. It
        // therefore creates the channel itself, because onCreate may never have run. It returns
        // early while recording so the recording notification under the same N_ID is not
        // overwritten.
        try {
            if (RECORDING) return;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH_ID) == null) {
                NotificationChannel ch = new NotificationChannel(CH_ID, "截图与录屏", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            // PROJECTION_LIVE picks one of two texts and icons: the connected variant, or a prompt
            // to grant screen access. Request code 9 opens MainActivity and request code 11 opens
            // CaptureActivity in bubble mode.
            boolean alive = PROJECTION_LIVE;
            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                    ? new Notification.Builder(ctx, CH_ID) : new Notification.Builder(ctx);
            b.setContentTitle(alive ? "knip：屏幕权限已连接"
                                    : "knip：还没授权屏幕")
             .setContentText(alive ? "截图 / 录屏都用悬浮球操作（点这里打开 App）"
                                   : "点这里打开 App → 第②步「屏幕授权」")
             .setSmallIcon(alive ? android.R.drawable.ic_menu_camera : android.R.drawable.ic_dialog_alert)
             .setOngoing(true)
             .setContentIntent(piAppStatic(ctx, 9))
             .setStyle(new Notification.BigTextStyle().bigText(alive
                    ? "截图 / 录屏都在悬浮球上操作（点球 → 面板）。\n"
                    + "别下拉通知栏：录屏时系统会把通知栏那几秒记成黑块。"
                    : "点悬浮球里的「录屏」会弹一次系统授权，选**整个屏幕**即可。\n"
                    + "授权一次，截图和录屏都能用，之后不再问。"));
            // 「悬浮球」按钮：经 CaptureActivity 的 bubble 模式开/关悬浮球
            b.addAction(android.R.drawable.ic_menu_view, "悬浮球", piActivityStatic(ctx, "bubble", 11));
            // Same id as the foreground notification, so this status replaces whatever was shown
            // there.
            nm.notify(N_ID, b.build());
        } catch (Exception ignored) {}
    }

    /** 屏幕投影被系统停止后，提示重新授权 */
    public static void postRevokedNotification(Context ctx) {
        // Called from the projection's onStop callback. It overwrites the N_ID notification with
        // an ongoing revoked notice that opens MainActivity.
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder  b = (Build.VERSION.SDK_INT >= 26)
                    ? new Notification.Builder(ctx, CH_ID) : new Notification.Builder(ctx);
            b.setContentTitle("knip：屏幕权限已断开")
             .setContentText("点这里重新授权（第②步已变回未完成）")
             .setSmallIcon(android.R.drawable.ic_dialog_alert)
             .setOngoing(true)
             .setContentIntent(piAppStatic(ctx, 9))
             .setStyle(new Notification.BigTextStyle().bigText(
                    "投屏/录屏已在系统里被停止，所以现在不能截图/录屏。\n"
                    + "点这条打开 App → 第②步「屏幕授权」→ 选整个屏幕即可继续用。"));
            nm.notify(N_ID, b.build());
        } catch (Exception ignored) {}
    }

    /** 点通知打开主界面 */
    private static PendingIntent piAppStatic(Context ctx, int reqCode) {
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task instead of stacking
        // a new one. Distinct request codes keep the PendingIntents from replacing each other.
        Intent main = new Intent(ctx, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, reqCode, main, pendingFlags());
    }

    /** PendingIntent 启动 CaptureActivity */
    private static PendingIntent piActivityStatic(Context ctx, String mode, int reqCode) {
        Intent i = new Intent(ctx, CaptureActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(EXTRA_MODE, mode);
        return PendingIntent.getActivity(ctx, reqCode, i, pendingFlags());
    }

    /** PendingIntent 显示悬浮球 */
    private static PendingIntent piBubbleStatic(Context ctx, int reqCode) {
        // Targets BubbleService with its ACTION_SHOW action through a service PendingIntent.
        Intent b = new Intent(ctx, BubbleService.class);
        b.setAction(BubbleService.ACTION_SHOW);
        return PendingIntent.getService(ctx, reqCode, b, pendingFlags());
    }

    /**
     * Does nothing below API 26, where channels do not exist. It creates the channel only when it
     * is absent, so repeated calls are harmless.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CH_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CH_ID, "截图与录屏", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    /** PendingIntent 把指定 action 发给本服务 */
    private PendingIntent piService(String action, int reqCode) {
        Intent i = new Intent(this, CaptureService.class);
        i.setAction(action);
        // FLAG_IMMUTABLE is added only from API 23, where it exists. FLAG_UPDATE_CURRENT refreshes
        // the extras of a matching PendingIntent that already exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getService(this, reqCode, i, flags);
    }

    /** PendingIntent 启动 CaptureActivity */
    private PendingIntent piActivity(String mode, int reqCode) {
        Intent i = new Intent(this, CaptureActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(EXTRA_MODE, mode);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getActivity(this, reqCode, i, flags);
    }

    /**
     * Both variants are ongoing and open MainActivity through request code 9. The isRecording flag
     * only switches the title, text, icon and long text.
     */
    private Notification buildNotification(boolean isRecording) {
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, CH_ID) : new Notification.Builder(this);
        b.setContentIntent(piAppStatic(this, 9));   // 点通知打开 App
        if (isRecording) {
            b.setContentTitle("knip 正在录屏")
             .setContentText("结束请点悬浮球 →「⏹ 结束录屏」（别下拉通知栏）")
             .setSmallIcon(android.R.drawable.presence_video_online)
             .setOngoing(true)
             .setStyle(new Notification.BigTextStyle().bigText(
                    "结束录屏：点悬浮球 →「⏹ 结束录屏」，会自动保存到相册「视频 / knip」。\n"
                  + "别下拉通知栏：那几秒系统会记成黑块（录完也会自动剪掉）。\n"
                  + "系统那条「正在录屏，点击即可管理录屏」管的是屏幕授权，不是录好的视频。"))
             .setContentIntent(piAppStatic(this, 9));
        } else {
            // 授权已连接、未在录屏
            b.setContentTitle("knip：屏幕权限已连接")
             .setContentText("截图 / 录屏都用悬浮球操作（点这里打开 App）")
             .setSmallIcon(android.R.drawable.ic_menu_camera)
             .setOngoing(true)
             .setStyle(new Notification.BigTextStyle().bigText(
                    "点悬浮球 → 面板上「开始录屏」/「截屏」。\n"
                  + "别下拉通知栏：录屏时系统会把通知栏那几秒记成黑块。"));
        }
        return b.build();
    }

    /** API 29+ 以媒体投影类型启动前台服务。 */
    private void foreground(Notification n) {
        // On API 29+ the service declares the media projection foreground type, which the platform
        // expects of a service that holds a MediaProjection.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(N_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(N_ID, n);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, as on a sticky restart, has no action and falls through to the final
            // else branch, which only refreshes the foreground notification.
            String action = intent == null ? null : intent.getAction();

            // 只更新授权状态通知
            if (ACTION_READY.equals(action)) {
                // Only refreshes the status notification and stops the service without entering
                // the foreground.
                postReadyNotification(this);
                stopSelf();
                return START_NOT_STICKY;
            }

            // 结束录屏：先收起系统面板，稍后再停
            if (ACTION_REC_OFF.equals(action)) {
                // stopRecording runs 600 ms later on the main thread, after the close request has
                // been sent. START_STICKY keeps the service alive meanwhile.
                BubbleService.closeSystemDialogs(this);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() { stopRecording(); }
                }, 600);
                return START_STICKY;
            }

            // 截图：先收起系统面板，再延迟截取
            if (ACTION_SHOT.equals(action)) {
                // The service enters the foreground before the 1.5 s delayed grab, using the
                // non-recording notification.
                foreground(buildNotification(false));
                BubbleService.closeSystemDialogs(this);
                grabShotDelayed(1500);
                return START_STICKY;
            }

            // ARM = 截图用的授权；REC_ON = 录屏用的授权
            if (ACTION_ARM.equals(action) || ACTION_REC_ON.equals(action)) {
                // code defaults to 0 and data may be null. These are checked only when no
                // projection exists yet, because armProjection returns early when one does, so
                // repeated grants reuse the first projection.
                int code = intent.getIntExtra(EXTRA_CODE, 0);
                Intent data = intent.getParcelableExtra(EXTRA_DATA);
                String mode = intent.getStringExtra(EXTRA_MODE);
                // REC_ON or mode "record" starts recording. Otherwise mode "arm" only arms and
                // shows a toast, and any other mode arms and takes a shot after 900 ms.
                boolean wantRec = ACTION_REC_ON.equals(action) || "record".equals(mode);
                if (wantRec) {
                    foreground(buildNotification(true));
                    startRecording(code, data);
                } else {
                    foreground(buildNotification(false));
                    armProjection(code, data);
                    if ("arm".equals(mode)) {
                        toast("屏幕授权好了：以后点悬浮球就能直接截图");
                        AppReport.report(this, "auth");
                    }
                    else grabShotDelayed(900);
                }
            } else {
                // 其他情况：刷新前台通知
                foreground(buildNotification(recording));
            }
        } catch (Exception e) {
            // Any exception from arming or recording setup becomes a toast. The method still
            // returns START_STICKY below.
            toast("截图/录屏失败：" + e.getMessage());
        }
        return START_STICKY;
    }

    /** 投影被系统停止时释放资源，并提示重新授权 */
    private MediaProjection.Callback projCallback() {
        // Runs on the main looper when the system stops the projection. It releases the display
        // and reader, closes any cached frame under frameLock, and nulls projection so the next
        // ARM or REC_ON builds a new one.
        return new MediaProjection.Callback() {
            @Override public void onStop() {
                PROJECTION_LIVE = false;
                try { if (vdisplay != null) { vdisplay.release(); vdisplay = null; } } catch (Exception ignored) {}
                try { if (reader   != null) { reader.close();     reader = null; } } catch (Exception ignored) {}
                synchronized (frameLock) {
                    if (cached != null) { try { cached.close(); } catch (Exception ignored) {} cached = null; }
                }
                projection = null;
                try { postRevokedNotification(CaptureService.this); } catch (Exception ignored) {}
            }
        };
    }

    /** 拿到授权后立刻建投影 + 准备好 reader，之后截图只等一帧，不再弹窗 */
    private void armProjection(int code, Intent data) throws Exception {
        // Keeps a single projection per service; the grant extras are ignored once one exists.
        if (projection != null) return;
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        projection = mpm.getMediaProjection(code, data);
        if (projection == null) throw new Exception("没有拿到屏幕授权");
        // The stop callback is registered before createVirtualDisplay, because recent platform
        // versions reject creating a virtual display on a projection that has no registered
        // callback.
        projection.registerCallback(projCallback(), new Handler(Looper.getMainLooper()));
        // 记下授权时间
        try { getSharedPreferences("knip", Context.MODE_PRIVATE)
                .edit().putLong("auth_at", System.currentTimeMillis()).apply(); } catch (Exception ignored) {}

        // With two buffers, the listener can acquire a new image while the previous one is still
        // held in cached. It closes the old one only after acquiring the new one.
        reader = ImageReader.newInstance(sw, sh, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override public void onImageAvailable(ImageReader r) {
                android.media.Image img = null;
                try { img = r.acquireLatestImage(); } catch (Exception ignored) {}
                if (img == null) return;

                // 有截图在等新帧：直接用这一帧
                if (pendingShot) {
                    pendingShot = false;
                    useImage(img);
                    return;
                }

                // 被动捕获：先记下最新一张，下次截屏直接用
                synchronized (frameLock) {
                    if (cached != null) {
                        try { cached.close(); } catch (Exception ignored) {}
                    }
                    cached = img;
                }
            }
        }, new Handler(Looper.getMainLooper()));

        // AUTO_MIRROR mirrors the default display at the onCreate size and density into the
        // reader's surface. PROJECTION_LIVE becomes true only after the display was created
        // without throwing.
        vdisplay = projection.createVirtualDisplay(
                "knip-shot", sw, sh, sdpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, null);
        PROJECTION_LIVE = true;
    }

    /** 延迟截图（至少 200ms） */
    private void grabShotDelayed(int delayMs) {
        // Applies a 200 ms floor to the delay: 900 stays 900, while 100 becomes 200.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() { grabShot(); }
        }, Math.max(200, delayMs));
    }

    /**
     * The bubble is hidden before any check. No reader means the projection was never armed or was
     * revoked. A cached frame is used at once; otherwise the next frame is awaited for up to 2 s.
     */
    private void grabShot() {
        try {
            // 截图前先把悬浮球藏起来
            BubbleService.hideForCapture(1200);
            if (reader == null) { toast("请先点「屏幕授权」"); return; }
            // 录屏时 vdisplay 的 surface 绑在 MediaRecorder 上，ImageReader 收不到帧
            if (RECORDING) { toast("正在录屏，结束后再截图"); return; }

            // 有缓存帧就直接用，没有就挂着等下一帧
            android.media.Image ready;
            synchronized (frameLock) { ready = cached; cached = null; }
            if (ready != null) { useImage(ready); return; }

            // If no frame arrives within 2000 ms, the flag is still set, so it is cleared and a
            // hint is shown. A frame that arrives later goes into the cache for the next shot.
            pendingShot = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    if (pendingShot) {
                        pendingShot = false;
                        toast("没拿到画面：请在屏幕上滑动一下再点一次（静止画面取不到新帧）");
                    }
                }
            }, 2000);
        } catch (Exception e) { toast("截图失败：" + e.getMessage()); }
    }

    /**
     * Plane rows may be wider than the image. For example, with w = 1080, pixelStride = 4 and
     * rowStride = 4352, rowPadding is 32 bytes, so the temporary bitmap is 1088 pixels wide and
     * copyPixelsFromBuffer consumes whole padded rows. The crop then keeps 1080 columns. The
     * finally block always closes img, returning its buffer to the reader.
     */
    private void useImage(android.media.Image img) {
        try {
            int w = img.getWidth(), h = img.getHeight();
            android.media.Image.Plane plane = img.getPlanes()[0];
            ByteBuffer buf = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            int rowStride = plane.getRowStride();
            int rowPadding = rowStride - pixelStride * w;

            Bitmap bmp = Bitmap.createBitmap(w + rowPadding / pixelStride, h, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(buf);
            // 去掉 ImageReader 行宽对齐用的右边填充条
            Bitmap out = Bitmap.createBitmap(bmp, 0, 0, w, h);
            bmp.recycle();

            // The stamp has one-second resolution, so two shots within the same second get the
            // same display name.
            String name = "knip截图_" + stamp() + ".png";
            savePng(out, name);
            out.recycle();
            toast("截图已保存到相册：" + name);
            AppReport.report(CaptureService.this, "shot");
        } catch (Exception e) {
            toast("截图失败：" + e.getMessage());
        }
        finally { try { img.close(); } catch (Exception ignored) {} }
    }

    /**
     * On API 29+ the method inserts a MediaStore row under Pictures/knip and streams the PNG into
     * it; a null uri becomes an exception. Below API 29 it writes the file directly into the
     * public Pictures/knip folder, creating the folder first. PNG quality 100 is lossless.
     */
    private void savePng(Bitmap bmp, String name) throws Exception {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/knip");
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new Exception("无法写入相册");
            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "knip");
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, name);
            try (FileOutputStream os = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        }
    }

    /**
     * If no projection exists, it is armed from the given grant. The recorder starts 1 s later,
     * and during that delay recording is still false, so a second REC_ON can schedule another
     * start; the guard at the top of startRecorderNow absorbs it.
     */
    private void startRecording(int code, Intent data) throws Exception {
        if (recording) return;   // 已在录屏就不重复启动

        if (projection == null) {
            if (code == 0 || data == null) throw new Exception("请先点一次「屏幕授权」");
            armProjection(code, data);
        }
        if (vdisplay == null) throw new Exception("屏幕投影没准备好，请重试");

        // 先给提示，1 秒后再真正开始录
        BubbleService.showHint("▶ 正在录屏…结束请点悬浮球 →「⏹ 结束录屏」", 900);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                try { startRecorderNow(); }
                catch (Exception e) { toast("录屏失败：" + e.getMessage()); }
            }
        }, 1000);
    }

    /** 真正启动 MediaRecorder，并把 vdisplay 的输出切到它上面 */
    private void startRecorderNow() throws Exception {
        if (recording) return;   // 防延迟期间重复进入
        if (vdisplay == null) throw new Exception("屏幕投影没准备好");

        // The external cache is preferred and the internal cache is the fallback. The file is
        // temporary, because publishVideo deletes its source after copying.
        File dir = getExternalCacheDir();
        if (dir == null) dir = getCacheDir();
        recPath = new File(dir, "knip_rec_" + stamp() + ".mp4").getAbsolutePath();


        // MediaRecorder needs this call order: source, then output format, then encoder and
        // parameters, then output file, then prepare. If prepare fails, the recorder is released
        // and nulled before the exception propagates.
        recorder = new MediaRecorder();
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(sw, sh);
        recorder.setVideoFrameRate(30);
        recorder.setVideoEncodingBitRate(6_000_000);
        recorder.setOutputFile(recPath);
        try { recorder.prepare(); }
        catch (Exception e) { try { recorder.release(); } catch (Exception ignored) {} recorder = null; throw e; }

        // The virtual display is switched from the reader's surface to the encoder input before
        // start. From this point the reader receives no frames, which is why grabShot refuses
        // while recording.
        vdisplay.setSurface(recorder.getSurface());
        recorder.start();
        // The recording state is set only after start succeeded. The orientation captured here is
        // what onConfigurationChanged compares against.
        recording = true;
        RECORDING = true;
        recEvent = "";
        recVerdict = "";
        try { lastOrientation = getResources().getConfiguration().orientation; } catch (Exception ignored) {}
        keepScreenOn(true);
        try { registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF)); } catch (Exception ignored) {}
        try { foreground(buildNotification(true)); } catch (Exception ignored) {}
        BubbleService.setRecordingUi(true);
        AppReport.report(this, "rec_start");
    }

    /**
     * The body acts only when a recorder exists and recording is set, but the finally block runs
     * on every call. Even an idle call therefore rewires the display, releases resources, and
     * refreshes or removes the foreground notification.
     */
    private void stopRecording() {
        try {
            // The flags are cleared before stop(), so a stop() that throws does not leave them set;
            // the finally block still rewires the display and releases the recorder.
            if (recorder != null && recording) {
                recording = false;
                RECORDING = false;
                BubbleService.setRecordingUi(false);
                recorder.stop();
                // 抽帧、剪辑、拷进相册都很慢，放到后台线程，不卡主线程
                final String path = recPath;
                new Thread(new Runnable() { public void run() {
                    // 检测并剪掉结尾黑段后再存相册
                    String fixed = inspectAndFixVideo(path);
                    publishVideo(fixed);
                    BubbleService.showHint("⏹ 录屏已结束，已保存到相册「视频 / knip」", 1800);
                    AppReport.report(CaptureService.this, "rec_stop");
                }}).start();
            }
        } catch (Exception e) {
            toast("结束录屏出错：" + e.getMessage());
        } finally {
            // 即使 recorder.stop 抛异常也要把 vdisplay 切回 ImageReader，否则之后截不到图
            try { if (vdisplay != null && reader != null) vdisplay.setSurface(reader.getSurface()); } catch (Exception ignored) {}
            // Releasing and nulling the recorder makes the next startRecorderNow build a fresh
            // instance.
            try { if (recorder != null) recorder.release(); } catch (Exception ignored) {}
            recorder = null;
            // Keeps the screen on for 8 s more rather than releasing at once.
            releaseKeepScreenOnLater();
            // Unregistering a receiver that is not registered throws; the error is swallowed.
            try { unregisterReceiver(screenOffReceiver); } catch (Exception ignored) {}
            // 3 秒后若屏幕已灭则上报
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    reportIfScreenOff("rec_evt_screenoff_after_stop");
                }
            }, 3000);
            // 还有 projection 就换回普通通知；没有就关闭前台
            if (projection == null) {
                // STOP_FOREGROUND_REMOVE exists from API 24; older versions use the boolean
                // overload, which also removes the notification.
                if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
                else stopForeground(true);
            } else {
                foreground(buildNotification(false));
            }
        }
    }

    /** 8 秒后释放「屏幕常亮」 */
    private void releaseKeepScreenOnLater() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                // If a new recording started within the 8 s, the keep-on state is left in place;
                // keepScreenOn(true) would not add a second overlay or lock anyway.
                if (RECORDING) return;   // 又开始录屏了就不释放
                keepScreenOn(false);
            }
        }, 8000);
    }

    /** 录屏时保持屏幕常亮：(a) 1x1 透明悬浮窗 + (b) 亮屏 WakeLock */
    private void keepScreenOn(boolean on) {
        // The overlay and the wake lock are handled in two independent try blocks, so a failed
        // addView, for example without overlay permission, still lets the wake lock be taken. The
        // first catch resets screenGuard to null.
        try {
            // (a) 带 FLAG_KEEP_SCREEN_ON 的透明悬浮窗
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm == null) throw new Exception("no wm");
            if (on) {
                if (screenGuard == null) {
                    screenGuard = new android.view.View(this);
                    int type = Build.VERSION.SDK_INT >= 26
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE;
                    // 不抢焦点、不接触摸
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                            1, 1, type,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            PixelFormat.TRANSLUCENT);
                    lp.gravity = Gravity.TOP | Gravity.START;
                    // Alpha 0.01 keeps the 1x1 window practically invisible, while
                    // FLAG_KEEP_SCREEN_ON still applies.
                    lp.x = 0; lp.y = 0; lp.alpha = 0.01f;
                    wm.addView(screenGuard, lp);
                }
            } else {
                if (screenGuard != null) {
                    try { wm.removeView(screenGuard); } catch (Exception ignored) {}
                    screenGuard = null;
                }
            }
        } catch (Exception ignored) { screenGuard = null; }

        // (b) 亮屏 WakeLock，最长持有 4 小时
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            if (on) {
                if (screenLock == null) {
                    // The lock is not reference-counted, so a single release undoes any number of
                    // acquires. The timeout of 4 × 3600 × 1000 = 14,400,000 ms releases it
                    // automatically if it is never released.
                    screenLock = pm.newWakeLock(android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                    | android.os.PowerManager.ON_AFTER_RELEASE,
                            "knip:recording");
                    screenLock.setReferenceCounted(false);
                }
                if (!screenLock.isHeld()) screenLock.acquire(4 * 3600 * 1000L);
            } else if (screenLock != null && screenLock.isHeld()) {
                screenLock.release();
            }
        } catch (Exception ignored) {}
    }

    /** 屏幕已灭时上报事件 */
    private void reportIfScreenOff(String reason) {
        // isInteractive is false when the screen is off. stopRecording calls this 3 s after a
        // stop.
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) AppReport.report(this, reason);
        } catch (Exception ignored) {}
    }

    // ================= 录屏结尾黑段自动修复 =================
    // 抽帧按亮度判黑，二分定位黑段起点，remux 掉尾巴（只搬编码数据，不重编码）。
    private static final long REC_FIX_MIN_MS = 1200;

    /** 判断一帧是否基本全黑 */
    private boolean bitmapIsBlack(Bitmap b) {
        // The frame is scaled to 24×24 = 576 samples with nearest-neighbour sampling, and each
        // sample gets an integer luma from weights 299/587/114. The frame counts as black when the
        // mean luma is below 16 and dark*100/576 exceeds 85, which with integer division needs at
        // least 496 samples below 24. Any exception counts as not black.
        try {
            Bitmap s = Bitmap.createScaledBitmap(b, 24, 24, false);
            long sum = 0; int dark = 0; int n = 24 * 24;
            for (int y = 0; y < 24; y++) for (int x = 0; x < 24; x++) {
                int px = s.getPixel(x, y);
                int l = (Color.red(px) * 299 + Color.green(px) * 587 + Color.blue(px) * 114) / 1000;
                sum += l;
                if (l < 24) dark++;
            }
            try { s.recycle(); } catch (Exception ignored) {}
            return (sum / n) < 16 && (dark * 100 / n) > 85;
        } catch (Exception e) { return false; }
    }

    /**
     * 12 帧采样检测录像是否整段都是黑的、或结尾有一段黑；
     * 结尾黑段会被剪掉，返回要保存的文件路径。
     */
    private String inspectAndFixVideo(String file) {
        try {
            File f = new File(file);
            // Returns the input path unchanged for files under 4096 bytes and for durations under
            // REC_FIX_MIN_MS (1200 ms), including when the duration could not be read and stays 0.
            if (!f.exists() || f.length() < 4096) return file;

            MediaMetadataRetriever r = new MediaMetadataRetriever();
            long dur = 0;
            try {
                r.setDataSource(file);
                String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (d != null) dur = Long.parseLong(d.trim());
            } catch (Exception ignored) {}
            if (dur < REC_FIX_MIN_MS) {
                try { r.release(); } catch (Exception ignored) {}
                return file;
            }

            // Takes twelve samples at dur*i/11, with the last one moved back to dur-120 ms. For
            // dur = 11000 the times are 0, 1000, …, 10000 and 10880 ms, and getFrameAtTime
            // receives microseconds. A sample that fails to decode leaves black[i] false and is
            // not counted in got.
            final int N = 12;
            boolean[] black = new boolean[N];
            int got = 0;
            for (int i = 0; i < N; i++) {
                long ms = (dur * i) / (N - 1);
                if (i == N - 1) ms = Math.max(0, dur - 120);   // 最后一帧往前留一点
                Bitmap bm = null;
                try { bm = r.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST); } catch (Exception ignored) {}
                if (bm != null) {
                    got++;
                    black[i] = bitmapIsBlack(bm);
                    try { bm.recycle(); } catch (Exception ignored) {}
                }
            }
            try { r.release(); } catch (Exception ignored) {}
            if (got == 0) return file;

            int blackCount = 0;
            for (int i = 0; i < N; i++) if (black[i]) blackCount++;
            // Because samples that fail to decode stay false, equality with got means every
            // decoded sample was black. The file is kept and the user is only notified.
            if (blackCount == got) {
                AppReport.report(this, "rec_video_all_black");
                notifyExtra("这段录屏整段都是黑的：录的时候屏幕一直是黑/关的，没录到内容。");
                return file;
            }

            // 结尾连续黑帧的第一帧
            int firstBlack = -1;
            // Walks backward while samples are black, stopping before index 0. With black at 9, 10
            // and 11 and not at 8, firstBlack is 9. A non-black last sample leaves -1, meaning no
            // black tail.
            for (int i = N - 1; i >= 1; i--) { if (black[i]) firstBlack = i; else break; }
            if (firstBlack <= 0) {
                AppReport.report(this, "rec_video_ok");
                return file;
            }

            // The bisection runs between the last non-black sample and the first black one. With
            // dur = 11000 and firstBlack = 9, that is 8000..9000 ms.
            long startMs = bisectBlackStart(file, ((firstBlack - 1) * dur) / (N - 1),
                    (firstBlack * dur) / (N - 1));
            // The trim is skipped when it would keep 600 ms or less, or remove less than 250 ms.
            // For dur = 11000, startMs must lie between 601 and 10749.
            if (startMs <= 600 || startMs >= dur - 250) return file;
            // The trimmed copy is written next to the original and is used only if remux succeeds
            // and verifyPlayable accepts it.
            File out = new File(f.getParentFile(), "knip_fix_" + f.getName());
            if (!remux(file, out.getAbsolutePath(), 0, startMs * 1000) || !verifyPlayable(out.getAbsolutePath())) {
                AppReport.report(this, "rec_video_trim_failed");
                notifyExtra("这段录屏结尾有一段黑（拉通知栏造成），本来要自动剪掉但没成功，已原样保存。");
                return file;
            }
            AppReport.report(this, "rec_video_trimmed");
            // Reports the removed length with one decimal: dur 11000 and startMs 8500 give "2.5".
            notifyExtra(String.format(Locale.US,
                    "结尾 %.1f 秒是黑屏（拉下通知栏那几秒，系统把它记成黑块），已自动剪掉。\n"
                  + "下次结束录屏直接点悬浮球上的「结束录屏」，不碰通知栏就不会有黑的。",
                    (dur - startMs) / 1000.0));
            return out.getAbsolutePath();
        } catch (Exception e) { return file; }
    }

    /** 检查剪出的文件能否读出有效时长 */
    private boolean verifyPlayable(String path) {
        // Accepts the file only if it is at least 8192 bytes and its readable duration exceeds 300
        // ms. The retriever is released in the finally block on every path.
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        try {
            File g = new File(path);
            if (!g.exists() || g.length() < 8192) return false;
            m.setDataSource(path);
            String d = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long ms = 0;
            try { ms = Long.parseLong(d == null ? "0" : d.trim()); } catch (Exception ignored) {}
            return ms > 300;
        } catch (Exception e) { return false; }
        finally { try { m.release(); } catch (Exception ignored) {} }
    }

    /** 二分定位黑段的起点（最多 6 次，区间小于 100ms 即停） */
    private long bisectBlackStart(String file, long good, long bad) {
        // lo always holds a time judged non-black and hi a time judged black. For a 1000 ms span
        // the widths go 500, 250, 125 and 62, so the loop stops after four probes. A frame that
        // fails to decode counts as non-black and moves lo forward. Returning lo keeps a little
        // content rather than cutting into it, and any exception returns good.
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        try {
            m.setDataSource(file);
            long lo = good, hi = bad;
            for (int i = 0; i < 6 && hi - lo > 100; i++) {
                long mid = (lo + hi) / 2;
                Bitmap bm = null;
                try { bm = m.getFrameAtTime(mid * 1000, MediaMetadataRetriever.OPTION_CLOSEST); } catch (Exception ignored) {}
                boolean blk = bm != null && bitmapIsBlack(bm);
                if (bm != null) try { bm.recycle(); } catch (Exception ignored) {}
                if (blk) hi = mid; else lo = mid;
            }
            return lo;
        } catch (Exception e) { return good; }
        finally { try { m.release(); } catch (Exception ignored) {} }
    }

    /**
     * remux：只留 [startUs, endUs] 内的视频样本写成新文件，不重新编码。
     * 起点对齐到前一个同步帧。
     */
    private boolean remux(String in, String out, long startUs, long endUs) {
        // Copies only the first video track, with its format unchanged. Seeking to the previous
        // sync frame makes the first written sample a key frame. Subtracting base shifts
        // timestamps so the output starts at 0, and samples are copied up to and including endUs.
        android.media.MediaExtractor ex = new android.media.MediaExtractor();
        android.media.MediaMuxer mx = null;
        try {
            ex.setDataSource(in);
            int vt = -1;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) { vt = i; break; }
            }
            if (vt < 0) return false;                        // 没有视频轨
            ex.selectTrack(vt);
            mx = new android.media.MediaMuxer(out, android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int mt = mx.addTrack(ex.getTrackFormat(vt));
            mx.start();
            ex.seekTo(startUs, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buf = ByteBuffer.allocate(1 << 20);   // 1MB 样本缓冲
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long base = -1;
            while (true) {
                long st = ex.getSampleTime();
                if (st < 0 || st > endUs) break;
                int n = ex.readSampleData(buf, 0);
                if (n < 0) break;
                if (base < 0) base = st;
                info.offset = 0;
                info.size = n;
                info.presentationTimeUs = st - base;         // 时间戳从 0 开始
                info.flags = ex.getSampleFlags();
                // The extractor's sample flags are passed through, so key-frame marks survive in
                // the new file.
                mx.writeSampleData(mt, buf, info);
                ex.advance();
            }
            mx.stop();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (mx != null) try { mx.release(); } catch (Exception ignored) {}
            try { ex.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * On API 29+ the video is streamed into a new MediaStore row under Movies/knip; older versions
     * copy it into the public Movies/knip folder. Both copy in 64 KB chunks, and the cache source
     * is then deleted.
     */
    private void publishVideo(String path) {
        try {
            File src = new File(path);
            if (!src.exists()) return;
            String name = "knip录屏_" + stamp() + ".mp4";
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Video.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/knip");
                Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri != null) {
                    try (OutputStream os = getContentResolver().openOutputStream(uri);
                         FileInputStream fis = new FileInputStream(src)) {
                        byte[] b = new byte[65536]; int n;
                        while ((n = fis.read(b)) > 0) os.write(b, 0, n);
                    }
                }
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "knip");
                if (!dir.exists()) dir.mkdirs();
                File dst = new File(dir, name);
                try (FileInputStream fis = new FileInputStream(src);
                     FileOutputStream fos = new FileOutputStream(dst)) {
                    byte[] b = new byte[65536]; int n;
                    while ((n = fis.read(b)) > 0) fos.write(b, 0, n);
                }
            }
            src.delete();
        } catch (Exception e) {
            toast("保存录屏失败：" + e.getMessage());
        }
    }

    private Intent launch(String mode) {
        // Builds a CaptureActivity intent carrying the given mode in EXTRA_MODE.
        Intent i = new Intent(this, CaptureActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(EXTRA_MODE, mode);
        return i;
    }

    /**
     * Uses local time with one-second resolution in yyyyMMdd_HHmmss form.
     */
    private String stamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * Toasts are posted to the main looper, so this works from the background video thread and
     * from any handler callback.
     */
    private void toast(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                try {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Recording is stopped first so that stopRecording's finally block restores the surface and
     * the file is still processed and saved. Only then are the overlay, receiver, display, reader
     * (with its listener cleared) and cached frame released, and the projection stopped.
     */
    @Override public void onDestroy() {
        // 录屏中被销毁：先停录并保存
        if (recording) stopRecording();
        keepScreenOn(false);
        try { unregisterReceiver(screenOffReceiver); } catch (Exception ignored) {}
        try { if (vdisplay != null) vdisplay.release(); } catch (Exception ignored) {}
        try { if (reader != null) { reader.setOnImageAvailableListener(null, null); reader.close(); } } catch (Exception ignored) {}
        synchronized (frameLock) {
            if (cached != null) { try { cached.close(); } catch (Exception ignored) {} cached = null; }
        }
        try { if (projection != null) projection.stop(); } catch (Exception ignored) {}
        PROJECTION_LIVE = false;
        super.onDestroy();
    }

    /**
     * The static counterpart of the flag logic in piService and piActivity, used by the static
     * PendingIntent helpers.
     */
    private static int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}

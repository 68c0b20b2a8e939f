package com.zalleza.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** 录屏：开始、结束存进相册、剪掉结尾黑段、息屏/转屏自动停。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {

    final Application app = RuntimeEnvironment.getApplication();
    CaptureService s;

    @After public void reset() { CaptureService.PROJECTION_LIVE = false; CaptureService.RECORDING = false; }

    /** 未授权时点「录屏」：CaptureActivity 的 record 模式先要授权，再录 ms 毫秒；返回编码器正在写的文件 */
    File record(long ms) {
        s = CaptureTest.consent(app, "record", Activity.RESULT_OK);
        ShadowLooper.idleMainLooper(1000 + ms, TimeUnit.MILLISECONDS);
        assertTrue(CaptureService.RECORDING);
        return recFile();
    }

    /** 编码器正在写的文件 */
    File recFile() {
        return app.getExternalCacheDir().listFiles((d, n) -> n.startsWith("knip_rec_"))[0];
    }

    /** 录屏结束后，画面又回到截图这边 */
    void assertShotSaved() {
        CaptureTest.drawFrame(s, Color.BLUE);
        s.onStartCommand(new Intent(CaptureService.ACTION_SHOT), 0, 4);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("截图已保存到相册"));
    }

    /** 点 ⏹ 结束录屏，等后台线程把 saved 拷进相册 */
    void stop(File saved) throws Exception {
        s.onStartCommand(new Intent(CaptureService.ACTION_REC_OFF), 0, 3);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(CaptureService.RECORDING);
        awaitSaved(saved, 1);
    }

    /** 相册里有了第 n 条记录、拷完后源文件 f 也删掉了 */
    void awaitSaved(File f, int n) throws Exception {
        for (int i = 0; i < 1000 && (f.exists() || shadowOf(app.getContentResolver()).getInsertStatements().size() < n); i++) Thread.sleep(10);
        assertFalse(f.exists());
    }

    byte[] publishedVideo() throws Exception {
        return CaptureTest.firstInserted(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    String note() {
        return CaptureTest.posted(app, 8802).extras.getString(Notification.EXTRA_TEXT);
    }

    /** 给这段录像 11 秒的时长，从 blackFromMs 起画面全黑 */
    static void frames(String path, long blackFromMs) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "11000");
        for (long ms = 0; ms <= 11000; ms++) {
            if (ms % 1000 != 0 && ms != 10880 && (ms <= 8000 || ms >= 9000)) continue;
            Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            b.eraseColor(ms >= blackFromMs ? Color.BLACK : Color.WHITE);
            ShadowMediaMetadataRetriever.addFrame(path, ms * 1000, b);
        }
    }

    @Test public void startedAndStoppedRecordingLandsInTheGallery() throws Exception {
        File rec = record(2000);
        assertEquals("knip 正在录屏", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        stop(rec);
        // 6 Mbit/s 录了 2 秒，加上结束前等的 0.6 秒
        assertEquals(1_950_000, publishedVideo().length);
        assertEquals("video/mp4", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertEquals("knip：屏幕权限已连接", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        assertShotSaved();
    }

    @Test public void blackTailIsTrimmed() throws Exception {
        String path = record(1000).getAbsolutePath();
        frames(path, 8400);
        byte[] sample = new byte[9000]; Arrays.fill(sample, (byte) 7);
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 320, 470);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), avc, sample);
        File fixed = new File(new File(path).getParentFile(), "knip_fix_" + new File(path).getName());
        ShadowMediaMetadataRetriever.addMetadata(fixed.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "8375");
        stop(fixed);
        assertTrue(note(), note().startsWith("结尾 2.6 秒是黑屏"));
        assertArrayEquals(sample, publishedVideo());
    }

    @Test public void allBlackRecordingIsKeptWithItsNote() throws Exception {
        File rec = record(1000);
        frames(rec.getAbsolutePath(), 0);
        stop(rec);
        assertTrue(note().startsWith("这段录屏整段都是黑的"));
        assertEquals(1_200_000, publishedVideo().length);
    }

    @Test public void screenOffOrRotationStopsAndSaves() throws Exception {
        File rec = record(1000);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(0, TimeUnit.MILLISECONDS);
        assertFalse(CaptureService.RECORDING);
        assertTrue(note().startsWith("屏幕被关掉了"));
        awaitSaved(rec, 1);
        assertEquals(750_000, publishedVideo().length);

        // 已授权时悬浮球面板的 ▶ 直接发 REC_ON
        s.onStartCommand(new Intent(CaptureService.ACTION_REC_ON).putExtra("mode", "record"), 0, 5);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        rec = recFile();
        s.onConfigurationChanged(turned);
        assertFalse(CaptureService.RECORDING);
        assertTrue(note().startsWith("屏幕转了方向"));
        awaitSaved(rec, 2);
        assertEquals(2, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    @Test public void stopWithoutAnyFrameStillEndsTheRecording() throws Exception {
        record(0);
        // 刚开始就息屏：编码器一帧没收到，stop() 抛异常
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(0, TimeUnit.MILLISECONDS);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("结束录屏出错"));
        assertFalse(CaptureService.RECORDING);
        assertShotSaved();
    }

    @Test public void destroyedWhileRecordingSavesTheVideo() throws Exception {
        File rec = record(1000);
        s.onDestroy();
        assertFalse(CaptureService.RECORDING);
        awaitSaved(rec, 1);
        assertEquals(750_000, publishedVideo().length);
    }
}

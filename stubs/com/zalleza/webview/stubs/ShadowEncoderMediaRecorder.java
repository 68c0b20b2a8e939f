// 替身：设备的视频编码器（MediaRecorder）。Robolectric 的 ShadowMediaRecorder 从不写文件；
// 这里像编码器那样：prepare() 建出输出文件，stop() 按所设码率和录制时长写满它；没录到帧时 stop() 抛异常。
package com.zalleza.webview.stubs;

import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowEncoderMediaRecorder extends ShadowMediaRecorder {

    private long startedAt;

    @Override @Implementation
    protected void prepare() {
        super.prepare();
        write(0);
    }

    @Override @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Override @Implementation
    protected void stop() {
        super.stop();
        // 不到一帧的时间就 stop()：编码器一帧都没收到，抛 RuntimeException
        long ms = SystemClock.uptimeMillis() - startedAt;
        if (ms * getVideoFrameRate() < 1000) throw new RuntimeException("stop failed.");
        write((long) getVideoEncodingBitRate() / 8 * ms / 1000);
    }

    private void write(long bytes) {
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            byte[] block = new byte[8192];
            for (long left = bytes; left > 0; left -= block.length) out.write(block, 0, (int) Math.min(left, block.length));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

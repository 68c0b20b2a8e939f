// 替身：设备的视频编码器（MediaRecorder）。Robolectric 的 ShadowMediaRecorder 从不写文件；
// 这里像编码器那样：prepare() 建出输出文件，stop() 按所设码率和录制时长写满它。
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
        write((long) getVideoEncodingBitRate() / 8 * (SystemClock.uptimeMillis() - startedAt) / 1000);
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

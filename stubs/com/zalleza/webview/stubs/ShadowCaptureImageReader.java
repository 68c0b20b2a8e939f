// 替身：屏幕画面的 ImageReader。Robolectric 的原生 ImageReader 队列从不报「空」，
// acquireLatestImage() 会一直循环下去；这里让它只取下一帧，其余照原生实现走。
package com.zalleza.webview.stubs;

import android.media.Image;
import android.media.ImageReader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;

@Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowCaptureImageReader extends ShadowNativeImageReader {

    @RealObject private ImageReader reader;

    @Implementation
    protected Image acquireLatestImage() {
        return reader.acquireNextImage();
    }
}

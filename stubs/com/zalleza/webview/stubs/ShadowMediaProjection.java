// 替身：系统发出的屏幕投影（MediaProjection）。虚拟显示交给 Robolectric 的 DisplayManager 去建；
// stop() 像系统结束投影时那样通知每个回调的 onStop。
package com.zalleza.webview.stubs;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.put(callback, handler);
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        DisplayManager dm = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        return dm.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
    }

    @Implementation
    protected void stop() {
        for (Map.Entry<MediaProjection.Callback, Handler> e : callbacks.entrySet()) {
            final MediaProjection.Callback cb = e.getKey();
            if (e.getValue() != null) e.getValue().post(cb::onStop); else cb.onStop();
        }
        callbacks.clear();
    }
}

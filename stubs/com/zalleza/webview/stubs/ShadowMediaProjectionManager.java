// 替身：系统的屏幕录制授权服务（MediaProjectionManager）。Robolectric 没有它，这里给一个
// 最简单的：用户同意（RESULT_OK 且带授权数据）就发一个投影，否则没有。
package com.zalleza.webview.stubs;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        return Shadow.newInstanceOf(MediaProjection.class);
    }
}

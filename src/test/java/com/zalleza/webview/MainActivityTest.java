package com.zalleza.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** 启动入口：像 Android 一样从清单解析 MAIN/LAUNCHER，建出主界面并把窗口画到 target/screen.png。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @SuppressWarnings("unchecked")
    @Test public void launcherStartsMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(launch, 0);
        assertNotNull("清单里没有启动入口", ri);
        launch.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(ri.activityInfo.name), launch).setup().get();

        View decor = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }

        List<View> views = new ArrayList<>(); collect(decor, views);
        List<String> texts = new ArrayList<>();
        for (View v : views) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        assertTrue(texts.toString(), texts.contains("①「显示在其他应用上层」：未完成"));
        assertTrue(texts.toString(), texts.contains("②「屏幕授权」：未完成"));

        assertEquals("knip：还没授权屏幕", CaptureTest.title(app, 8801));

        find(views, "去授权").performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("arm", started.getStringExtra("mode"));

        Switch report = null; for (View v : views) if (v instanceof Switch) report = (Switch) v;
        assertTrue(report.isChecked());
        report.performClick();
        assertFalse(AppReport.enabled(a));
    }

    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static Button find(List<View> views, String text) {
        for (View v : views) if (v instanceof Button && ((Button) v).getText().toString().startsWith(text)) return (Button) v;
        throw new AssertionError("没有按钮：" + text);
    }
}

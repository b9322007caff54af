package com.tellelin.android.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.tellelin.android.login.LoginActivity;
import com.tellelin.android.preferences.PreferencesRepositoryImpl;
import com.tellelin.android.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test (surefire's default includes leave it out): starts the stand-ins of
 * stubs/ on this machine, points the app's server setting at the server stand-in, launches the
 * launcher activity under Robolectric, the app's host, and writes the screen to
 * target/start-screen.png. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        new PreferencesRepositoryImpl(RuntimeEnvironment.getApplication()).setServer(StandIns.serverUrl());
        Activity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.screen", "target/start-screen.png"));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("App started against " + StandIns.serverUrl() + "; screen: " + png.getAbsolutePath());
    }
}

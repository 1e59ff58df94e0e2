package org.garbenia.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine (README): Robolectric plays the Android host, launches the
 * launcher activity at a landscape phone size, lets its main looper run, prints the texts that the
 * screen shows and writes a PNG of the window to target/start.png. Run it with
 * mvn test -Dtest=RuneStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class RuneStart {
    @Test public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(RuneSetupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (activity.isFinishing()) {
            System.out.println("The game files are installed: the launcher handed off to " + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            return;
        }
        View root = activity.getWindow().getDecorView();
        List<View> views = new ArrayList<>();
        RuneSetupActivityTest.views(root, views);
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        for (View view : views) if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== Screen written to " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}

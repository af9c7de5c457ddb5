/*
 * Two phases share the local shown: launching replaces it at most once, with the activity
 * MainActivity asked to start, so a further forward is not followed; capturing lays out and draws
 * that activity's decor view at a fixed 480 by 800 size, so under native graphics the PNG holds
 * rendered pixels.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the phone user's part (grants the permissions the app asks for), launches
 * MainActivity as the launcher does, follows the activity it starts, prints which screen is shown
 * and saves a PNG of it under target/. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // GET_PERMISSIONS fills requestedPermissions from the manifest; granting them before setup
        // lets the app's own checks already see them granted.
        Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        Activity shown = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Only the first queued start is read; null means MainActivity stayed on screen.
        Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(cls, next).setup().get();
        }

        View root = shown.getWindow().getDecorView();
        // Nothing attaches the decor view to a sized window, so measure and layout must be done by
        // hand before draw, else it has zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; if target/ is missing, FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target/" + shown.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen shown: " + shown.getClass().getSimpleName() + " (" + png.getPath() + ")");
    }
}

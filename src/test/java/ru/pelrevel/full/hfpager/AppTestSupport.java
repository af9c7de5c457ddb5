package ru.pelrevel.full.hfpager;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Test helpers: the tests begin behind the activation check (Activated) and the signature check
 * (they clear GpsService.needReboot themselves), as the user grants the permissions.
 */
public class AppTestSupport {

    public static final int MY_CALL = 1234;

    /** Test-only shadow: the stored activation is taken as valid for callsign MY_CALL. */
    @Implements(HfpUtils.class)
    public static class Activated {
        @Implementation
        public static int checkRegData(String tag, Context ctx) {
            return MY_CALL;
        }
    }

    public static void grantPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    public static ActivityController<MainActivity> startMain(Intent intent) throws Exception {
        grantPermissions();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent);
        c.create();
        GpsService.needReboot = false;
        c.start().postCreate(null).resume().visible();
        idle();
        return c;
    }

    public static MainActivity startMain() throws Exception {
        return startMain(null).get();
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static File outputDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "HFpager");
    }

    public static File writeFile(File dir, String name, byte[] data) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    public static File writeFile(File dir, String name, String text) throws Exception {
        return writeFile(dir, name, text.getBytes("WINDOWS-1251"));
    }
}

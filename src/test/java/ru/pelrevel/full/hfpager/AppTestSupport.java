package ru.pelrevel.full.hfpager;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Test helpers: the tests begin behind the activation check (Activated) and the signature check
 * (they clear GpsService.needReboot themselves), as the user grants the permissions.
 */
public class AppTestSupport {

    /**
     * The callsign Activated returns, which appears in test messages as "1234>".
     */
    public static final int MY_CALL = 1234;

    /**
     * Robolectric's runner, but NativeLib comes from the test's own class loader: a JNI library
     * loads into one class loader only, and each Robolectric sandbox has its own.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Without this, each sandbox would load NativeLib again, and its JNI library could not
            // load a second time.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass(NativeLib.class).build();
        }
    }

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

    /**
     * These are the controllers started and not yet paused. pauseStarted empties the list.
     */
    private static final java.util.List<ActivityController<MainActivity>> started = new java.util.ArrayList<>();

    /** Pauses the main screens a test started, which ends their receive loops. */
    public static void pauseStarted() {
        for (ActivityController<MainActivity> c : started)
            c.pause();
        started.clear();
    }

    public static ActivityController<MainActivity> startMain(Intent intent) throws Exception {
        return startMain(intent, null);
    }

    private static ActivityController<MainActivity> startMain(Intent intent, Bundle saved) throws Exception {
        grantPermissions();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent);
        // It is listed before create, so a start that fails later is still paused after the test.
        started.add(c);
        c.create(saved);
        // Placed after create, so whatever create left in needReboot is reset before start and
        // resume.
        GpsService.needReboot = false;
        c.start().postCreate(saved).resume().visible();
        idle();
        return c;
    }

    /** A rotation: the main screen saves its state and goes, and a new one starts from that state. */
    public static MainActivity rotate(ActivityController<MainActivity> c) throws Exception {
        Bundle saved = new Bundle();
        // The order follows a real rotation: state is saved after pause and before stop.
        c.pause().saveInstanceState(saved).stop().destroy();
        // It is already destroyed, so pauseStarted must not pause it again.
        started.remove(c);
        return startMain(null, saved).get();
    }

    public static MainActivity startMain() throws Exception {
        return startMain(null).get();
    }

    public static void idle() {
        // Runs the tasks posted to the main looper, so a click's results show before the asserts.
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
        // WINDOWS-1251, the encoding the tests read message files back with.
        return writeFile(dir, name, text.getBytes("WINDOWS-1251"));
    }

    /**
     * The engine's command socket, played by Debian's python3: binds the abstract datagram socket
     * "@ru.pelrevel.full.hfpager.rx.in" and prints the first datagram it receives.
     */
    public static class EngineSocket {
        private final Process process;
        private final BufferedReader out;

        public EngineSocket() throws Exception {
            // The leading '\0' puts the name in Linux's abstract socket namespace. After 20 s
            // without a datagram, recv raises and python3 ends, so received() gets null rather
            // than waiting forever.
            process = new ProcessBuilder("python3", "-c",
                    "import socket,sys\n"
                    + "s=socket.socket(socket.AF_UNIX,socket.SOCK_DGRAM)\n"
                    + "s.bind('\\0ru.pelrevel.full.hfpager.rx.in')\n"
                    + "s.settimeout(20)\n"
                    + "print('ready',flush=True)\n"
                    + "print(repr(s.recv(1024)),flush=True)\n").start();
            out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Waiting for "ready" makes sure the socket is bound before the test makes the app
            // send.
            if (!"ready".equals(out.readLine()))
                throw new IllegalStateException("python3 could not bind the socket");
        }

        /** The datagram received, as Python's repr of the bytes. */
        public String received() throws Exception {
            String line = out.readLine();
            // Only the first datagram is read, so the process is ended here.
            process.destroy();
            return line;
        }
    }
}

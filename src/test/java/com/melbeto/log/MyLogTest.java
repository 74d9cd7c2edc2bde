package com.melbeto.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.melbeto.reminder.R;
import com.melbeto.reminder.TestSupport;
import com.melbeto.reminder.domain.AlarmsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class MyLogTest {
    private Application mApp;
    private File mDir;

    @Before public void setUp() throws Exception {
        Application app = TestSupport.resetApp();
        mApp = app;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mDir = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // MyLog caches its files per prefix in a static table: forget those of earlier tests
        Field files = MyLog.class.getDeclaredField("mLogFiles");
        files.setAccessible(true);
        ((Hashtable<?, ?>) files.get(null)).clear();
    }

    private String read(String name) throws Exception {
        File file = new File(mDir, name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    // the app starts with the log setting as it is stored
    private void startApp(boolean log) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(mApp.getString(R.string.pref_log_key), log).commit();
        ((AlarmsModel) mApp).onCreate();
    }

    // With the setting on the app logs to Documents; with it off only errors are written
    @Test public void logSettingWritesLogsAndErrorsAreWrittenEvenWhenOff() throws Exception {
        startApp(true);
        MyLog.appendLogService(MyLog.Type.INFORMATION, "service started");
        assertTrue(read("remservlog.txt").contains(" service started"));

        startApp(false);
        assertFalse(MyLog.mEnabled);
        MyLog.appendLogApp(MyLog.Type.WARNING, "quiet");
        MyLog.appendLogApp(MyLog.Type.ERROR, "broken");
        String log = read("remapplog.txt");
        assertTrue(log.contains(" ERROR: broken"));
        assertFalse(log.contains("quiet"));
    }

    // A file that would pass the size limit is followed by prefix1, prefix2...; a restart
    // goes on with the highest file and its size
    @Test public void logFilesRotateAtTheSizeLimit() throws Exception {
        startApp(true);
        char[] big = new char[30000];
        Arrays.fill(big, 'x');
        for (int i = 0; i < 3; i++)
            MyLog.appendLog(MyLog.Type.INFORMATION, "big", new String(big));
        String[] names = mDir.list((dir, name) -> name.startsWith("big"));
        Arrays.sort(names);
        assertEquals(Arrays.asList("big.txt", "big1.txt", "big2.txt"), Arrays.asList(names));
        for (String name : names)
            assertEquals(name, 1, read(name).split("\n").length);

        setUp();
        String root = mDir.getAbsolutePath();
        assertEquals(root + "/big2.txt", MyLog.getFileName(root, "big", 19000));
        assertEquals(root + "/big3.txt", MyLog.getFileName(root, "big", 1000));
    }

    // An uncaught exception is logged by the app's handler and passed on to the one before it
    @Test public void uncaughtExceptionIsLoggedAndPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] passed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
        try {
            startApp(false);
            Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
            thread.start();
            thread.join();
            assertEquals("boom", passed[0].getMessage());
            assertTrue(read("remapplog.txt").contains("ERROR: Unhandled error: boom trace: java.lang.IllegalStateException"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
    }
}

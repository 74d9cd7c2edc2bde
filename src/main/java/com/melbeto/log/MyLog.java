/*
 * Appends timestamped lines to rotating text files in the app's external Documents folder and
 * echoes every message to logcat. appendLog checks the enabled flag, the storage permission and
 * the mount state, then asks getFileName for the current path. getFileName keeps one LogFileItem
 * per prefix in the shared mLogFiles table. For a new prefix it seeds the rotation number from the
 * highest numbered file on disk, using getFileMaxNumber, and builds paths with createName.
 * mContext must be set before the first append.
 */
package com.melbeto.log;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

public class MyLog {

    public enum Type {
        INFORMATION, WARNING, ERROR
    }

    public static Context mContext;
    public static String appName = "def";
    public static boolean mEnabled = true;
    /**
     * Rotation threshold, compared against counted message characters (50,000), not against the
     * bytes written.
     */
    private static int mMaxSize = 50 * 1000;
    public static String mLogExt = ".txt";
    /**
     * Rotation state per file prefix, filled lazily by getFileName and kept for the life of the
     * process.
     */
    private static Dictionary<String, LogFileItem> mLogFiles = new Hashtable<>();
    public final static DateFormat DateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    public static void appendLogApp(Type type, String message) {
        appendLog(type, appName + "applog", message);   //app
    }

    public static void appendLogService(Type type, String message) {
        appendLog(type, appName + "servlog", message);   //service
    }


    /**
     * When logging is disabled, only ERROR messages still go through. Without permission or
     * mounted storage, the file write is skipped but logcat still receives the message.
     */
    public static synchronized void appendLog(Type type, String fileNameStart, String message) {
        if (!mEnabled && type != Type.ERROR)
            return;

        if (type == Type.ERROR) {
            message = "ERROR: " + message;
        }

        File logFile = null;
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            boolean isMediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (isMediaMounted) {
                String appRootPath = mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();

                // The counter advances by the message length only, so the timestamp and newline
                // are not counted toward rotation.
                String fileName = getFileName(appRootPath, fileNameStart, message.length());
                logFile = new File(fileName);

                if (logFile != null && !logFile.exists()) {
                    try {
                        logFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (logFile != null) {
            // Append mode keeps earlier lines, and try-with-resources closes and flushes the
            // writer on every call.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true), 8192)) {
                buf.append(DateFormat.format(new Date()) + " " + message);
                buf.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        switch (type) {
            case INFORMATION:
                Log.i(appName, message);
                break;
            case ERROR:
                Log.e(appName, message);
                break;
            case WARNING:
                Log.w(appName, message);
                break;
        }
    }

    /**
     * Returns the path to write to and adds length to the counted size first. Example: a size of
     * 49,990 plus a length of 20 gives 50,010, which exceeds 50,000. The size resets, the number
     * goes from 0 to 1, the path becomes root/prefix1.txt, and the size ends at 20.
     */
    public static String getFileName(String root, String fileNameStart, int length) {
        LogFileItem item = mLogFiles.get(fileNameStart);

        if (item == null) {
            item = new LogFileItem();
            item.fileNameStart = fileNameStart;
            // On the first use of a prefix, logging resumes in the highest numbered existing file,
            // with its on-disk length as the starting size.
            item.number = getFileMaxNumber(root, fileNameStart);
            item.fileName = createName(root, fileNameStart, item.number);

            File f = new File(item.fileName);
            item.size = !f.exists() ? 0 : f.length();

            mLogFiles.put(fileNameStart, item);
        }

        if (item.size + length > mMaxSize) {
            item.size = 0;
            item.number++;
            item.fileName = createName(root, fileNameStart, item.number);
        }

        item.size += length;

        return item.fileName;
    }

    /**
     * Example: for prefix "defapplog", "defapplog3.txt" yields the text between the prefix and the
     * first dot, "3", so 3. "defapplog.txt" yields "", whose parse failure counts as 0.
     */
    public static int getFileMaxNumber(String root, String fileNameStart) {
        File dir = new File(root);
        File[] files = dir.listFiles();

        int maxNumber = 0;
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(mLogExt) && name.startsWith(fileNameStart)) {
                String num = name.substring(fileNameStart.length(), name.indexOf("."));

                int number = 0;
                try {
                    number = Integer.parseInt(num);
                } catch (Exception ex) {
                }

                if (number > maxNumber)
                    maxNumber = number;
            }
        }

        return maxNumber;
    }

    /**
     * Number 0 adds no suffix, so the first file is prefix plus extension and later ones are
     * prefix1, prefix2, and so on.
     */
    public static String createName(String root, String fileNameStart, int number) {
        if (number > 0)
            return root + "/" + fileNameStart + number + mLogExt;
        else
            return root + "/" + fileNameStart + mLogExt;
    }

}

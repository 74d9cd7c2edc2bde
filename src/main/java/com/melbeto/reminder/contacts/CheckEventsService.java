package com.melbeto.reminder.contacts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written
public class CheckEventsService extends Service {
    public IBinder onBind(Intent intent) { return null; }
    public static void schedule(Context context) { }
    public static boolean isImportContactsEnabled(Context context) { return false; }
    public static void checkBirthdayEvents(Context context) { }
}

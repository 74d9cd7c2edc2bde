/*
 * Boots the app in Robolectric the way a launcher would. It registers the calendar and contacts
 * providers, resolves the launcher activity from the manifest, and drives it to the resumed state.
 * It then drains the main looper and reads the result off the window: list rows, visible buttons
 * and a PNG of the whole decor view. texts and printButtons each walk the view tree depth-first.
 */
package com.melbeto.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;
import com.android.providers.contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with Robolectric as the host: the Application from the
 * manifest, then the activity that the MAIN/LAUNCHER intent names. Prints what the main screen
 * shows and saves a screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // the device's calendar and contacts, which Robolectric lacks
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // Both providers are registered before the activity is built, so queries made during
        // startup find them.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        // If the manifest has no MAIN/LAUNCHER activity, this returns null and the next line fails
        // with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate and resume and makes the activity visible.
        // Passing the launch intent makes getIntent() return it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted to the main looper during startup, so the list holds its rows before it
        // is read.
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher.getName() + " in " + context.getClass().getName());
        // The main screen must contain a ListView with id android.R.id.list, or the loop below
        // fails on null.
        ListView list = activity.findViewById(android.R.id.list);
        // getChildCount counts only the row views laid out on screen, while getCount counts every
        // adapter item, so the two printed numbers can differ.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("row " + i + ": " + texts(list.getChildAt(i)));
        System.out.println("rows: " + list.getCount());
        printButtons(decor);

        // createBitmap throws for a width or height of 0, so the decor must already be laid out,
        // which setup() does.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. If target does not exist,
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * A TextView, which includes a Button, yields its text plus a space and is not searched
     * further. A group joins its children's texts in order, and any other view yields "". For
     * example, a row with a label "A" and a nested group holding "B" gives "A B ".
     */
    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    private static void printButtons(View view) {
        // isShown is false when the button or any ancestor is not visible, so hidden buttons are
        // skipped even though the walk still enters their groups.
        if (view instanceof Button && view.isShown())
            System.out.println("button: " + ((Button) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printButtons(((ViewGroup) view).getChildAt(i));
    }
}

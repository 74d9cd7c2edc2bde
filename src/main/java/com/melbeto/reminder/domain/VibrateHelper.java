/*
 * Plays a repeating vibration pattern on a background thread until stopped. vibrate() starts one
 * thread running mRunnableVibrate if none is running; stop() clears the shared mThreadVibrate
 * field and interrupts that thread, which ends its loop at the next check or sleep. The thread
 * also clears the field when it exits, but only while the field still refers to that thread.
 */
package com.melbeto.reminder.domain;

import android.content.Context;
import android.os.Vibrator;

import com.melbeto.log.MyLog;

public class VibrateHelper
{
    private Vibrator mVibrator;

    public VibrateHelper (Context context)
    {
        mVibrator = (Vibrator) context.getSystemService (Context.VIBRATOR_SERVICE);
    }
    /**
     * Holds the running pattern thread or null; a null here is what lets vibrate() start a new
     * one.
     */
    private Thread mThreadVibrate = null;

    Runnable mRunnableVibrate = new Runnable()
    {
        public void run()
        {
            MyLog.appendLogApp (MyLog.Type.INFORMATION, "start vibrate");
            for (int i = 0;; i++)
            {
                try
                {
                    // Exits before buzzing again if stop() interrupted the thread outside the
                    // sleep.
                    if (Thread.currentThread().isInterrupted())
                        break;
                    int delayAfterVibrateMillis = 1000;
                    int millisecondsToVibrate = 100;
                    // Pulses grow with i: pulses 0 to 4 buzz 100 ms every 2 s, pulses 5 to 9 buzz
                    // 100 ms every 1 s, then 200, 300 and 400 ms for five pulses each, and 500 ms
                    // every second from pulse 25 on. The first 25 pulses therefore span about 30
                    // s.
                    if (i < 5)
                    {
                        delayAfterVibrateMillis = 2000;
                        millisecondsToVibrate = 100;
                    }
                    else if (i < 10)
                    {
                        delayAfterVibrateMillis = 1000;
                        millisecondsToVibrate = 100;
                    }
                    else if (i < 15)
                    {
                        delayAfterVibrateMillis = 1000;
                        millisecondsToVibrate = 200;
                    }
                    else if (i < 20)
                    {
                        delayAfterVibrateMillis = 1000;
                        millisecondsToVibrate = 300;
                    }
                    else if (i < 25)
                    {
                        delayAfterVibrateMillis = 1000;
                        millisecondsToVibrate = 400;
                    }
                    else
                    {
                        delayAfterVibrateMillis = 1000;
                        millisecondsToVibrate = 500;
                    }
                    // Vibrator.vibrate returns at once, so the sleep runs alongside the buzz and
                    // sets the pulse period.
                    mVibrator.vibrate (millisecondsToVibrate);
                    Thread.sleep (delayAfterVibrateMillis);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
            MyLog.appendLogApp (MyLog.Type.INFORMATION, "stop vibrate");
            // Clearing the field lets a later vibrate() start a new pattern; after stop() the field
            // may already hold a newer thread, which is kept.
            if (mThreadVibrate == Thread.currentThread())
                mThreadVibrate = null;
        }
    };
    
    public
    void vibrate ()
    {
        // A call while a pattern is running does nothing, so the pattern does not restart from
        // pulse 0.
        if (mThreadVibrate == null)
        {
            mThreadVibrate = new Thread (mRunnableVibrate);
            mThreadVibrate.start();
        }
    }

    public
    void stop ()
    {
        // local copy: the vibrate thread may reset the field concurrently
        Thread thread = mThreadVibrate;
        // Cleared before the interrupt, so a vibrate() right after this starts a new pattern.
        mThreadVibrate = null;
        if (thread != null)
            thread.interrupt();
    }
}

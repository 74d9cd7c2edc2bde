/*
 * Plays an alarm sound on the first audio stream whose volume can actually be changed, and can
 * ramp that stream's system volume over time. The constructor picks the stream and records its
 * maximum volume and the ringer mode. play resolves a file, a folder, or the default tone and
 * reuses one MediaPlayer. fade sets shared target fields and starts a background thread that steps
 * the stream volume once a second. stop ends both the fade and playback. returnOldVolume restores
 * the volume saved by the first fade and the ringer mode saved at construction.
 */
package com.melbeto.reminder.domain;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;

import com.melbeto.log.MyLog;
import com.melbeto.log.MyLog.Type;
import com.melbeto.reminder.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MediaHelper
{
    private AudioManager mAudioManager;
    private Context mContext;

    private int mStream;
    /**
     * -1 means no volume has been saved yet. After the first fade it holds the stream volume from
     * before any fading and is never reset.
     */
    private int mOldVolume = -1;
    private int mVolumeMax;
    private int mPhoneMode;

    private MediaPlayer mMediaPlayer;
    private OnCompletionListener mOnPlayCompletionListener;

    /**
     * Choosing the stream changes the volume of candidate streams briefly and then restores it.
     * The constructor assumes the audio service exists.
     */
    MediaHelper(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mStream = getAvailableStream();
        mVolumeMax = mAudioManager.getStreamMaxVolume(mStream);
        MyLog.appendLogApp(Type.INFORMATION, "max volume: " + mVolumeMax);
        mPhoneMode = mAudioManager.getRingerMode();
        MyLog.appendLogApp(Type.INFORMATION, "old mode: " + mPhoneMode);
    }

    public int getStreamType() {
        return mStream;
    }

    /**
     * The fallback order is the system alarm tone, then the ringtone, then the alarm sound bundled
     * as a raw resource. A URI counts only if it can be opened.
     */
    private Uri getDefaultAlarmSoundPath() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null || !isUriValid(uri)) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (uri == null || !isUriValid(uri)) {
                uri = Uri.parse("android.resource://com.melbeto.reminder/" + R.raw.alarm);
            }
        }

        return uri;
    }

    //запуск
    public void play(Uri sound, boolean isLoop)
    {
        MyLog.appendLogApp(Type.INFORMATION, "play: " + (sound != null ? sound.toString() : "null"));
        // Because the retry below is made only for a given sound, a failing default sound ends the
        // chain after at most one retry.
        final boolean isDefaultSound = sound == null;
        if (sound == null) {
            sound = getDefaultAlarmSoundPath();
        } else {
            // The URI path is treated as a file path. A path that is not a directory, such as a
            // content URI's path, is played as given.
            final File soundFile = new File(sound.getPath());
            if (soundFile.isDirectory()) {
                final List<File> files = new ArrayList<File>();
                getFiles(soundFile, files);
                if (files.size() > 0) {
                    // Picks a random file from the whole folder tree. For example, with 3 matching
                    // files, nextInt(3) chooses index 0, 1 or 2. An empty tree falls back to the
                    // default sound.
                    sound = Uri.fromFile(files.get(new Random().nextInt(files.size())));
                } else {
                    sound = getDefaultAlarmSoundPath();
                }
            }
        }
        try {
            MyLog.appendLogApp(Type.INFORMATION, "start play: " + sound.toString());
            // The stream type is set only when a player is created, before any data source is
            // attached. A player kept from an earlier play is reset, since a data source can be
            // set only in the idle state.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(mStream);
            } else {
                mMediaPlayer.reset();
            }
            if (mOnPlayCompletionListener != null) {
                mMediaPlayer.setOnCompletionListener(mOnPlayCompletionListener);
            }
            mMediaPlayer.setLooping(isLoop);
            mMediaPlayer.setDataSource(mContext, sound);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            MyLog.appendLogApp(Type.ERROR, "Error start play: " + e.getMessage());
            // if a sound was given, fall back to the default one
            if (!isDefaultSound) {
                play(null, isLoop);
            }
        }
    }

    /**
     * After release the player is null, so the next play creates a fresh one and sets the stream
     * type again.
     */
    public void stop() {
        // Interrupting ends the fade loop, leaving the volume where it was. The field is cleared
        // at once, so a fade right after this starts a new thread.
        if (mThreadFade != null) {
            mThreadFade.interrupt();
            mThreadFade = null;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Changes the player's own left and right gain as a float, separately from the stream volume
     * that fade changes. Calls made while no player exists do nothing, and an
     * IllegalStateException from the player is logged.
     */
    public TimePlayer.OnSetFadeVolume mOnSetFadeVolumeListener =
            new TimePlayer.OnSetFadeVolume() {
                @Override
                public void setFadeVolume(float volume) {
                    if (mMediaPlayer != null) {
                        try {
                            mMediaPlayer.setVolume(volume, volume);
                        } catch (IllegalStateException e) {
                            MyLog.appendLogApp(Type.ERROR, "Error setVolume: " + e.getMessage());
                        }
                    }
                }
            };

    /**
     * The fade fields hold stream-volume units, not percentages. They are written by fade and read
     * by the fade thread.
     */
    private int mFadeVolumeFrom = 0;
    private int mFadeVolumeTo = 0;
    /**
     * The number of volume units added per second. -1 means no fade has been set up yet.
     */
    private double mFadeStep = -1;

    /**
     * fadeVolumeFrom and fadeVolumeTo are percentages, and fadeTime is in seconds. A negative
     * start value means the stream's current level is used.
     */
    public void fade(int fadeVolumeFrom, int fadeVolumeTo, int fadeTime) {
        // A target of 0 or less becomes 100%, and a time of 0 or less becomes 20 seconds.
        if (fadeVolumeTo <= 0) {
            MyLog.appendLogApp(Type.ERROR, "fade to: " + fadeVolumeTo);
            fadeVolumeTo = 100;
        }
        if (fadeTime <= 0) {
            MyLog.appendLogApp(Type.ERROR, "fade in: " + fadeTime);
            fadeTime = 20;
        }
        if (fadeVolumeFrom < 0) {
            final int streamVolume = mAudioManager.getStreamVolume(mStream);
            fadeVolumeFrom = (streamVolume * 100) / mVolumeMax;
        }
        // Integer division truncates. For example, with a maximum of 7 and a current level of 3,
        // 3*100/7 gives 42%, and 42*7/100 gives 2, not 3.
        fadeVolumeFrom = (fadeVolumeFrom * mVolumeMax) / 100;
        fadeVolumeTo = (fadeVolumeTo * mVolumeMax) / 100;

        mFadeVolumeFrom = fadeVolumeFrom;
        mFadeVolumeTo = fadeVolumeTo;
        // The step is negative when fading down and zero when start and target are equal. The
        // thread's loop then does not run, and the target is set at once.
        mFadeStep = (double)(mFadeVolumeTo - mFadeVolumeFrom) / fadeTime;

        //запоминает исходную громкость только один раз
        if (mOldVolume < 0) {
            mOldVolume = mAudioManager.getStreamVolume(mStream);
        }

        MyLog.appendLogApp(Type.INFORMATION, "old volume: " + mOldVolume);
        MyLog.appendLogApp(Type.INFORMATION, "fade from " + mFadeVolumeFrom
                + " to " + mFadeVolumeTo
                + " by " + mFadeStep);
        // The start level is applied right away, before the thread's first one-second sleep.
        setVolume(mFadeVolumeFrom);

        // If a fade thread is already running, this call changes only the shared fields. The
        // running loop keeps its current level and moves toward the new target with the new step.
        if (mThreadFade == null) {
            mThreadFade = new Thread(mRunnableFade);
            mThreadFade.start();
        }
    }

    private Thread mThreadFade = null;
    private Runnable mRunnableFade = new Runnable()
    {
        double mCurrentVolume = -1;

        @Override
        public void run()
        {
            boolean interrupted = false;
            MyLog.appendLogApp(Type.INFORMATION, "start fade");
            mCurrentVolume = mFadeVolumeFrom;
            // Example: from 2 to 7 with step 0.25, the loop runs 19 times and ends at 6.75,
            // because a remaining distance of 0.25 is not greater than the step. The target 7 is
            // then set after the loop.
            while ((Math.abs(mCurrentVolume - mFadeVolumeTo) > mFadeStep) && (mFadeStep > 0))
            {
                try {
                    if (!Thread.currentThread().isInterrupted()) {
                        Thread.sleep(1000);
                        mCurrentVolume += mFadeStep;
                        // The cast truncates, so the stream level rises only when a whole unit is
                        // crossed. For example, 2.25 and 2.5 both set 2.
                        setVolume((int)mCurrentVolume);
                    } else {
                        interrupted = true;
                        break;
                    }
                } catch (InterruptedException e) {
                    interrupted = true;
                    break;
                }
            }
            // An interrupted fade leaves the volume at its last step instead of jumping to the
            // target.
            if (!interrupted) {
                MyLog.appendLogApp(Type.INFORMATION, "set max fade");
                setVolume(mFadeVolumeTo);
            }
            MyLog.appendLogApp(Type.INFORMATION, "stop fade");
            // Cleared so a later fade starts a new thread; after stop the field may already hold
            // a newer thread, which is kept.
            if (mThreadFade == Thread.currentThread())
                mThreadFade = null;
        }
    };

    /**
     * Restores the volume saved by the first fade, if any, and the ringer mode recorded by the
     * constructor. Because mOldVolume is never cleared, later calls restore the same level again.
     */
    public void returnOldVolume()
    {
        if (mOldVolume >= 0) {
            setVolume(mOldVolume);
        }
        int nowMode = mAudioManager.getRingerMode();
        MyLog.appendLogApp(Type.INFORMATION, "now mode: " + nowMode);
        if (nowMode != mPhoneMode) {
            try {
                // Setting the ringer mode can throw, for example a SecurityException when the app
                // lacks Do Not Disturb access. The failure is logged and the volume already
                // restored stays.
                mAudioManager.setRingerMode(mPhoneMode);
            } catch (Exception e) {
                MyLog.appendLogApp(Type.ERROR, "Error set mode back. oldMode: " + mPhoneMode + ", now: " + nowMode);
            }
        }
    }

    public void setOnPlayCompletionListener(OnCompletionListener onPlayCompletionListener) {
        mOnPlayCompletionListener = onPlayCompletionListener;
    }

    //true ест  uri  и его можно открыть
    private boolean isUriValid(Uri uri) {
        // Only an IOException, such as FileNotFoundException, and SecurityException mean the URI
        // is unusable; other exceptions reach the caller. The opened stream is closed again.
        try (InputStream stream = mContext.getContentResolver().openInputStream(uri)) {
            return true;
        } catch (IOException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
    }

    private void setVolume(int volume) {
        MyLog.appendLogApp(Type.INFORMATION, "set volume: " + volume);
        // Flags 0 change the volume without showing volume UI or playing a sound.
        mAudioManager.setStreamVolume(mStream, volume, 0);
    }

    /**
     * Adds the audio files of the folder to files by walking all subfolders recursively. Files are
     * matched by extension, ignoring case.
     */
    private void getFiles(final File folder, final List<File> files)
    {
        // A folder that cannot be listed gives null and adds nothing.
        final File[] fileEntries = folder.listFiles();
        if (fileEntries == null)
            return;
        for (final File fileEntry : fileEntries)
        {
            if (!fileEntry.isDirectory()) {
                final String fileName = fileEntry.getAbsolutePath().toLowerCase();
                if (fileName.endsWith(".mp3")
                        || fileName.endsWith(".wav")
                        || fileName.endsWith(".3gp")
                        || fileName.endsWith(".ogg")
                        || fileName.endsWith(".mp4")
                        || fileName.endsWith(".mid")) {
                    files.add(fileEntry);
                }
            } else {
                // recursive call if it's directory
                getFiles(fileEntry, files);
            }
        }
    }

    // returns first available audio stream - 4, 5 or 3
    private int getAvailableStream()
    {
        // Candidates are tried in the order alarm, notification, music. If none of them can be
        // changed, the alarm stream is kept.
        int stream = AudioManager.STREAM_ALARM;
        if (!isPossibleToChangeVolume(AudioManager.STREAM_ALARM))
        {
            if (isPossibleToChangeVolume(AudioManager.STREAM_NOTIFICATION)) {
                stream = AudioManager.STREAM_NOTIFICATION;
            } else if (isPossibleToChangeVolume(AudioManager.STREAM_MUSIC)) {
                stream = AudioManager.STREAM_MUSIC;
            }
        }
        MyLog.appendLogApp(Type.INFORMATION, "selected audio stream: " + stream);

        return stream;//возращает значение 4 или 5 или 3
    }

    // checks whether it's possible to change volume of stream by it's id
    private boolean isPossibleToChangeVolume(final int stream) {
        try {
            final int streamCurrent = mAudioManager.getStreamVolume(stream);
            final int expectedValue = 3;
            // try set some other value and check is it really was set, sometimes we have no access to change stream volume
            mAudioManager.setStreamVolume(stream, expectedValue, 0);
            final int streamNew = mAudioManager.getStreamVolume(stream);
            mAudioManager.setStreamVolume(stream, streamCurrent, 0);// return back
            return expectedValue == streamNew;
        }
        catch (Exception e) {
            return false;
        }
    }
}

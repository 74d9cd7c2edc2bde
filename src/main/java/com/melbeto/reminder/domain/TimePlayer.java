/*
 * Speaks the current time by playing a chain of raw audio clips taken from a separate voice
 * package. playTime starts a thread that builds the clip list for an intro, the hour and the
 * minute, lowers the volume through the listener to 0.3 and starts the first clip. Each completion
 * then starts the next clip. When the list runs out or stopPlay has set its flag, the player is
 * released, the volume is set back to 1 and the finish listener runs. mInPlay keeps runs from
 * overlapping.
 */
package com.melbeto.reminder.domain;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.melbeto.log.MyLog;
import com.melbeto.log.MyLog.Type;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class TimePlayer {
	private MediaPlayer mMediaPlayer;
	private Thread mThreadPlayTime = null;
	private ArrayList<Uri> mFilesToPlay = new ArrayList<Uri>();
	private int mCurrentUriIndex = 0;
	private boolean mInPlay = false;
	// if stopPlay is Pressed for player resource
	private boolean mStopPlay = false;

	private OnSetFadeVolume mOnSetVolumeListener;
	private OnFinishListener mFinishListener;
	private int mStream = AudioManager.STREAM_ALARM;

	// package name with the spoken time sounds
	private static String mPackName = "com.melbeto.reminderrussianvoice";

	public interface OnSetFadeVolume {
		void setFadeVolume(float volume);
	}

	public interface OnFinishListener {
		void onFinish ();
	}

	public TimePlayer(int stream) {
		mStream = stream;
	}

	public void setOnVolumeListener(OnSetFadeVolume listener) {
		this.mOnSetVolumeListener = listener;
	}

	public void setOnFinishListener(OnFinishListener listener){
		this.mFinishListener = listener;
	}

	public static String getVoicePackName() {
		return mPackName;
	}

	/**
	 * Ignored while a run is in progress; a new thread starts only after the previous run cleared
	 * its thread reference.
	 */
	public synchronized void playTime() {
		if(! mInPlay) {
			mInPlay = true;
			mStopPlay = false;
			if (mThreadPlayTime == null) {
				mThreadPlayTime = new Thread(mRunnablePlayTime);
				mThreadPlayTime.start();
			}
		}
	}

	public boolean getInPlay() {
		return mInPlay;
	}

	/**
	 * Only sets a flag; the current clip plays to its end, and the chain stops at the next clip
	 * boundary.
	 */
	public void stopPlay() {
		mStopPlay = true;
	}

	// playtime thread
	private Runnable mRunnablePlayTime = new Runnable() {
		public void run() {

			MyLog.appendLogApp(Type.INFORMATION, "start playTime");

			mMediaPlayer = new MediaPlayer();

			mMediaPlayer.setAudioStreamType(mStream);
			mMediaPlayer.setLooping(false);

			mFilesToPlay.clear();
			mCurrentUriIndex = 0;

			Calendar cal = Calendar.getInstance();
			mFilesToPlay.addAll(getUri("intro"));
			// At 7:05 this looks up the string resources "h7" and then "m5".
			mFilesToPlay.addAll(getUri("h" + cal.get(Calendar.HOUR_OF_DAY)));
			mFilesToPlay.addAll(getUri("m" + cal.get(Calendar.MINUTE)));

			if (mOnSetVolumeListener != null)
				mOnSetVolumeListener.setFadeVolume(0.3f);

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					playNextUri();
				}
			});
			 // Only the first clip starts here; the thread then ends, and later clips start from
			 // completion callbacks.
			 playNextUri();

			MyLog.appendLogApp(Type.INFORMATION, "stop playTime");

			mThreadPlayTime = null;
		}
	};

	/**
	 * The index advances before each attempt, so null entries and clips that fail to load are
	 * skipped by recursing to the next one.
	 */
	private void playNextUri() {

		if(mCurrentUriIndex < mFilesToPlay.size() && ! mStopPlay) {
			try {
				Uri uri = mFilesToPlay.get(mCurrentUriIndex++);
				if (uri != null) {
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(AlarmsModel.getAppContext(), uri);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				} else {
					playNextUri();
				}
			} catch (Exception e) {
				MyLog.appendLogApp(Type.ERROR, "Error playTime: " + e.getMessage());
				// A clip that cannot be played is skipped like a null entry.
				playNextUri();
			}
		} else {
			mMediaPlayer.release();
			mMediaPlayer = null;

			mInPlay = false;
			if (mOnSetVolumeListener != null)
				mOnSetVolumeListener.setFadeVolume(1f);
			if(mFinishListener != null)
				mFinishListener.onFinish();
		}
	}

	/**
	 * The string resource named path holds raw resource names separated by semicolons. Each name
	 * that exists as a raw resource becomes an android.resource URI, so "a;b" gives two clips when
	 * both exist. A missing package or string gives an empty list.
	 */
	private Collection<Uri> getUri(String path) {
		Collection<Uri> uris = new ArrayList<Uri>();

		PackageManager packageManager = AlarmsModel.getAppContext().getPackageManager();

		Resources resources = null;
		try {
			resources = packageManager.getResourcesForApplication(mPackName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if(resources != null)
		{
			int resId = resources.getIdentifier(path,"string", mPackName);

			if(resId > 0){
				String[] filenames = resources.getString(resId).split("\\;");
				String clipsLog = "";
				for(String file : filenames)
				{

					resId = resources.getIdentifier(file, "raw", mPackName);
					clipsLog += file + " " + resId + " ";
					if (resId > 0)
						uris.add(Uri.parse("android.resource://"+mPackName+"/raw/"+ resId));
				}

				MyLog.appendLogApp(Type.INFORMATION, clipsLog);
			}
		}

		return uris;
	}
}

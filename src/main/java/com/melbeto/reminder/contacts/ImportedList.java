package com.melbeto.reminder.contacts;

import android.content.Context;
import android.util.Log;

import com.melbeto.log.MyLog;
import com.melbeto.reminder.domain.AlarmsModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps "date eventId" keys (date as "yyyy-MM-dd" of the occurrence) for events already imported,
 * so the same event on the same date is not imported twice.
 */
public class ImportedList {
	private List<String> mImported = new ArrayList<String>();
	private int mCurYear = Calendar.getInstance().get(Calendar.YEAR);
	private static String FILE_NAME = "imported_events.txt";
	private String mFileName;
	
	public ImportedList() {

	}
	
	public void addImported(int eventId, String date) {
		mImported.add(getKey(eventId, date));
	}
	
	/**
	 * Exact string match, so the date must be formatted the same way as when it was added.
	 */
	public boolean isImported(int eventId, String date) {
		return mImported.contains(getKey(eventId, date));
	}
	
	String getKey(int eventId, String date) {
		return date + " " + eventId;
	}
	
	/**
	 * Replaces the list only when the file exists; otherwise the in-memory entries stay. It also
	 * sets mFileName, which saveToFile writes to, so this must run before any save.
	 */
	public void readFromFile() {
		Context c = AlarmsModel.getAppContext();
		File file = c.getFileStreamPath(FILE_NAME);
		mFileName = file.getAbsolutePath();
		String line;
		if (file.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(mFileName))) {
				mImported.clear();
				while ((line = br.readLine()) != null) {
					if (line.length() > 0)
						mImported.add(line);
				}
			} catch (IOException e) {
				MyLog.appendLogApp(MyLog.Type.ERROR, "Error read imported events: " + e.getMessage() + " trace: "
						+ Log.getStackTraceString(e));
			}
		}		
	}
	
	public void saveToFile() {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(mFileName))) {
			for (String s : mImported) {
				// The first four characters of each entry are the year of the event date, since
				// getKey puts the date first.
				int year = Integer.parseInt(s.substring(0, 4));
				// Entries whose year is before the current one are left out of the file.
				if (year >= mCurYear) {
					bw.append(s);
					bw.newLine();
				}
			}
			bw.flush();
		} catch (IOException e) {
			MyLog.appendLogApp(MyLog.Type.ERROR, "Error save imported events: " + e.getMessage() + " trace: "
					+ Log.getStackTraceString(e));
		}
	}
	
	public static void deleteFile() {
		Context c = AlarmsModel.getAppContext();
		File file = c.getFileStreamPath(FILE_NAME);
		if (file.exists()) {
			file.delete();
		}
	}

}

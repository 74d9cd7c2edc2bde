/*
 * Stores the alarm list as XML in the app's private files. loadAlarms parses the main file into
 * Alarm objects through a SAX handler and, when that succeeds, copies the file over a backup; when
 * it fails, it parses the backup instead. saveAlarms writes the list back with an XmlSerializer,
 * using the same attribute names the handler reads, so the two methods must change together. The
 * file paths and the Context are static and shared by every instance. The paths are set lazily by
 * getDBFileName, so exportAlarms and importAlarms rely on an earlier load or save having set them.
 */
package com.melbeto.reminder.dataaccess;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.melbeto.log.MyLog;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class AlarmsXML {
	/**
	 * Main and backup paths stay null until the first getDBFileName call, which sets both
	 * together.
	 */
	private static String mPathToFile = null;
	private static String mPathToFileBackup;
	/**
	 * Static, so each new AlarmsXML replaces, for every instance, the Context used for Toasts, for
	 * the export directory and for the getDBFileName fallback.
	 */
	private static Context mContext;

	private static final String DB_FILE_NAME = "alarms.xml";
	private static final String DB_BACKUP_FILE_NAME = "alarms_backup.xml";
	private static final String DB_EXPORT_FILE_NAME = "hmremalarms.xml";

	public static String getDBFileName() {
		if (mPathToFile == null) {
			Context c = AlarmsModel.getAppContext();
			// Falls back to the Context given to the latest constructor when the model has no
			// application context.
			if (c == null) c = AlarmsXML.mContext;
			mPathToFile = c.getFileStreamPath(AlarmsXML.DB_FILE_NAME).getAbsolutePath();
			mPathToFileBackup = c.getFileStreamPath(AlarmsXML.DB_BACKUP_FILE_NAME).getAbsolutePath();
		}
		return mPathToFile;
	}

	public AlarmsXML(Context context) {
		AlarmsXML.mContext = context;
	}

	public synchronized boolean loadAlarms(ArrayList<Alarm> items) {
		// Calling getDBFileName in this condition also sets mPathToFileBackup, which the next
		// lines need. A missing main file counts as a successful load with an empty list.
		if (loadAlarms(items, AlarmsXML.getDBFileName())) {
			// The copy runs only after the main file parsed without error, so a file that fails to
			// parse never overwrites the backup.
			copyFile(AlarmsXML.getDBFileName(), AlarmsXML.mPathToFileBackup);
			return true;
		}
		// If there are errors - load from backup
		loadAlarms(items, AlarmsXML.mPathToFileBackup);
		return false;
	}	// loadAlarms

	private synchronized boolean loadAlarms(ArrayList<Alarm> items, String fileName) {
		MyLog.appendLogApp(MyLog.Type.INFORMATION, "loadAlarms");
		// Clearing first means a backup load replaces any Alarms added before the main file
		// failed.
		items.clear();

		// For Input
		File file = new File(fileName);
		if (file.exists()) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = null;
			try {
				parser = factory.newSAXParser();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}

			DefaultHandler handler = new DefaultHandler() {

				// The Alarm being filled between its start and end tags; null outside an Alarm
				// element.
				private Alarm mCurItem = null;

				// External entities are never resolved
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}	// resolveEntity

				public void characters(char[] ch, int start, int length) {
				}	// characters

				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// Only an Alarm tag creates an item, and attributes of any other element
					// inside an Alarm would also be applied to it. The root Words element that
					// saveAlarms writes has no attributes, so the loop does nothing while mCurItem
					// is null.
					if (mCurItem == null) {
						if (qName.equals("Alarm")) {
							mCurItem = new Alarm();
						}
					}
					for (int aInd = 0; aInd < attributes.getLength(); aInd ++) {
						String attrName = attributes.getQName(aInd);
						String attrVal = attributes.getValue(aInd);
						// Only a ParseException from the two date attributes is caught here, and
						// it skips just that value. A NumberFormatException from a numeric
						// attribute, or an index error from a too-short flag string, escapes
						// startElement and aborts the whole parse, so the load returns false.
						try {
							// Unknown attribute names are ignored; both name and mame set the
							// name.
							if (attrName.equals("id")) mCurItem.setId(attrVal);
							else if (attrName.equals("on")) mCurItem.setOn(Boolean.parseBoolean(attrVal));
							else if (attrName.equals("occurs")) mCurItem.setOccurString(attrVal);
							else if (attrName.equals("name")) mCurItem.setName(attrVal);
							else if (attrName.equals("mame")) mCurItem.setName(attrVal);
							else if (attrName.equals("hour")) mCurItem.setHour(Byte.parseByte(attrVal));
							else if (attrName.equals("minute")) mCurItem.setMinute(Byte.parseByte(attrVal));
							else if (attrName.equals("hourEnd")) mCurItem.setHourEnd(Byte.parseByte(attrVal));
							else if (attrName.equals("minuteEnd")) mCurItem.setMinuteEnd(Byte.parseByte(attrVal));
							else if (attrName.equals("year")) mCurItem.setYear(Integer.parseInt(attrVal));
							else if (attrName.equals("month")) mCurItem.setMonth(Byte.parseByte(attrVal));
							else if (attrName.equals("day")) mCurItem.setDay(Byte.parseByte(attrVal));
							else if (attrName.equals("daysOfWeek")) {
								// Character i sets day flag i: '1' is true and any other character
								// false, so a string starting "101" sets flags 0 and 2 and clears
								// flag 1. The string needs at least DAY_IN_WEEK_COUNT characters.
								for (int i = 0; i < Alarm.DAY_IN_WEEK_COUNT; i++) {
									mCurItem.getDaysOfWeek()[i] = (attrVal.charAt(i) == '1');
								}
							} else if (attrName.equals("months")) {
								// Same encoding for the month flags, one character per index up to
								// MONTH_COUNT.
								for (int i = 0; i < Alarm.MONTH_COUNT; i++) {
									mCurItem.getMonths()[i] = (attrVal.charAt(i) == '1');
								}
							} else if (attrName.equals("showOnWidget")) mCurItem.setShowInWidget(Boolean.parseBoolean(attrVal));
							else if (attrName.equals("showAsTimer")) mCurItem.setShowAsTimer(Boolean.parseBoolean(attrVal));
							else if (attrName.equals("timerFormat")) mCurItem.setTimerFormat(Integer.parseInt(attrVal));
							else if (attrName.equals("volumeFrom")) mCurItem.setVolumeFrom(Integer.parseInt(attrVal));
							else if (attrName.equals("volumeTo")) mCurItem.setVolumeTo(Integer.parseInt(attrVal));
							else if (attrName.equals("volumeIn")) mCurItem.setVolumeIn(Integer.parseInt(attrVal));
							else if (attrName.equals("playbackTime")) mCurItem.setPlaybackTime(Integer.parseInt(attrVal));
							else if (attrName.equals("countRepeat")) mCurItem.setCountRepeat(Integer.parseInt(attrVal));
							else if (attrName.equals("repeatAfter")) mCurItem.setRepeatAfter(Integer.parseInt(attrVal));
							else if (attrName.equals("repeat")) mCurItem.setRepeat(Integer.parseInt(attrVal));
							else if (attrName.equals("vibra")) mCurItem.setVibra(Boolean.parseBoolean(attrVal));
							else if (attrName.equals("playTime")) mCurItem.setPlayTime(Boolean.parseBoolean(attrVal));
							else if (attrName.equals("soundDefault")) mCurItem.setSoundDefault(Boolean.parseBoolean(attrVal));
							else if (attrName.equals("removeAfterGoOff")) mCurItem.setRemoveAfterGoOff(Boolean.parseBoolean(attrVal));
							else if (attrName.equals("closeAfterFinishPlay")) mCurItem.setCloseAfterFinishPlay(Boolean.parseBoolean(attrVal));
							else if (attrName.equals("soundFile")) mCurItem.setSoundFile(attrVal);
							else if (attrName.equals("shortName")) mCurItem.setShortName(attrVal);
							else if (attrName.equals("periodMinutes")) mCurItem.setPeriodMinutes(Integer.parseInt(attrVal));
							else if (attrName.equals("calendarId")) mCurItem.setCalendarId(Long.parseLong(attrVal));
							else if (attrName.equals("reminderDate")) mCurItem.setReminderDate(Alarm.DateTimeFormat.parse(attrVal), false);
							else if (attrName.equals("skipDate")) mCurItem.setSkipDate(Alarm.DateTimeFormat.parse(attrVal));
						} catch (ParseException e) {
							MyLog.appendLogApp(MyLog.Type.ERROR, "Error parse value: " + attrVal + ". Message: " + e.getMessage());
						}
					// for (attributes)
					}
				}	// startElement



				public void endElement(String uri, String localName, String qName) {
					// Adding on the closing tag and then clearing mCurItem lets the next Alarm
					// start tag build a fresh object.
					if (qName.equals("Alarm")) {
						if (mCurItem != null) {
							items.add(mCurItem);
							mCurItem = null;
						}
					}
				}	// endElement

			};	// DefaultHandler


			try {
				Log.i("", "Start parse XML");
				if (parser != null) parser.parse(file, handler);
				Log.i("", "Finish parse XML");
			} catch (Exception e) {
				MyLog.appendLogApp(MyLog.Type.ERROR, "Error parse " + e.getMessage() + " trace: "
						+ Log.getStackTraceString(e));
				Log.e("", "Error parse Input file " +
						AlarmsXML.mPathToFile + ". " + e.getMessage());
				Toast.makeText(mContext, "Error parse Input file " +
						AlarmsXML.mPathToFile + ". " + e.getMessage(), Toast.LENGTH_SHORT).show();
				return false;
			}
		}	// if (file.exists())
		MyLog.appendLogApp(MyLog.Type.INFORMATION, "loadAlarms end");
		return true;
	}

	/**
	 * Overwrites the main file with itemsOthers in list order. The backup is not touched here; it
	 * is refreshed by the next successful loadAlarms.
	 */
	public synchronized boolean saveAlarms(List<Alarm> itemsOthers) {
		MyLog.appendLogApp(MyLog.Type.INFORMATION, "saveAlarms");
		FileOutputStream fos = null;
		try {
			// getDBFileName sets the paths if no load has run yet. If the file cannot be opened,
			// nothing is written and the method returns false.
			fos = new FileOutputStream(getDBFileName());
		} catch (FileNotFoundException e) {
			return false;
		}

		XmlSerializer serializer = Xml.newSerializer();
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		try {
			serializer.setOutput(fos, "UTF-8");
			serializer.startDocument("UTF-8", true);
			// The loader ignores the root's name and acts only on Alarm elements.
			serializer.startTag(null, "Words");

	        for (Alarm item : itemsOthers) {
	    		serializer.startTag("", "Alarm");
	    		serializer.attribute(null, "id", item.getId());
	    		// Some attributes are omitted unless their value qualifies: calendarId only above
	    		// -1, shortName only when non-empty, hourEnd and minuteEnd only when not -1,
	    		// periodMinutes only above 0, the dates and soundFile only when non-null, and the
	    		// last two flags only when true. On load, omitted fields keep the value a new
	    		// Alarm starts with.
	    		if (item.getCalendarId() > -1) serializer.attribute(null, "calendarId", Long.toString(item.getCalendarId()));
	    		serializer.attribute(null, "on", Boolean.toString(item.getOn()));
	    		serializer.attribute(null, "occurs", item.getOccursString());
	    		serializer.attribute(null, "name", item.getName());
	    		if (item.getShortName().length() > 0) serializer.attribute(null, "shortName", item.getShortName());
	    		serializer.attribute(null, "hour", Byte.toString(item.getHour()));
	    		serializer.attribute(null, "minute", Byte.toString(item.getMinute()));
	    		if (item.getHourEnd() != -1) serializer.attribute(null, "hourEnd", Byte.toString(item.getHourEnd()));
	    		if (item.getMinuteEnd() != -1) serializer.attribute(null, "minuteEnd", Byte.toString(item.getMinuteEnd()));
	    		serializer.attribute(null, "year", Integer.toString(item.getYear()));
	    		serializer.attribute(null, "month", Byte.toString(item.getMonth()));
	    		serializer.attribute(null, "day", Byte.toString(item.getDay()));

	    		if (item.getPeriodMinutes() > 0) serializer.attribute(null, "periodMinutes", Integer.toString(item.getPeriodMinutes()));
	    		// Builds one '0' or '1' per flag in index order; flags true, false, true give
	    		// "101", the form the loader's daysOfWeek and months parsing expects.
	    		String flags = "";
	    		for (int i = 0; i < Alarm.DAY_IN_WEEK_COUNT; i ++)
	    			flags += item.getDaysOfWeek()[i] ? '1' : '0';
	    		serializer.attribute(null, "daysOfWeek", flags);

	    		flags = "";
	    		for (int i = 0; i < Alarm.MONTH_COUNT; i ++)
	    			flags += item.getMonths()[i] ? '1' : '0';
	    		serializer.attribute(null, "months", flags);
	    		serializer.attribute(null, "showOnWidget", Boolean.toString(item.getShowInWidget()));
	    		serializer.attribute(null, "showAsTimer", Boolean.toString(item.getShowAsTimer()));
	    		serializer.attribute(null, "timerFormat", Integer.toString(item.getTimerFormat()));
	    		if (item.getReminderDate() != null)
	    			serializer.attribute(null, "reminderDate", Alarm.DateTimeFormat.format(item.getReminderDate()));
	    		if (item.getSkipDate() != null)
	    			serializer.attribute(null, "skipDate", Alarm.DateTimeFormat.format(item.getSkipDate()));


	    		if (item.getSoundFile() != null) serializer.attribute(null, "soundFile", item.getSoundFile());
	    		serializer.attribute(null, "volumeFrom", Integer.toString(item.getVolumeFrom()));
	    		serializer.attribute(null, "volumeTo", Integer.toString(item.getVolumeTo()));
	    		serializer.attribute(null, "volumeIn", Integer.toString(item.getVolumeIn()));
	    		serializer.attribute(null, "playbackTime", Integer.toString(item.getPlaybackTime()));
	    		serializer.attribute(null, "countRepeat", Integer.toString(item.getCountRepeat()));
	    		serializer.attribute(null, "repeatAfter", Integer.toString(item.getRepeatAfter()));
	    		serializer.attribute(null, "repeat", Integer.toString(item.getRepeat()));
	    		serializer.attribute(null, "vibra", Boolean.toString(item.getVibra()));
	    		serializer.attribute(null, "playTime", Boolean.toString(item.getPlayTime()));
	    		serializer.attribute(null, "soundDefault", Boolean.toString(item.getSoundDefault()));
	    		if (item.getRemoveAfterGoOff()) serializer.attribute(null, "removeAfterGoOff", Boolean.toString(item.getRemoveAfterGoOff()));
	    		if (item.getCloseAfterFinishPlay()) serializer.attribute(null, "closeAfterFinishPlay", Boolean.toString(item.getCloseAfterFinishPlay()));

	    		serializer.endTag("", "Alarm");
	    	}

	        // end words tag
	        serializer.endTag(null, "Words");

	        // end document
	        serializer.endDocument();
		    serializer.flush();

		    fos.close();
		} catch (Exception e) {
	        e.printStackTrace();
	        // Serialization failures are rethrown unchecked, so callers get an exception rather
	        // than false.
	        throw new RuntimeException(e);
	    } finally {
			try {
				// Closes the stream on the exception path too; closing a FileOutputStream a second
				// time has no effect.
				fos.close();
			} catch (IOException e) {
			}
		}

		return true;
	}	// saveAlarms

	// ----------------------------------------------
	// Export alarms in Documents directory
	// ----------------------------------------------
	public boolean exportAlarms() {
		// Copies the main file into the app's external Documents directory under a fixed name, and
		// only while external storage is mounted. mPathToFile must already be set by
		// getDBFileName.
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			File exportFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), DB_EXPORT_FILE_NAME);
			if (FileUtil.copyFile(AlarmsXML.mPathToFile, exportFile.getAbsolutePath()))
				return true;
		}

		return false;
	}

	// ----------------------------------------------
	// Import alarms from Documents directory
	// ----------------------------------------------
	public boolean importAlarms() {
		boolean res = false;
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			File exportFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), DB_EXPORT_FILE_NAME);
			// Replaces the main alarms file with the exported copy. The in-memory list is not
			// reloaded, so loadAlarms must be called to see the imported Alarms.
			res = FileUtil.copyFile(exportFile.getAbsolutePath(), AlarmsXML.mPathToFile);
		}

		return res;
	}

	/**
	 * Copies the whole file through one buffer sized by available() and a single read. Each
	 * failure shows a short Toast and returns false, and finally closes whichever streams were
	 * opened.
	 */
	private boolean copyFile(String fileName, String outputFileName) {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			try {
				fis = new FileInputStream(fileName);
			} catch (FileNotFoundException e) {
				Toast.makeText(mContext, "Input file " + fileName +
						" not found", Toast.LENGTH_SHORT).show();
				return false;
			}
			try {
				fos = new FileOutputStream(outputFileName);
			} catch (FileNotFoundException e) {
				Toast.makeText(mContext, "Output file not found: " +
						e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				return false;
			}

			int size;
			try {
				size = fis.available();
			} catch (IOException e) {
				Toast.makeText(mContext, "Error Reading File (getting length)",
						Toast.LENGTH_SHORT).show();
				return false;
			}

			byte[] bytes = new byte[size];

			try {
				fis.read(bytes);
			} catch (IOException e) {
				Toast.makeText(mContext, "Error Reading File",
						Toast.LENGTH_SHORT).show();
				return false;
			}

			fos.write(bytes);

			fis.close();
			fos.close();
		} catch (IOException e) {
			Toast.makeText(mContext, "Error copying file",
					Toast.LENGTH_SHORT).show();
			return false;
		} finally {
			try {
				if (fis != null) fis.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
			}
		}

		return true;

	}	// copyFile


}	// class AlarmsXML

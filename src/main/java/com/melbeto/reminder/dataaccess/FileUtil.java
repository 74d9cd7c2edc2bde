/*
 * Static file helpers. copyFile duplicates a file's bytes and reports any failure as false. The
 * settings pair moves each String, boolean and int entry of the default SharedPreferences to and
 * from an XML file in the app's external Documents directory. exportSettings writes a Settings
 * root with one element per entry, whose tag names the type and whose Name attribute holds the
 * key. importSettings parses that format with a SAX handler and stores each entry as its element
 * closes.
 */
package com.melbeto.reminder.dataaccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class FileUtil {

	// ----------------------------------------------
	// Copy file
	// ----------------------------------------------
	public static boolean copyFile(String fileName, String outputFileName) {
		// Reads the whole source through a buffer sized by available() and one read, then writes
		// it to the output, which is created or truncated. A missing file or an I/O error returns
		// false, and finally closes whichever streams were opened.
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			try {
				fis = new FileInputStream(fileName);
			} catch (FileNotFoundException e) {
				return false;
			}
			try {
				fos = new FileOutputStream(outputFileName);
			} catch (FileNotFoundException e) {
				return false;
			}

			int size;
			try {
				size = fis.available();
			} catch (IOException e) {
				return false;
			}

			byte[] bytes = new byte[size];

			try {
				fis.read(bytes);
			} catch (IOException e) {
				return false;
			}

			fos.write(bytes);

			fis.close();
			fos.close();
		} catch (IOException e) {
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

	// ----------------------------------------------
	// Export to file in Documents directory
	// ----------------------------------------------
	public static boolean exportSettings(Context c, String fileName) {
		// Returns false when external storage is not mounted or the file cannot be created;
		// otherwise the file is overwritten.
		boolean res = false;
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			File file;
			FileOutputStream fos = null;
			try {
				file = new File(c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName);
				fos = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				return false;
			}

			SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(c);
			// Only values whose exact class is String, Boolean or Integer are written. Other
			// preference types, such as long, float or string sets, are left out, so an import
			// cannot restore them.
			Map<String, ?> items = settingsPref.getAll();

			XmlSerializer serializer = Xml.newSerializer();
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			try {
				serializer.setOutput(fos, "UTF-8");
				serializer.startDocument("UTF-8", true);
		        serializer.startTag(null, "Settings");

				for (Map.Entry<String, ?> entry : items.entrySet()) {
					// String values go in the element text, where the serializer escapes them.
					// Boolean and int values go in a Value attribute, and importSettings reads
					// them from there.
					if (entry.getValue().getClass() == String.class) {
				        serializer.startTag(null, "String");
					    serializer.attribute(null, "Name", entry.getKey());
					    serializer.text(entry.getValue().toString());
				        serializer.endTag(null, "String");
					}

					if (entry.getValue().getClass() == Boolean.class) {
				        serializer.startTag(null, "boolean");
					    serializer.attribute(null, "Name", entry.getKey());
					    serializer.attribute(null, "Value", entry.getValue().toString());
				        serializer.endTag(null, "boolean");
					}

					if (entry.getValue().getClass() == Integer.class) {
				        serializer.startTag(null, "int");
					    serializer.attribute(null, "Name", entry.getKey());
					    serializer.attribute(null, "Value", entry.getValue().toString());
				        serializer.endTag(null, "int");
					}
				}

		        // end settings tag
		        serializer.endTag(null, "Settings");

		        // end document
		        serializer.endDocument();
			    serializer.flush();

			    fos.close();
			    res = true;
			} catch (Exception e) {
		        e.printStackTrace();
		        // Serialization errors are rethrown unchecked rather than returned as false.
		        throw new RuntimeException(e);
		    }

		}

		return res;
	}

	// ----------------------------------------------
	// Import from file in Documents directory
	// ----------------------------------------------
	public static boolean importSettings(Context c, String fileName) {
		// Entries are merged into the existing preferences; keys absent from the file keep their
		// current values.
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);

		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			File file = new File(c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName);
			// A missing file or unmounted storage returns false without touching the preferences.
			if (file.exists()) {
				// ---------------------------------
				// Import from xml
				// ---------------------------------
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

					// The flags record which typed element is open; curName and curValue hold its
					// key and value until endElement stores them.
					private boolean boolItem = false;
					private boolean intItem = false;
					private boolean stringItem = false;
					private String curName;
					private String curValue;

					// External entities are never resolved
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}	// resolveEntity

					public void characters(char[] ch, int start, int length) {
						// Only String elements take text. The text may arrive in several chunks,
						// which are appended, so chunks "ab" and "c" give "abc".
						if (stringItem) {
							String newString = new String(ch, start, length);
							curValue += newString;
						}
					}	// characters

					public void startElement(String uri, String localName, String qName, Attributes attributes) {
						boolItem = qName.equals("boolean");
						intItem = qName.equals("int");
						stringItem = qName.equals("String");
						// Reset on every start tag so a value never carries over from the previous
						// element; boolean and int take theirs from the Value attribute.
						curValue = "";
						for (int aInd = 0; aInd < attributes.getLength(); aInd ++) {
							String attrName = attributes.getQName(aInd);
							String attrVal = attributes.getValue(aInd);
							if (attrName.equals("Name")) curName = attrVal;
							else if (attrName.equals("Value")) curValue = attrVal;
						// for (attributes)
						}
					}	// startElement



					public void endElement(String uri, String localName, String qName) {
						// put to settings
						SharedPreferences.Editor editor = sharedPref.edit();
						if (stringItem) editor.putString(curName, curValue);
						else if (intItem) editor.putInt(curName, Integer.parseInt(curValue));
						else if (boolItem) editor.putBoolean(curName, Boolean.parseBoolean(curValue));
						editor.commit();
						// the item is stored, text up to the next element belongs to no item
						boolItem = false;
						intItem = false;
						stringItem = false;
					}	// endElement

				};	// DefaultHandler


				try {
					// Any exception from the parser or the handler makes the method return false.
					if (parser != null) parser.parse(file, handler);
				} catch (Exception e) {
					return false;
				}
			}	// if (file.exists())
			else
				return false;
		}
		else
			return false;

		return true;
	}


}	// class FileUtil

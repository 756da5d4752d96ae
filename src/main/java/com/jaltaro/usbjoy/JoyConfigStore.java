/*
 * Persists joystick settings in Android SharedPreferences and moves them to and from XML files in
 * a USBJoyData folder on external storage. Global options (analog, Wii sensitivity, offsets) live
 * in one prefs file. Each device's button bindings live in a prefs file named
 * JoyPrefsFile_<vendorId>_<productId>_<mode>, which saveJoystickConfig writes and
 * loadJoystickConfig reads back into the thread's bindings list. Export copies that prefs file's
 * XML to <exportName>_JoyPrefsFile_...xml. Import and default import parse such XML through
 * importPrefsXml into the device prefs, then call loadJoystickConfig. Static flags keep save,
 * import and export calls from overlapping.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

public class JoyConfigStore {
	/**
	 * Name of the prefs file for global options; per-device bindings use their own JoyPrefsFile_
	 * names instead.
	 */
	static String prefsName = "JoystickCenter";
	/**
	 * Set for the duration of saveJoystickConfig; a call arriving while it is set returns without
	 * saving.
	 */
	static boolean saving = false;
	/**
	 * Shared by importFromSdCard and importDefaultPrefs, so while either runs the other returns
	 * without importing.
	 */
	static boolean importing = false;
	/**
	 * Set while exportToSdCard runs; an overlapping export call is skipped.
	 */
	static boolean exporting = false;

	/**
	 * Creates USBJoyData at the external storage root, including parent directories, only when it
	 * is absent, and makes it readable by every user rather than just the owner.
	 */
	public static void ensureDataDirectory() {
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File dataDir = new File(sdcardPath + "/" + "USBJoyData");
		if (!dataDir.exists()) {
			dataDir.mkdirs();
			dataDir.setReadable(true, false);
		}
	}

	/**
	 * Copies each asset under prefs_sdcard into USBJoyData unless a file of that name is already
	 * there, so presets the user has changed are not overwritten. It then deletes three specific
	 * preset files from the folder on every call. An empty asset folder returns before the
	 * deletions.
	 */
	public static void installSdCardPresets(Context context) {
                try {
                    if (!sdDataDirectoryExists()) { ensureDataDirectory(); }
                        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String dataPath = sdcardPath + "/" + "USBJoyData";
                        AssetManager assets = context.getAssets();
                        String[] files = assets.list("prefs_sdcard");
                        if (files.length == 0)
                            return;
                        for (int i=0 ; i<files.length ; i++) {
                            String file = dataPath + "/" + files[i];
                            if (!new File(file).exists()) {
                                // A failed copy is printed and the loop moves on to the next
                                // asset.
                                try
				{
                                    InputStream in = assets.open("prefs_sdcard" + "/" + files[i]);
                                    OutputStream out = new FileOutputStream(dataPath + "/" + files[i]);
                                    copyStream(in, out);
                                    in.close();
                                    out.flush();
                                    out.close();
                                } catch (Exception e) { e.printStackTrace(); }
                            }
			}
                        // These deletions run after the copy loop and their results are not
                        // checked, so a file that is already gone causes no error.
                        try
			{
                            String file = dataPath + "/" + "Logitech-F310_JoyPrefsFile_1133_49693_0.xml";
                            (new File(file)).delete();
                            file = dataPath + "/" + "Wii-Wireless-1stPlayer_JoyPrefsFile_1406_774_0.xml";
                            (new File(file)).delete();
                            file = dataPath + "/" + "Wii-Wireless-2ndPlayer_JoyPrefsFile_1406_774_1.xml";
                            (new File(file)).delete();
			} catch (Exception e) {}
                    } catch (Exception e)
		    {
                        Log.e("", e.getMessage());
		    }
	}

	/**
	 * Stored under the key wii_sensivity in the global prefs; loadWiiSensitivity reads the same
	 * spelling, so both must change together.
	 */
	public static void saveWiiSensitivity(Context context, float sensitivity) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putFloat("wii_sensivity", sensitivity);
		editor.commit();
	}

	/**
	 * Stored as offset_x in the global prefs and read back by loadOffsetX, which defaults to 0.
	 */
	public static void saveOffsetX(Context context, int offsetX) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("offset_x", offsetX);
		editor.commit();
	}

	/**
	 * Writes every binding of the thread to the prefs file
	 * JoyPrefsFile_<vendorId>_<productId>_<mode>; vendor 1, product 2, mode 0 gives
	 * JoyPrefsFile_1_2_0. Each binding field goes under a key suffixed with its list index, and
	 * button_count records how many bindings there are, so loadJoystickConfig knows how far to
	 * read. A null thread or a save already in progress does nothing.
	 */
	public static void saveJoystickConfig(Context context, JoystickThread joystickThread) {
		if ((joystickThread != null) && (!saving)) {
			saving = true;
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					"JoyPrefsFile_" + joystickThread.vendorId + "_" + joystickThread.productId + "_" + joystickThread.mode, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt("communicationBuffLen", joystickThread.communicationBufferLength);
			// Entries left over from a longer earlier save are not removed, but load reads only
			// indices below this count, so they are ignored.
			editor.putInt("button_count", joystickThread.bindings.size());
			for (int i = 0; i < joystickThread.bindings.size(); i++) {
				editor.putInt("VendorID_" + i, ((JoystickData) joystickThread.bindings.get(i)).vendorId);
				editor.putInt("ProductID_" + i, ((JoystickData) joystickThread.bindings.get(i)).productId);
				editor.putInt("buttonType_" + i, ((JoystickData) joystickThread.bindings.get(i)).buttonType);
				editor.putBoolean("mouse_" + i, ((JoystickData) joystickThread.bindings.get(i)).mouseMode);
				// Bit masks are turned into text with ByteUtils.toBitString; loadJoystickConfig
				// reverses this with ByteUtils.fromBitString.
				editor.putString("bitMask_" + i, ByteUtils.toBitString(((JoystickData) joystickThread.bindings.get(i)).getBits()));
				editor.putString("switchBits_" + i, ByteUtils.toBitString(((JoystickData) joystickThread.bindings.get(i)).getExtraBits()));
				editor.putInt("keyCode_" + i, ((JoystickData) joystickThread.bindings.get(i)).keyCode);
				// A metaKeyCode of -1 is rewritten to 0 on the live binding itself before being
				// stored, so the in-memory binding changes too.
				if (((JoystickData) joystickThread.bindings.get(i)).metaKeyCode == -1)
					((JoystickData) joystickThread.bindings.get(i)).metaKeyCode = 0;
				editor.putInt("metaKeyCode_" + i, ((JoystickData) joystickThread.bindings.get(i)).metaKeyCode);
				editor.putLong("stickXMin_" + i, ((JoystickData) joystickThread.bindings.get(i)).minX);
				// Several keys differ from their field names (stickDeadZoneXmin holds scaledMinX,
				// deadZonePoint holds scaleFactor). loadJoystickConfig uses the same pairs, so
				// rename both sides together, or configs saved earlier fall back to defaults.
				editor.putLong("stickDeadZoneXmin_" + i, ((JoystickData) joystickThread.bindings.get(i)).scaledMinX);
				editor.putLong("stickXMax_" + i, ((JoystickData) joystickThread.bindings.get(i)).maxX);
				editor.putLong("stickDeadZoneXmax_" + i, ((JoystickData) joystickThread.bindings.get(i)).scaledMaxX);
				editor.putLong("stickYMin_" + i, ((JoystickData) joystickThread.bindings.get(i)).minY);
				editor.putLong("stickDeadZoneYmin_" + i, ((JoystickData) joystickThread.bindings.get(i)).scaledMinY);
				editor.putLong("stickYMax_" + i, ((JoystickData) joystickThread.bindings.get(i)).maxY);
				editor.putLong("stickDeadZoneYmax_" + i, ((JoystickData) joystickThread.bindings.get(i)).scaledMaxY);
				editor.putInt("selectedDeadZoneXMinKeyCode_" + i, ((JoystickData) joystickThread.bindings.get(i)).keyCodeXMin);
				editor.putInt("selectedDeadZoneXMaxKeyCode_" + i, ((JoystickData) joystickThread.bindings.get(i)).keyCodeXMax);
				editor.putInt("selectedDeadZoneYMinKeyCode_" + i, ((JoystickData) joystickThread.bindings.get(i)).keyCodeYMin);
				editor.putInt("selectedDeadZoneYMaxKeyCode_" + i, ((JoystickData) joystickThread.bindings.get(i)).keyCodeYMax);
				editor.putBoolean("stickFlipXAxis_" + i, ((JoystickData) joystickThread.bindings.get(i)).stickFlipXAxis);
				editor.putBoolean("stickFlipYAxis_" + i, ((JoystickData) joystickThread.bindings.get(i)).stickFlipYAxis);
				editor.putInt("stickRadius_" + i, ((JoystickData) joystickThread.bindings.get(i)).stickRadius);
				editor.putInt("sliderSpeed_" + i, ((JoystickData) joystickThread.bindings.get(i)).sliderSpeed);
				editor.putLong("sliderMax_" + i, ((JoystickData) joystickThread.bindings.get(i)).sliderMax);
				editor.putLong("sliderDeadZone_" + i, ((JoystickData) joystickThread.bindings.get(i)).sliderDeadZone);
				editor.putBoolean("sliderFlipAxis_" + i, ((JoystickData) joystickThread.bindings.get(i)).sliderFlipAxis);
				editor.putFloat("deadZonePoint_" + i, ((JoystickData) joystickThread.bindings.get(i)).scaleFactor);
				editor.putBoolean("joy2TouchIsSet_" + i, ((JoystickData) joystickThread.bindings.get(i)).joy2TouchSet);
				editor.putInt("touchScreenXSize_" + i, ((JoystickData) joystickThread.bindings.get(i)).touchScreenXSize);
				editor.putInt("touchScreenYSize_" + i, ((JoystickData) joystickThread.bindings.get(i)).touchScreenYSize);
				editor.putInt("touchXPos_" + i, ((JoystickData) joystickThread.bindings.get(i)).touchXPos);
				editor.putInt("touchYPos_" + i, ((JoystickData) joystickThread.bindings.get(i)).touchYPos);
				editor.putInt("touchStickMode_" + i, ((JoystickData) joystickThread.bindings.get(i)).touchStickMode);
			}
			// commit writes synchronously, and saving is cleared only after it finishes.
			editor.commit();
			saving = false;
		}
	}

	/**
	 * Reads <exportName>_JoyPrefsFile_<vendorId>_<productId>_<mode>.xml from USBJoyData, replaces
	 * the device's prefs with its contents and reloads the thread's bindings from them. Export
	 * name Race with vendor 1, product 2, mode 0 reads Race_JoyPrefsFile_1_2_0.xml into the prefs
	 * JoyPrefsFile_1_2_0.
	 */
	public static void importFromSdCard(Context context, JoystickThread joystickThread, String exportName) {
		if (!importing) {
                    importing = true;
                    try {
                        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String fileAndPath = sdcardPath + "/" + "USBJoyData" + "/" + exportName + "_" + "JoyPrefsFile_" + joystickThread.vendorId + "_" + joystickThread.productId + "_" + joystickThread.mode + ".xml";
                        String fileName = "JoyPrefsFile_" + joystickThread.vendorId + "_" + joystickThread.productId + "_" + joystickThread.mode;
                        // A missing file shows a toast and clears importing before returning,
                        // because the return skips the reset at the end.
                        if (!new File(fileAndPath).exists()) {
                            Toast.makeText(context, "Import from SDCard failed - File " + fileAndPath + " not found!", Toast.LENGTH_LONG).show();
                            importing = false;
                            return;
			}
                        InputStream prefsIn = new FileInputStream(fileAndPath);
                        // Bindings are reloaded only after a successful import.
                        if (importPrefsXml(context, prefsIn, fileName)) {
                            loadJoystickConfig(context, joystickThread);
                            Toast.makeText(context, "Imported: \"" + exportName + "\" from SD Card", Toast.LENGTH_SHORT).show();
			} else {
                            Toast.makeText(context, "Import failed from SD Card!", Toast.LENGTH_SHORT).show();
                        }
                        prefsIn.close();
		    } catch (Exception ex) {
                        ex.printStackTrace();
		    }
                    // Reached both after success and after a caught exception, so the flag is
                    // released in either case.
                    importing = false;
                }
	}

	/**
	 * Removes every key from the named prefs file and commits at once.
	 */
	public static void clearPrefs(Context context, String name) {
                SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.commit();
	}

	/**
	 * Stored as analog_option in the global prefs; loadAnalogOption defaults to false.
	 */
	public static void saveAnalogOption(Context context, boolean useAnalog) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("analog_option", useAnalog);
		editor.commit();
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so callers
	 * close them.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Parses a SharedPreferences-style XML stream line by line into the prefs named prefsName,
	 * without an XML parser. Each line is split on double quotes, so the key must be the first
	 * quoted text and the value the second. Returns true after committing, and false when reading
	 * or parsing throws.
	 */
	public static boolean importPrefsXml(Context context, InputStream in, String prefsName) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The commit clears the prefs first, which drops keys the import does not carry, so the
		// result matches the file rather than merging with it.
		editor.clear();
		// The reader is not closed here; the caller owns the stream and closes it.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				// Saved prefs files indent their entries.
				line = line.trim();
				// Any line that mentions productName is skipped, whatever its type.
				if (!line.contains("productName")) {
					// String entries carry their value as element text, so they are first
					// rewritten into attribute form: <string name="k">abc</string> becomes <string
					// name="k" value="abc"</string>, which splits into <string name=, k, value=,
					// abc, </string>.
					if (line.startsWith("<string")) {
						line = line.replace("\">", "\" value=\"").replace("</string>", "\"</string>");
					}
					String[] sline = line.split("\"");
					// Lines with fewer than four pieces, such as <map> or lines without quotes,
					// carry no key and value and are skipped. The line <int name="keyCode_0"
					// value="19" /> gives the key keyCode_0 and the value 19.
					if (sline.length >= 4) {
						String key = sline[1];
						String value = sline[3];
						// The element name picks the typed put; a line of any other element type
						// is ignored even if it split into a key and a value.
						if (line.startsWith("<long"))
							editor.putLong(key, Long.valueOf(value));
						else if (line.startsWith("<int"))
							editor.putInt(key, Integer.valueOf(value));
						else if (line.startsWith("<boolean"))
							editor.putBoolean(key, Boolean.valueOf(value));
						else if (line.startsWith("<string"))
							editor.putString(key, value);
						else if (line.startsWith("<float"))
							editor.putFloat(key, Float.valueOf(value));
					}
				}
			}
			// Nothing is committed if any value fails to parse, so a bad line leaves the prefs as
			// they were.
			editor.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies sourcePath to destinationPath through file channels, deleting any existing
	 * destination first. Returns false when the source is missing, when opening or transferring
	 * throws, or when closing either channel throws; it returns true only after the whole file is
	 * copied.
	 */
	private static boolean copyFile(String sourcePath, String destinationPath) {
		FileChannel source;
		FileChannel destination;
		try {
			if (!new File(sourcePath).exists()) {
				return false;
			}
			if (new File(destinationPath).exists())
				new File(destinationPath).delete();
		} catch (Exception e) {
			return false;
		}
		source = null;
		destination = null;
		try {
			source = new FileInputStream(sourcePath).getChannel();
			destination = new FileOutputStream(destinationPath).getChannel();
			long count = 0;
			long size = source.size();
			// transferTo may move fewer bytes than asked, so the position advances by what each
			// call returns until it reaches the source size; an empty source copies nothing and
			// still returns true.
			while (count < size) {
				count += source.transferTo(count, 67076096, destination);
			}
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (source != null) {
					source.close();
				}
				if (destination != null) {
					destination.close();
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stored as offset_y in the global prefs; loadOffsetY defaults to 0.
	 */
	public static void saveOffsetY(Context context, int offsetY) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("offset_y", offsetY);
		editor.commit();
	}

	/**
	 * Replaces the thread's bindings with those stored in its
	 * JoyPrefsFile_<vendorId>_<productId>_<mode> prefs, then resizes its buffer to the stored
	 * length. Missing keys fall back to defaults, so a device that was never saved gets a buffer
	 * length of 0 and an empty bindings list.
	 */
	public static void loadJoystickConfig(Context context, JoystickThread joystickThread) {
		if (joystickThread != null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					"JoyPrefsFile_" + joystickThread.vendorId + "_" + joystickThread.productId + "_" + joystickThread.mode, Context.MODE_PRIVATE);
			joystickThread.communicationBufferLength = sharedPrefs.getInt("communicationBuffLen", 0);
			int buttonCount = sharedPrefs.getInt("button_count", 0);

			// Cleared before refilling, so the list ends up holding exactly button_count bindings
			// in index order.
			joystickThread.bindings.clear();
			for (int i = 0; i < buttonCount; i++) {
				JoystickData joystickData = new JoystickData();
				joystickData.vendorId = sharedPrefs.getInt("VendorID_" + i, -1);
				joystickData.productId = sharedPrefs.getInt("ProductID_" + i, -1);
				joystickData.buttonType = sharedPrefs.getInt("buttonType_" + i, -1);
				joystickData.mouseMode = sharedPrefs.getBoolean("mouse_" + i, false);
				// A missing mask defaults to an all-zero bit string.
				joystickData.setBits(ByteUtils.fromBitString(sharedPrefs.getString("bitMask_" + i,
					"0000000000000000000000000000000000000000000000000000000000000000")));
				joystickData.setExtraBits(ByteUtils.fromBitString(sharedPrefs.getString("switchBits_" + i,
					"0000000000000000000000000000000000000000000000000000000000000000")));
				// Absent key codes load as -1, while metaKeyCode loads as 0, matching the rewrite
				// from -1 to 0 in saveJoystickConfig.
				joystickData.keyCode = sharedPrefs.getInt("keyCode_" + i, -1);
				joystickData.metaKeyCode = sharedPrefs.getInt("metaKeyCode_" + i, 0);
				joystickData.minX = sharedPrefs.getLong("stickXMin_" + i, 0);
				joystickData.scaledMinX = sharedPrefs.getLong("stickDeadZoneXmin_" + i, 0);
				joystickData.maxX = sharedPrefs.getLong("stickXMax_" + i, 0);
				joystickData.scaledMaxX = sharedPrefs.getLong("stickDeadZoneXmax_" + i, 0);
				joystickData.minY = sharedPrefs.getLong("stickYMin_" + i, 0);
				joystickData.scaledMinY = sharedPrefs.getLong("stickDeadZoneYmin_" + i, 0);
				joystickData.maxY = sharedPrefs.getLong("stickYMax_" + i, 0);
				joystickData.scaledMaxY = sharedPrefs.getLong("stickDeadZoneYmax_" + i, 0);
				joystickData.keyCodeXMin = sharedPrefs.getInt("selectedDeadZoneXMinKeyCode_" + i, -1);
				joystickData.keyCodeXMax = sharedPrefs.getInt("selectedDeadZoneXMaxKeyCode_" + i, -1);
				joystickData.keyCodeYMin = sharedPrefs.getInt("selectedDeadZoneYMinKeyCode_" + i, -1);
				joystickData.keyCodeYMax = sharedPrefs.getInt("selectedDeadZoneYMaxKeyCode_" + i, -1);
				joystickData.stickFlipXAxis = sharedPrefs.getBoolean("stickFlipXAxis_" + i, false);
				joystickData.stickFlipYAxis = sharedPrefs.getBoolean("stickFlipYAxis_" + i, false);
				// Defaults that are not zero: stickRadius 100, sliderSpeed 5 and scaleFactor 2.5.
				joystickData.stickRadius = sharedPrefs.getInt("stickRadius_" + i, 100);
				joystickData.sliderSpeed = sharedPrefs.getInt("sliderSpeed_" + i, 5);
				joystickData.sliderMax = sharedPrefs.getLong("sliderMax_" + i, 0);
				joystickData.sliderDeadZone = sharedPrefs.getLong("sliderDeadZone_" + i, 0);
				joystickData.sliderFlipAxis = sharedPrefs.getBoolean("sliderFlipAxis_" + i, false);
				joystickData.scaleFactor = sharedPrefs.getFloat("deadZonePoint_" + i, 2.5f);
				joystickData.joy2TouchSet = sharedPrefs.getBoolean("joy2TouchIsSet_" + i, false);
				// Touch-screen size and position default to -1 when absent.
				joystickData.touchScreenXSize = sharedPrefs.getInt("touchScreenXSize_" + i, -1);
				joystickData.touchScreenYSize = sharedPrefs.getInt("touchScreenYSize_" + i, -1);
				joystickData.touchXPos = sharedPrefs.getInt("touchXPos_" + i, -1);
				joystickData.touchYPos = sharedPrefs.getInt("touchYPos_" + i, -1);
				joystickData.touchStickMode = sharedPrefs.getInt("touchStickMode_" + i, 0);
				joystickThread.bindings.add(joystickData);
			}
			// Called after the loop so the buffer size comes from the communicationBuffLen just
			// read.
			joystickThread.setBufferSize(joystickThread.communicationBufferLength);
		}
	}

	/**
	 * Copies the device's committed prefs XML from the app's shared_prefs directory to
	 * USBJoyData/<exportName>_JoyPrefsFile_<vendorId>_<productId>_<mode>.xml, overwriting any
	 * export of the same name. A device whose config was never saved has no source file, so the
	 * export fails with a toast.
	 */
	public static void exportToSdCard(Context context, JoystickThread joystickThread, String exportName) {
		if (!exporting) {
                    exporting = true;
                    try {
                        // Spaces, underscores, dots, slashes, backslashes, double quotes, percent
                        // signs and question marks are stripped, so My Pad_2.x becomes MyPad2x.
                        // Removing slashes keeps the file inside USBJoyData. Removing underscores
                        // matters because listExportNames takes the text before the first
                        // underscore as the export name.
                        exportName = exportName.replace(" ", "");
                        exportName = exportName.replace("_", "");
                        exportName = exportName.replace(".", "");
                        exportName = exportName.replace("/", "");
                        exportName = exportName.replace("\\", "");
                        exportName = exportName.replace("\"", "");
                        exportName = exportName.replace("%", "");
                        exportName = exportName.replace("?", "");
                        exportName = exportName.trim();

                        // A missing folder is created once; if it still does not exist, the export
                        // stops and releases the flag before returning.
                        if (!sdDataDirectoryExists()) {
                            ensureDataDirectory();
                            if (!sdDataDirectoryExists()) {
                                Toast.makeText(context, "Export to SDCard failed - Directory USBJoyData not found!", Toast.LENGTH_LONG).show();
                                exporting = false;
                                return;
                            }
                        }

                        Toast.makeText(context, "Exporting data, please wait...", Toast.LENGTH_SHORT).show();
                        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        // This directory sits beside the files directory, and the platform keeps
                        // each prefs file in it as <name>.xml.
                        String sharedPrefsPath = new File(context.getFilesDir(), "../shared_prefs").getAbsolutePath();
                        String prefsFileSource = sharedPrefsPath + "/" + "JoyPrefsFile_" + joystickThread.vendorId + "_" + joystickThread.productId + "_" + joystickThread.mode + ".xml";
                        String prefsFileDestination = sdcardPath + "/" + "USBJoyData" + "/" + exportName + "_" + "JoyPrefsFile_" + joystickThread.vendorId + "_" + joystickThread.productId + "_" + joystickThread.mode + ".xml";
                        if (!copyFile(prefsFileSource, prefsFileDestination)) {
                            Toast.makeText(context, "Export to SD Card failed!", Toast.LENGTH_LONG).show();
			} else {
                            Toast.makeText(context, "Exported: \"" + exportName + "\" to SD Card", Toast.LENGTH_SHORT).show();
                        }
		    } catch (Exception ex) {}
                    // Exceptions above are swallowed silently, and the flag is released
                    // afterwards.
                    exporting = false;
		}
	}

	/**
	 * Checks only that the path exists, not that it is a directory.
	 */
	public static boolean sdDataDirectoryExists() {
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File dataDir = new File(sdcardPath + "/" + "USBJoyData");
		return dataDir.exists();
	}

	public static boolean loadAnalogOption(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return sharedPrefs.getBoolean("analog_option", false);
	}

	/**
	 * Defaults to 1.5 when never saved.
	 */
	public static float loadWiiSensitivity(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return sharedPrefs.getFloat("wii_sensivity", 1.5f);
	}

	/**
	 * Loads the bundled default config for this device, if one exists. The first asset under
	 * prefs_default whose name contains JoyPrefsFile_<vendorId>_<productId>_<mode> is parsed into
	 * that prefs file, and then the bindings are reloaded. Does nothing when USBJoyData does not
	 * exist on external storage, even though the defaults come from the assets.
	 */
	public static void importDefaultPrefs(Context context, JoystickThread joystickThread) {
                if (!importing) {
                    importing = true;
                    try {
                        if (!sdDataDirectoryExists()) {
                            importing = false;
                            return;
			}
                        // This local shadows the static prefsName field, so in this method it is
                        // the per-device name, not the global one.
                        String prefsName = "JoyPrefsFile_" + joystickThread.vendorId + "_" + joystickThread.productId + "_" + joystickThread.mode;
                        AssetManager assets = context.getAssets();
                        String[] files = assets.list("prefs_default");
                        String prefsFile = "";
                        for (int i=0 ; i<files.length ; i++) {
                            // Matching is by substring, so an asset whose name has text around the
                            // prefs name, such as Pad_JoyPrefsFile_1_2_0.xml, is found.
                            if (files[i].contains(prefsName)) {
                                prefsFile = files[i];
                                break;
			    }
			}
                        // An empty prefsFile means no asset matched, and nothing is imported.
                        if (prefsFile.compareTo("") != 0) {
                            try
			    {
                                InputStream prefsIn = assets.open("prefs_default" + "/" + prefsFile);
                                if (importPrefsXml(context, prefsIn, prefsName)) {
                                    loadJoystickConfig(context, joystickThread);
                                    Toast.makeText(context, "Imported: \"" + prefsFile + "\" from Assets.", Toast.LENGTH_SHORT).show();
				} else {
                                    Toast.makeText(context, "Import failed from SD Card!", Toast.LENGTH_SHORT).show();
                                }
                                prefsIn.close();
			    } catch (Exception e)
			    { e.printStackTrace(); }
                        }
		    } catch (Exception e) { e.printStackTrace(); }
                    importing = false;
                }
	}

	/**
	 * Deletes USBJoyData/<exportName>_JoyPrefsFile_<vendorId>_<productId>_<mode>.xml, the same
	 * path importFromSdCard reads, or shows a toast when it is missing; exceptions are swallowed.
	 */
	public static void deleteExport(Context context, JoystickThread joystickThread, String exportName) {
		try {
			String fileName = "JoyPrefsFile_" + joystickThread.vendorId + "_" + joystickThread.productId + "_" + joystickThread.mode;
			String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String fullUriExportFile = sdcardPath + "/" + "USBJoyData" + "/" + exportName + "_" + "JoyPrefsFile_" + joystickThread.vendorId + "_" + joystickThread.productId + "_" + joystickThread.mode + ".xml";
			if (!new File(fullUriExportFile).exists()) {
				Toast.makeText(context, "Delete failed - File " + fullUriExportFile + " not found!", Toast.LENGTH_LONG).show();
			} else {
				new File(fullUriExportFile).delete();
			}
		} catch (Exception ex) {}
	}

	public static int loadOffsetX(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return sharedPrefs.getInt("offset_x", 0);
	}

	/**
	 * Returns, sorted, the export names found in USBJoyData for this device, taking each matching
	 * file's name up to its first underscore: Race_JoyPrefsFile_1_2_0.xml yields Race. A file with
	 * no prefix, JoyPrefsFile_1_2_0.xml, yields JoyPrefsFile, and a name starting with an
	 * underscore yields nothing. A missing folder leaves the list empty, and an error partway
	 * through leaves it partial but still sorted.
	 */
	public static ArrayList listExportNames(Context context, JoystickThread joystickThread) {
		ArrayList fileNames = new ArrayList();
		try {
			String fileName = "JoyPrefsFile_" + joystickThread.vendorId + "_" + joystickThread.productId + "_" + joystickThread.mode;
			String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String exportFilePath = sdcardPath + "/" + "USBJoyData";
			File source = new File(exportFilePath);
			File[] exportFiles = source.listFiles();
			for (int i=0 ; i<exportFiles.length ; i++) {
				if (exportFiles[i].getName().contains(fileName)) {
					String[] tmpLine = exportFiles[i].getName().split("_");
					if (tmpLine[0].compareTo("") != 0)
						fileNames.add(tmpLine[0]);
				}
			}
		} catch (Exception e) {}
		Collections.sort(fileNames);
		return fileNames;
	}

	public static int loadOffsetY(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return sharedPrefs.getInt("offset_y", 0);
	}
}

/*
 * Tests that export drivers as XML files into USBJoyData on external storage, import them back,
 * and manage the bundled presets. Robolectric runs them, with USB connections supplied by
 * ShadowUsbPadConnection. The first test goes through the UI in a fixed order: startWithPad brings
 * up the service, the center and a granted pad, then export, change, import and delete follow,
 * each step resting on the file the step before left. The other tests call JoyConfigStore directly
 * for preset installing, line parsing, name stripping, listing and failed imports. Files are named
 * export name, underscore, then the driver's preference file name.
 */
package com.jaltaro.usbjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Drivers exported to and imported from USBJoyData on external storage, the bundled presets,
 * deleting an export; then the XML line reader and the name rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPadConnection.class)
public class ImportExportTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every export, preset and file the tests write lives here, for example
	 * MySet1_JoyPrefsFile_1118_654_0.xml.
	 */
	File dataDir = new File(Environment.getExternalStorageDirectory(), "USBJoyData");

	@Test
	public void exportThenImportGivesTheExportedBindingsBack() throws Exception {
		// an Xbox 360 pad, whose tile gets the bundled default driver
		USBJoystickCenter center = startWithPad();
		// The pad is the only device, so tile 0 is its tile and opens its default driver.
		center.devicesList.performItemClick(null, 0, 0);
		JoystickThread driver = center.currentDriver;
		int count = driver.bindings.size();
		// More than one binding is needed so that removing binding 1 later leaves a difference the
		// import must undo.
		assertTrue(count > 1);
		((JoystickData) driver.bindings.get(0)).keyCode = 99;
		// Saved before exporting, so the stored driver holds key code 99.
		JoyConfigStore.saveJoystickConfig(app, driver);

		// export under a typed name: the stripped name is the file's, the typed one is remembered
		touch(center.importExportButton, 200);
		assertEquals(View.VISIBLE, center.exportLayout.getVisibility());
		center.exportTextField.setText("My Set_1");
		touch(center.exportTextFieldButton, 1);
		// "My Set_1" loses its space and underscore and becomes "MySet1" in the file name.
		assertTrue(new File(dataDir, "MySet1_JoyPrefsFile_1118_654_0.xml").exists());
		// The remembered name is the one as typed, not the stripped one.
		assertEquals("My Set_1", app.getSharedPreferences("LastImportName", 0).getString("importName", null));

		// the driver changes and is saved
		driver.removeBinding((JoystickData) driver.bindings.get(1));
		((JoystickData) driver.bindings.get(0)).keyCode = 42;
		// Binding 1 is gone and binding 0 now holds 42, so a correct import must restore both the
		// count and the 99.
		JoyConfigStore.saveJoystickConfig(app, driver);

		// the import list shows the export; tapping it brings the exported bindings back
		touch(center.importExportButton, 1);
		assertEquals(View.VISIBLE, center.importFrame.getVisibility());
		assertEquals("MySet1", center.importList.getFileAdapter().getEntry(0).name);
		center.importList.performItemClick(null, 0, 0);
		assertEquals("Imported: \"MySet1\" from SD Card", ShadowToast.getTextOfLatestToast());
		// The import replaces the in-memory bindings and also rewrites the driver's preference
		// file, checked on the next lines.
		assertEquals(count, center.currentDriver.bindings.size());
		assertEquals(99, ((JoystickData) center.currentDriver.bindings.get(0)).keyCode);
		assertEquals(count, app.getSharedPreferences("JoyPrefsFile_1118_654_0", 0).getInt("button_count", 0));

		// the delete icon removes the file and refreshes the list
		FrameLayout tile = (FrameLayout) center.importList.getFileAdapter().getView(0, null, center.importList);
		// The tile's second child is its delete icon.
		tile.getChildAt(1).performClick();
		assertFalse(new File(dataDir, "MySet1_JoyPrefsFile_1118_654_0.xml").exists());
		// An empty list still has one entry, a placeholder with this text.
		assertEquals("No files found.", center.importList.getFileAdapter().getEntry(0).name);
	}

	@Test
	public void presetsAreCopiedWithoutOverwritingAndRetiredNamesDeleted() throws Exception {
		// FileOutputStream throws if the folder is missing, so it is made before the first write.
		dataDir.mkdirs();
		// A preset name that installing deletes; its content does not matter.
		File retired = new File(dataDir, "Wii-Wireless-2ndPlayer_JoyPrefsFile_1406_774_1.xml");
		write(retired, "old");
		File preset = new File(dataDir, "PS3-Controller_JoyPrefsFile_1356_616_0.xml");
		JoyConfigStore.installSdCardPresets(app);
		assertFalse(retired.exists());
		// More than 100 bytes shows the bundled content was copied, not an empty file created.
		assertTrue(preset.length() > 100);

		write(preset, "edited");
		JoyConfigStore.installSdCardPresets(app);
		// "edited" is 6 bytes, so the second install left the existing preset as it was.
		assertEquals(6, preset.length());
	}

	@Test
	public void lineReaderTakesEachTypedLine() throws Exception {
		// Seven typed lines, one indented, with the last int lacking a value attribute.
		String xml = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
				+ "    <int name=\"button_count\" value=\"3\" />\n"
				+ "<long name=\"stickXMin_0\" value=\"-128\" />\n"
				+ "<boolean name=\"mouse_0\" value=\"true\" />\n"
				+ "<float name=\"deadZonePoint_0\" value=\"2.5\" />\n"
				+ "<string name=\"bitMask_0\">0011</string>\n"
				+ "<string name=\"productName\">Pad</string>\n"
				+ "<int name=\"short\" />\n</map>\n";
		assertTrue(JoyConfigStore.importPrefsXml(app, new ByteArrayInputStream(xml.getBytes()), "reader"));
		SharedPreferences prefs = app.getSharedPreferences("reader", 0);
		assertEquals(3, prefs.getInt("button_count", 0));
		assertEquals(-128L, prefs.getLong("stickXMin_0", 0));
		assertTrue(prefs.getBoolean("mouse_0", false));
		assertEquals(2.5f, prefs.getFloat("deadZonePoint_0", 0), 0);
		assertEquals("0011", prefs.getString("bitMask_0", null));
		// Only the five values read back are stored, so productName and the value-less int are
		// not.
		assertEquals(5, prefs.getAll().size());

		// a value that does not parse: nothing is committed
		String bad = "<int name=\"a\" value=\"1\" />\n<int name=\"b\" value=\"x\" />\n";
		assertFalse(JoyConfigStore.importPrefsXml(app, new ByteArrayInputStream(bad.getBytes()), "bad"));
		// The first line parsed, yet nothing was committed, so a failing line discards the whole
		// file.
		assertEquals(0, app.getSharedPreferences("bad", 0).getAll().size());
	}

	@Test
	public void namesListsAndMissingFiles() throws Exception {
		// Created but not started; it only serves as the thread's first argument.
		USBJoyService service = Robolectric.buildService(USBJoyService.class).create().get();
		JoystickThread pad = new JoystickThread(service, null, null, null, null, null, "Pad", 1118, 654, 0, false, false, false, false, false);
		app.getSharedPreferences("JoyPrefsFile_1118_654_0", 0).edit().putInt("button_count", 0).commit();

		// the stripped characters go; the list holds this pad's names, sorted, none empty
		JoyConfigStore.exportToSdCard(app, pad, " b_a.d/c\\e\"f%g?h ");
		write(new File(dataDir, "A_JoyPrefsFile_1118_654_0.xml"), "");
		write(new File(dataDir, "_JoyPrefsFile_1118_654_0.xml"), "");
		// A is kept, the empty name before "_JoyPrefsFile" is left out, and Other belongs to pad
		// 1356/616, so only two names remain.
		write(new File(dataDir, "Other_JoyPrefsFile_1356_616_0.xml"), "");
		ArrayList names = JoyConfigStore.listExportNames(app, pad);
		assertEquals("[A, badcefgh]", names.toString());

		// importing a missing file tells so and leaves the bindings alone
		pad.bindings.add(new JoystickData());
		JoyConfigStore.importFromSdCard(app, pad, "Gone");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import from SDCard failed - File "));
		assertEquals(1, pad.bindings.size());
		// an export with a value that does not parse: the import fails, the saved driver stays
		File bad = new File(dataDir, "Bad_JoyPrefsFile_1118_654_0.xml");
		write(bad, "<int name=\"button_count\" value=\"x\" />\n");
		JoyConfigStore.importFromSdCard(app, pad, "Bad");
		assertEquals("Import failed from SD Card!", ShadowToast.getTextOfLatestToast());
		// The saved driver's preferences are still there after the failed import.
		assertTrue(app.getSharedPreferences("JoyPrefsFile_1118_654_0", 0).contains("button_count"));
		bad.delete();

		// a blank name is neither exported nor imported
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.jaltaro.usbjoy/.USBJoyIME");
		// Binding to the service fails here, so the center runs without it and currentDriver is
		// set by hand.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, USBJoyService.class));
		USBJoystickCenter center = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();
		center.currentDriver = pad;
		// " _ " strips to an empty name.
		center.exportTextField.setText(" _ ");
		touch(center.exportTextFieldButton, 1);
		assertEquals("Export failed - Empty Setting-Name!", ShadowToast.getTextOfLatestToast());
		center.importDriver("  ");
		// A blank import name is never remembered.
		assertEquals(null, app.getSharedPreferences("LastImportName", 0).getString("importName", null));
		assertEquals(5, dataDir.list().length);
	}

	// service, center and an Xbox 360 pad whose USB permission the system grants
	private USBJoystickCenter startWithPad() throws Exception {
		ShadowUsbPadConnection.reset();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.jaltaro.usbjoy/.USBJoyIME");
		// 0x045e and 0x028e are 1118 and 654 in decimal, hence the preference file
		// JoyPrefsFile_1118_654_0.
		UsbDevice pad = ShadowUsbPadConnection.newDevice("/dev/bus/usb/001/002", 0x045e, 0x028e);
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(pad, false);
		USBJoyService service = Host.startService();
		USBJoystickCenter center = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();
		Host.waitForInfo(center, "Checking USB Device Permissions :");
		// Answered only once the center shows its permission check, then the test waits for the
		// device prompt.
		Host.answerUsbPermission(pad, true);
		Host.waitForInfo(center, "Please select an USB Joystick");
		return center;
	}


	// presses and releases a view at height y
	private void touch(View view, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and up share one timestamp and x of 5, so the view sees a tap at height y.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
	}

	private void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes());
		out.close();
	}
}

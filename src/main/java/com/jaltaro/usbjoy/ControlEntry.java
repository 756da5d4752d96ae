/*
 * One held control in JoystickManager: its data, channel, bindings, slot (-1 until assigned) and
 * release flag.
 */
package com.jaltaro.usbjoy;

import java.util.Vector;

class ControlEntry {
	final JoystickManager manager;
	JoystickData control;
	JoystickThread group;
	Vector groupList;
	int slot;
	boolean released;

	ControlEntry(final JoystickManager manager) {
		super();
		this.manager = manager;
		slot = -1;
		released = false;
	}
}

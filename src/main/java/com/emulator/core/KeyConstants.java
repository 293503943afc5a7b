package com.emulator.core;

import java.util.Hashtable;
import java.util.Map;

/**
 * Key names and the J2ME key code each one delivers to the Canvas. keyCodes is filled from the
 * "key.<name>" lines of device.properties; digits are stored as NUM_0..NUM_9.
 */
public interface KeyConstants {
	String[] softKeyNames = {"LEFT_SOFT", "RIGHT_SOFT"};
	String[] actionKeyNames = {"UP", "DOWN", "LEFT", "RIGHT", "FIRE"};
	/**
	 * A Hashtable: synchronized, rejects null keys and values, and get returns null for a name
	 * device.properties did not list.
	 */
	Map<String, Integer> keyCodes = new Hashtable<String, Integer>();
}

/*
 * Holds one int value, set from initial, tied to its ShortTableReader.
 */
package com.game.level;

final class Slot {

	Slot(ShortTableReader reader, int initial)
	{
		owner = reader;
		value = 0;
		value = initial;
	}

	
	int value;
	private ShortTableReader owner;
}

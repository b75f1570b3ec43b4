/*
 * Pairs an id with an active flag, defaulting to 0 and false.
 */
package com.jaltemex.midp2;

final public class StatusEntry {
	public long		id 	= 0;
	public boolean	isActive = false;
}

/*
 * Tracks one runtime's power-save flag and expiry time; a power byte of 1 enables power save.
 */
package com.jaltemex.midp2;

final public class PowerEntry {
	public long		 	runtimeId = 0;
    public boolean   	powerSave = false;
    public long      	expireTime = 0;

	public PowerEntry(long runid, byte powerv){
		runtimeId = runid;
		if(powerv == 1)
			powerSave = true;
	}
}

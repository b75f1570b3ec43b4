/*
 * Holds one registration's details, its runtime entries keyed by runtime id, and its list of
 * shares. setPowerSave sets a runtime entry's power-save state from a TTL in seconds, and
 * getRemainingSeconds reads it back. setRuntimeIds replaces all entries. Shares are matched by box
 * name or id, then appended or updated in place.
 */
package com.jaltemex.midp2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Registration {
	public long				regId = 0;
	public String			uid = null;
	public String			name = null;
	public String			msg = null;
	public String			url = null;
	public int				iconWidth = 0;
	public int				iconHeight = 0;
	public Image			icon = null;
	public int 				state = 0;
	public int 				mode = 0;

	public Hashtable			runtimeEntries = null;
	Vector			shares = null;

	public Registration(){
	  	runtimeEntries = new Hashtable();
	  	shares = new Vector();
	}

	private PowerEntry findEntry(long runtimeId){
		// Keys are Long objects, so lookups box the id the same way setRuntimeIds stores it.
		return (PowerEntry)runtimeEntries.get(new Long(runtimeId));
	}

	/**
	 * Returns null rather than an empty array when there are no shares.
	 */
	public final BoxInfo[] getShares(){
		BoxInfo[] out = null;
		int		size = 0;
		if((size = shares.size()) == 0)
			return null;

		out = new BoxInfo[size];
		for( int i=0; i<size; i++)
			out[i] = (BoxInfo)shares.elementAt(i);

		return out;
	}

	public final int entryCount(){
		return runtimeEntries.size();
	}

	/**
	 * Returns 0 when mode is 1 or power save is off or expired, -1 for an unknown runtime id, and
	 * otherwise whole seconds left, so 2500 ms remaining gives 2.
	 */
	public final int getRemainingSeconds(long runtimeId){

		if(mode == 1)
			return 0;

		PowerEntry entry = findEntry(runtimeId);
		if(entry == null)
			return -1;

		if(entry.powerSave){
			long remaining = entry.expireTime - System.currentTimeMillis();
			if(remaining > 0){
				return (int)(remaining/1000);
			}else{
				return 0;
			}
		}else
			return 0;
	}

	/**
	 * Existing entries are cleared first, so earlier power-save state is lost; duplicate ids
	 * collapse into one entry.
	 */
	public final void setRuntimeIds(long[] runtimeIds){

		 runtimeEntries.clear();

		if(runtimeIds == null)
			return;

		for(int i=0; i<runtimeIds.length; i++){
			PowerEntry entry = new PowerEntry(runtimeIds[i], (byte)0);
			runtimeEntries.put( new Long(entry.runtimeId), entry);
		}
	}

	/**
	 * ttl is in seconds, and 0 or less turns power save off; unknown ids are ignored.
	 */
	public final void setPowerSave(long runtimeId, int ttl){
		PowerEntry entry = findEntry(runtimeId);
		if(entry != null){
			if(ttl > 0){
				entry.powerSave = true;
				entry.expireTime = System.currentTimeMillis() + ttl*1000;
			}else{
				entry.powerSave = false;
				entry.expireTime = 0;
			}
		}
	}

    public String toString(){
        String out = "RegID:"+regId+", Uid:"+uid+", Name:"+name+", Msg:"+msg+", State:"+state+"\n";

        // and add runtime entries
        int size = runtimeEntries.size();
        if(size > 0){
        	PowerEntry entry = null;
        	for(Enumeration en=runtimeEntries.elements(); en.hasMoreElements();){
        		entry = (PowerEntry)en.nextElement();
        		out = out + " runtime:"+entry.runtimeId+"/powersave="+entry.powerSave+"; ";
        	}
        }

        return out;
    }

    /**
     * Matching goes through findShare, so a non-null boxName takes priority over boxId. On update
     * the stored object is kept and only the listed fields are copied, so fields such as boxName
     * stay as they were.
     */
    public final void addOrUpdateShare(BoxInfo newBi){
    	BoxInfo bi = null;

    	bi = findShare(newBi.boxName, newBi.boxId);
    	if(bi == null){
    		shares.addElement(newBi);
    		System.out.println("Added a new share information.");
    	}
    	else{
    		bi.shareKey 		= newBi.shareKey;
        	bi.status 			= newBi.status;
    		bi.itemCount 		= newBi.itemCount;
    		bi.hasPricedItems 	= newBi.hasPricedItems;
    		bi.items 			= newBi.items;
    		bi.sortOrder 		= newBi.sortOrder;
    		bi.srcRuntime 		= newBi.srcRuntime;
    		System.out.println("Old share information Object is updated.");
    	}
    }

    /**
     * Returns the first share whose name equals boxName, or, when boxName is null, whose id equals
     * a non-zero id. With no name and an id of 0, the loop keeps each element, so the last share
     * is returned, or null when there are none.
     */
    public final BoxInfo findShare(String boxName, long id){

    	BoxInfo 	bi = null;

    	for(Enumeration e=shares.elements(); e.hasMoreElements();){
    		bi = (BoxInfo)e.nextElement();

    		if(boxName != null){
    			if(boxName.equals(bi.boxName)){
    				break;
    			}
    		} else if(id != 0L){
    			if(id == bi.boxId){
    				break;
    			}
    		} else {
    			// no criteria: keep the current element
    			continue;
    		}

    		bi = null;
    	}

    	return bi;
    }
}

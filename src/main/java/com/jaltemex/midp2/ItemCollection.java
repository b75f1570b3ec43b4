/*
 * Keeps a named, id-tagged list of ItemInfo objects in insertion order and copies them out as an
 * array.
 */
package com.jaltemex.midp2;

import java.util.Enumeration;
import java.util.Vector;

public class ItemCollection {
	public long		id 	=0;
	public long		sequence =0;
	Vector			items = new Vector();
	public String	name = null;

	public ItemCollection(long id){
		this.id = id;
	}

	public final ItemInfo[] toArray(){

		int len = items.size();
		ItemInfo[] out = new ItemInfo[len];
		for(int i=0; i<len; i++){
			out[i] = (ItemInfo)items.elementAt(i);
		}

		return out;
	}

	/**
	 * Items are unique by startTime: an item whose startTime matches any stored one is dropped,
	 * even if its other fields differ.
	 */
	public final void addUnique(ItemInfo ii){

		boolean exist = false;
		for(Enumeration en = items.elements(); en.hasMoreElements();){
			ItemInfo info = (ItemInfo)en.nextElement();
			if(info.startTime == ii.startTime){
				exist = true;
				break;
			}
		}

		if(!exist){
			items.addElement(ii);
		}
	}
}

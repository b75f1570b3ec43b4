package com.jaltemex.midp2;

import javax.microedition.lcdui.Image;

import unnamed.Utils;

public class ContentInfo {
	private int type = 0;
	public String title, url;
	private int count = 0;
	public Image image = null;

	private ContentInfo(){
	}

	public String toString(){
		return "Type:"+type+", Url:"+url;
	}

	/**
	 * Parse item information from given data buffer.
	 */
	public static ContentInfo parse(BinaryBuffer br){

		ContentInfo out = null;
		try{
			out = new ContentInfo();
			// The header is a type byte, five unused bytes and an unused int. These must still be
			// read to reach the URL.
			out.type = br.readByte(); // type
			// skip header fields that are not used
			br.readByte();
			br.readByte();
			br.readByte();
			br.readByte();
			br.readByte();
			br.readInt();

			out.url = br.readString();

			int layout = out.type;
			if(layout == 1){
				out.title = br.readString();
			}else if(layout == 3){
				// titled items are laid out like a grid
				out.title = br.readString();
				// Type 3 reads a title and then continues as type 2.
				layout = 2;
			}

			if(layout == 2){
				// Enumerate sub-items
				out.count = br.readShort(); // numOfItems
				br.readShort();

				// Each sub-item has two unused shorts and image bytes. Only the last image is
				// kept.
				for(int c=0; c<out.count; c++ ){
					br.readShort();
					br.readShort();
					out.image = Utils.createImage(br.readBytes());
				}
			}
		}catch(Exception ex){
			out = null;
		}

		return out;
	}

}

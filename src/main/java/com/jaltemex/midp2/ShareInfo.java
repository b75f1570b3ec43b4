/*
 * Decodes one share entry whose leading type byte decides which fields follow; type 4 delegates to
 * FileItem.parse with run data expected.
 */
package com.jaltemex.midp2;

public final class ShareInfo {
	public byte		type = 0;
	public long		size = 0;

	private String	path;
	public String	name;
	public String 	detail;
	public String 	extra;

	public FileItem	file = null;

	/**
	 * A null buffer, type 0 or an unknown type leaves every field at its default.
	 */
	public ShareInfo(BinaryBuffer br){

		if(br == null) return;

		type = br.readByte();
		System.out.println("TYPE="+type);
		if(type == 0)
			; // NONE
		else if(type == 1){
			size = br.readLong();
			path = br.readString();
			name = br.readString();
			detail = br.readString();
			extra = br.readString();
		}else if(type == 2){
			size = br.readLong();
			path = br.readString();
		}else if(type == 3){
			size = br.readLong();
			path = br.readString();
			name = br.readString();
			detail = br.readString();
		}else if(type == 4) {
             // read the new entity Type
             file = FileItem.parse(br, true);
            System.out.println(file);
        }
	}

	/**
	 * For type 4 the text comes from the parsed FileItem; the other types join path, name, detail
	 * and extra.
	 */
	public final String toString(){
		if(type == 4) {
            return file.toString();
        }
        else {
            return ""+path+","+name+","+detail+","+extra;
        }
	}
}

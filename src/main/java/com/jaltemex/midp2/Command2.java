/*
 * Holds one command as an opcode plus an optional payload; dataLength stays 0 when data is null,
 * while toString reports the array's current length.
 */
package com.jaltemex.midp2;

final public class Command2 {
	public int dataLength = 0;
	public byte[] data = null;
	public int opcode = 0;

	public Command2(){
	}

	public Command2(byte[] data, int opcode) {
		this.opcode = opcode;
		if (data != null) {
			this.data = data;
			this.dataLength = data.length;
		}
	}

	public final String toString() {
		int i = 0;
		if (this.data != null) {
			i = this.data.length;
		}
		return new StringBuffer().append("opcode:").append(this.opcode).append(",datalength:").append(i).toString();

	}
}

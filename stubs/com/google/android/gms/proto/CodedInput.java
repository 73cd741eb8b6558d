// Stands in for the reader that Messages parses from: each call is handed on to protobuf-javanano's
// CodedInputByteBufferNano. Messages declares no checked exceptions, so javanano's IOExceptions
// (InvalidProtocolBufferNanoException for bad input) pass through undeclared.
package com.google.android.gms.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import java.io.IOException;

public final class CodedInput {
	final CodedInputByteBufferNano nano;
	
	public CodedInput(final CodedInputByteBufferNano nano) {
		this.nano = nano;
	}
	
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T {
		throw (T)e;
	}
	
	public int readTag() {
		try { return this.nano.readTag(); } catch (IOException e) { throw rethrow(e); }
	}
	
	public int readInt32() {
		try { return this.nano.readInt32(); } catch (IOException e) { throw rethrow(e); }
	}
	
	public long readInt64() {
		try { return this.nano.readInt64(); } catch (IOException e) { throw rethrow(e); }
	}
	
	public long readSInt64() {
		try { return this.nano.readSInt64(); } catch (IOException e) { throw rethrow(e); }
	}
	
	public boolean readBool() {
		try { return this.nano.readBool(); } catch (IOException e) { throw rethrow(e); }
	}
	
	public String readString() {
		try { return this.nano.readString(); } catch (IOException e) { throw rethrow(e); }
	}
	
	public byte[] readBytes() {
		try { return this.nano.readBytes(); } catch (IOException e) { throw rethrow(e); }
	}
	
	public void readMessage(final MessageLite message) {
		try { this.nano.readMessage(message.nano()); } catch (IOException e) { throw rethrow(e); }
	}
	
	/** Reads the length that opens a length-delimited field. */
	public int readLength() {
		try { return this.nano.readRawVarint32(); } catch (IOException e) { throw rethrow(e); }
	}
	
	public int pushLimit(final int length) {
		try { return this.nano.pushLimit(length); } catch (IOException e) { throw rethrow(e); }
	}
	
	public void popLimit(final int oldLimit) {
		this.nano.popLimit(oldLimit);
	}
	
	public int getPosition() {
		return this.nano.getPosition();
	}
	
	public int getBytesUntilLimit() {
		return this.nano.getBytesUntilLimit();
	}
	
	public void rewindToPosition(final int position) {
		this.nano.rewindToPosition(position);
	}
}

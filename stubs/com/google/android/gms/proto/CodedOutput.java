// Stands in for the writer that Messages serializes to: each call is handed on to
// protobuf-javanano's CodedOutputByteBufferNano, and its failures come out as WriteException.
package com.google.android.gms.proto;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import java.io.IOException;

public final class CodedOutput {
	final CodedOutputByteBufferNano nano;
	
	public CodedOutput(final CodedOutputByteBufferNano nano) {
		this.nano = nano;
	}
	
	public static final class WriteException extends IOException {
		WriteException(final IOException cause) {
			super(cause.getMessage(), cause);
		}
	}
	
	private static WriteException failed(final IOException e) {
		return e instanceof WriteException ? (WriteException)e : new WriteException(e);
	}
	
	public void writeInt32(final int field, final int value) throws WriteException {
		try { this.nano.writeInt32(field, value); } catch (IOException e) { throw failed(e); }
	}
	
	public void writeInt64(final int field, final long value) throws WriteException {
		try { this.nano.writeInt64(field, value); } catch (IOException e) { throw failed(e); }
	}
	
	public void writeSInt64(final int field, final long value) throws WriteException {
		try { this.nano.writeSInt64(field, value); } catch (IOException e) { throw failed(e); }
	}
	
	public void writeBool(final int field, final boolean value) throws WriteException {
		try { this.nano.writeBool(field, value); } catch (IOException e) { throw failed(e); }
	}
	
	public void writeString(final int field, final String value) throws WriteException {
		try { this.nano.writeString(field, value); } catch (IOException e) { throw failed(e); }
	}
	
	public void writeBytes(final int field, final byte[] value) throws WriteException {
		try { this.nano.writeBytes(field, value); } catch (IOException e) { throw failed(e); }
	}
	
	public void writeMessage(final int field, final MessageLite value) throws WriteException {
		try { this.nano.writeMessage(field, value.nano()); } catch (IOException e) { throw failed(e); }
	}
	
	/** Writes javanano-held fields (the unknown fields of ExtendableMessage). */
	void write(final MessageNano fields) throws WriteException {
		try { fields.writeTo(this.nano); } catch (IOException e) { throw failed(e); }
	}
	
	public static int computeInt32Size(final int field, final int value) {
		return CodedOutputByteBufferNano.computeInt32Size(field, value);
	}
	
	public static int computeInt32SizeNoTag(final int value) {
		return CodedOutputByteBufferNano.computeInt32SizeNoTag(value);
	}
	
	public static int computeInt64Size(final int field, final long value) {
		return CodedOutputByteBufferNano.computeInt64Size(field, value);
	}
	
	public static int computeSInt64Size(final int field, final long value) {
		return CodedOutputByteBufferNano.computeSInt64Size(field, value);
	}
	
	public static int computeBoolSize(final int field, final boolean value) {
		return CodedOutputByteBufferNano.computeBoolSize(field, value);
	}
	
	public static int computeStringSize(final int field, final String value) {
		return CodedOutputByteBufferNano.computeStringSize(field, value);
	}
	
	public static int computeBytesSize(final int field, final byte[] value) {
		return CodedOutputByteBufferNano.computeBytesSize(field, value);
	}
	
	public static int computeBytesSizeNoTag(final byte[] value) {
		return CodedOutputByteBufferNano.computeBytesSizeNoTag(value);
	}
	
	public static int computeMessageSize(final int field, final MessageLite value) {
		return CodedOutputByteBufferNano.computeMessageSize(field, value.nano());
	}
}

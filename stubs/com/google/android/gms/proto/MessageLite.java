// Stands in for the message base class that Messages is written against; the wire work is handed
// on to protobuf-javanano through a MessageNano adapter.
package com.google.android.gms.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import java.io.IOException;

public abstract class MessageLite {
	protected volatile int cachedSize = -1;
	
	protected int computeSize() {
		return 0;
	}
	
	public int getSerializedSize() {
		return this.cachedSize = this.computeSize();
	}
	
	public int getCachedSize() {
		return this.cachedSize < 0 ? this.getSerializedSize() : this.cachedSize;
	}
	
	public void writeTo(final CodedOutput output) throws CodedOutput.WriteException {
	}
	
	public abstract MessageLite mergeFromStream(CodedInput input);
	
	public MessageLite cloneMessage() throws CloneNotSupportedException {
		return (MessageLite)super.clone();
	}
	
	/** This message as a MessageNano, for javanano's nested-message reads, writes and sizes. */
	final MessageNano nano() {
		return new MessageNano() {
			@Override
			public int getCachedSize() {
				return MessageLite.this.getCachedSize();
			}
			
			@Override
			public int getSerializedSize() {
				return MessageLite.this.getSerializedSize();
			}
			
			@Override
			public void writeTo(final CodedOutputByteBufferNano output) throws IOException {
				MessageLite.this.writeTo(new CodedOutput(output));
			}
			
			@Override
			public MessageNano mergeFrom(final CodedInputByteBufferNano input) {
				MessageLite.this.mergeFromStream(new CodedInput(input));
				return this;
			}
		};
	}
}

// Stands in for the base class of the messages in Messages that keeps unknown fields; they are
// stored, sized, written and compared by protobuf-javanano's ExtendableMessageNano.
package com.google.android.gms.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import java.io.IOException;

public abstract class ExtendableMessage extends MessageLite {
	protected UnknownFields unknownFields;
	
	/** Keeps the field with this tag for writing back; false for an end-group tag. */
	protected boolean mergeUnknown(final CodedInput input, final int tag) {
		if (this.unknownFields == null)
			this.unknownFields = new UnknownFields();
		try {
			return this.unknownFields.store(input.nano, tag);
		} catch (IOException e) {
			throw CodedInput.<RuntimeException>rethrow(e);
		}
	}
	
	@Override
	protected int computeSize() {
		return this.unknownFields == null ? 0 : this.unknownFields.getSerializedSize();
	}
	
	@Override
	public void writeTo(final CodedOutput output) throws CodedOutput.WriteException {
		if (this.unknownFields != null)
			output.write(this.unknownFields);
	}
	
	public ExtendableMessage cloneBase() throws CloneNotSupportedException {
		ExtendableMessage message = (ExtendableMessage)super.cloneMessage();
		if (this.unknownFields != null)
			message.unknownFields = this.unknownFields.clone();
		return message;
	}
	
	static final class UnknownFields extends ExtendableMessageNano<UnknownFields> implements Cloneable {
		boolean store(final CodedInputByteBufferNano input, final int tag) throws IOException {
			return this.storeUnknownField(input, tag);
		}
		
		boolean isEmpty() {
			return this.unknownFieldData == null || this.unknownFieldData.isEmpty();
		}
		
		@Override
		public UnknownFields mergeFrom(final CodedInputByteBufferNano input) throws IOException {
			int tag;
			while ((tag = input.readTag()) != 0 && this.store(input, tag));
			return this;
		}
		
		@Override
		public boolean equals(final Object object) {
			if (!(object instanceof UnknownFields))
				return false;
			UnknownFields other = (UnknownFields)object;
			return this.isEmpty() ? other.isEmpty() : this.unknownFieldData.equals(other.unknownFieldData);
		}
		
		@Override
		public int hashCode() {
			return this.isEmpty() ? 0 : this.unknownFieldData.hashCode();
		}
		
		@Override
		public UnknownFields clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

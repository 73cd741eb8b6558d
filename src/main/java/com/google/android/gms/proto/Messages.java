/*
 * Defines protocol-buffer style messages: SyncConfig is the top-level record, and it holds
 * repeated KeyValue pairs, an AppInfo, a BlobInfo and a Range as nested messages. Every class
 * follows the same cycle: reset sets the defaults, writeTo emits only fields that differ from
 * them, computeSize adds up the same fields under identical guards, and mergeFrom reads wire tags
 * until it reaches 0. Nested messages are written and parsed through their own writeTo and
 * mergeFrom. copy produces independent nested messages and arrays where a class has them. equals
 * and hashCode cover every field plus the unknown-field set.
 */
package com.google.android.gms.proto;

import java.util.Arrays;

public interface Messages {
	/**
	 * Top-level message. reset supplies the defaults that writeTo and computeSize skip, so a field
	 * left at its default takes no bytes on the wire and reads back as that default after parsing
	 * into a freshly reset instance.
	 */
	static final class SyncConfig extends ExtendableMessage implements Cloneable {
		public long timestamp;
		
		public String title;
		
		/**
		 * Repeated field 3. Null elements are skipped by writeTo, computeSize and copy, and
		 * parsing appends to the existing array rather than replacing it.
		 */
		public KeyValue[] items;
		
		public byte[] payload;
		
		public byte[] digest;
		
		public String region;
		
		public String host;
		
		public String path;
		
		/**
		 * Defaults to 180000 rather than 0, and the output guards compare against 180000, so a
		 * value of 0 is written explicitly as field 15 in zigzag (sint64) form.
		 */
		public long timeoutMillis;
		
		public BlobInfo blob;
		
		public long updatedAt;
		
		public AppInfo app;
		
		public byte[] extra;
		
		public boolean enabled;
		
		public int maxRetries;
		
		public int retryCount;
		
		/**
		 * Only the values 0, 1 and 2 are accepted when parsing.
		 */
		public int mode;
		
		/**
		 * Repeated field 20. writeTo emits one unpacked entry per element, while mergeFrom accepts
		 * both the unpacked (tag 160) and the packed (tag 162) form and appends to any values
		 * already present.
		 */
		public int[] codes;
		
		public long sequence;
		
		public long deadline;
		
		public Range range;
		
		public String description;
		
		public SyncConfig() {
			this.reset();
		}
		
		/**
		 * Sets cachedSize to -1 so a previously computed size is not reused. The constructor calls
		 * this, so a new instance starts with the shared empty arrays and empty strings rather
		 * than null.
		 */
		public SyncConfig reset() {
			this.timestamp     = 0;
			this.updatedAt     = 0;
			this.sequence      = 0;
			this.title         = "";
			this.maxRetries    = 0;
			this.retryCount    = 0;
			this.enabled       = false;
			this.items         = KeyValue.emptyArray();
			this.payload       = WireUtil.EMPTY_BYTES;
			this.app           = null;
			this.digest        = WireUtil.EMPTY_BYTES;
			this.region        = "";
			this.host          = "";
			this.path          = "";
			this.blob          = null;
			this.timeoutMillis = 180000;
			this.extra         = WireUtil.EMPTY_BYTES;
			this.description   = "";
			this.mode          = 0;
			this.codes         = WireUtil.EMPTY_INTS;
			this.deadline      = 0;
			this.range         = null;
			
			this.unknownFields = null;
			this.cachedSize    = -1;
			return this;
		}
		
		@Override
		public void writeTo(final CodedOutput output) throws CodedOutput.WriteException {
			if (this.timestamp != 0)
				output.writeInt64(1, this.timestamp);
			if (this.title != null && !this.title.equals(""))
				output.writeString(2, this.title);
			if (this.items != null && this.items.length > 0) {
				for (int i = 0; i < this.items.length; i++) {
					KeyValue item = this.items[i];
					if (item != null)
						output.writeMessage(3, item);
				}
			}
			// Byte fields are compared by content, so any zero-length array is skipped, not only
			// the shared empty constant.
			if (!Arrays.equals(this.payload, WireUtil.EMPTY_BYTES))
				output.writeBytes(4, this.payload);
			if (!Arrays.equals(this.digest, WireUtil.EMPTY_BYTES))
				output.writeBytes(6, this.digest);
			if (this.region != null && !this.region.equals(""))
				output.writeString(8, this.region);
			if (this.app != null)
				output.writeMessage(9, this.app);
			if (this.enabled)
				output.writeBool(10, this.enabled);
			if (this.maxRetries != 0)
				output.writeInt32(11, this.maxRetries);
			if (this.retryCount != 0)
				output.writeInt32(12, this.retryCount);
			
			if (this.host != null && !this.host.equals(""))
				output.writeString(13, this.host);
			if (this.path != null && !this.path.equals(""))
				output.writeString(14, this.path);
			if (this.timeoutMillis != 180000)
				output.writeSInt64(15, this.timeoutMillis);
			if (this.blob != null)
				output.writeMessage(16, this.blob);
			if (this.updatedAt != 0)
				output.writeInt64(17, this.updatedAt);
			if (!Arrays.equals(this.extra, WireUtil.EMPTY_BYTES))
				output.writeBytes(18, this.extra);
			if (this.mode != 0)
				output.writeInt32(19, this.mode);
			if (this.codes != null && this.codes.length > 0) {
				// Each element gets its own field-20 tag. The packed form is only parsed, never
				// produced here.
				for (int i : this.codes)
					output.writeInt32(20, i);
			}
			if (this.sequence != 0)
				output.writeInt64(21, this.sequence);
			if (this.deadline != 0)
				output.writeInt64(22, this.deadline);
			if (this.range != null)
				output.writeMessage(23, this.range);
			if (this.description != null && !this.description.equals(""))
				output.writeString(24, this.description);
			super.writeTo(output);
		}
		
		@Override
		protected int computeSize() {
			int size = super.computeSize();
			if (this.timestamp != 0)
				size += CodedOutput.computeInt64Size(1, this.timestamp);
			if (this.title != null && !this.title.equals(""))
				size += CodedOutput.computeStringSize(2, this.title);
			if (this.items != null && this.items.length > 0) {
				for (int i = 0; i < this.items.length; i++) {
					KeyValue item = this.items[i];
					if (item != null)
						size += CodedOutput.computeMessageSize(3, item);
				}
			}
			if (!Arrays.equals(this.payload, WireUtil.EMPTY_BYTES))
				size += CodedOutput.computeBytesSize(4, this.payload);
			if (!Arrays.equals(this.digest, WireUtil.EMPTY_BYTES))
				size += CodedOutput.computeBytesSize(6, this.digest);
			if (this.region != null && !this.region.equals(""))
				size += CodedOutput.computeStringSize(8, this.region);
			if (this.app != null)
				size += CodedOutput.computeMessageSize(9, this.app);
			if (this.enabled)
				size += CodedOutput.computeBoolSize(10, this.enabled);
			if (this.maxRetries != 0)
				size += CodedOutput.computeInt32Size(11, this.maxRetries);
			if (this.retryCount != 0)
				size += CodedOutput.computeInt32Size(12, this.retryCount);
			
			if (this.host != null && !this.host.equals(""))
				size += CodedOutput.computeStringSize(13, this.host);
			if (this.path != null && !this.path.equals(""))
				size += CodedOutput.computeStringSize(14, this.path);
			if (this.timeoutMillis != 180000)
				size += CodedOutput.computeSInt64Size(15, this.timeoutMillis);
			if (this.blob != null)
				size += CodedOutput.computeMessageSize(16, this.blob);
			if (this.updatedAt != 0)
				size += CodedOutput.computeInt64Size(17, this.updatedAt);
			if (!Arrays.equals(this.extra, WireUtil.EMPTY_BYTES))
				size += CodedOutput.computeBytesSize(18, this.extra);
			if (this.mode != 0)
				size += CodedOutput.computeInt32Size(19, this.mode);
			if (this.codes != null && this.codes.length > 0) {
				// Field 20's tag value 160 (20 << 3 | 0) exceeds 127, so its varint takes two
				// bytes. Payload sizes are summed first and the tag bytes added afterwards.
				// Example: codes {1, 300} gives 1 + 2 payload bytes plus 4 tag bytes, 7 in all.
				int dataSize = 0;
				for (int i : this.codes)
					dataSize += CodedOutput.computeInt32SizeNoTag(i);
				size += dataSize;
				// two tag bytes per element of field 20
				size += 2 * this.codes.length;
			}
			if (this.sequence != 0)
				size += CodedOutput.computeInt64Size(21, this.sequence);
			if (this.deadline != 0)
				size += CodedOutput.computeInt64Size(22, this.deadline);
			if (this.range != null)
				size += CodedOutput.computeMessageSize(23, this.range);
			if (this.description != null && !this.description.equals(""))
				size += CodedOutput.computeStringSize(24, this.description);
			
			return size;
		}
		
		@Override
		public MessageLite mergeFromStream(final CodedInput input) {
			return this.mergeFrom(input);
		}
		
		/**
		 * A scalar or string seen twice keeps the last value, nested messages merge into any
		 * existing instance, and repeated fields append.
		 */
		public SyncConfig mergeFrom(final CodedInput input) {
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					return this;
				// Unrecognised tags go to super.mergeUnknown. When it returns false, parsing stops
				// and the message is returned as filled so far.
				default: {
					if (!super.mergeUnknown(input, tag))
						return this;
					break;
				}
				// Each case label is the full wire tag, the field number shifted left three bits
				// plus the wire type: 8 is field 1 as a varint, 18 is field 2 length-delimited, 26
				// is field 3 length-delimited.
				case 8: {
					this.timestamp = input.readInt64();
					break;
				}
				case 18: {
					this.title = input.readString();
					break;
				}
				case 26: {
					// The count returned for tag 26 is used as the number of consecutive field-3
					// entries. The loop reads each message and then consumes the next repeated
					// tag, except after the last one, so the outer readTag sees whatever follows.
					// Example: two existing items and a count of 3 give a 5-slot array with slots
					// 2 to 4 filled.
					int arrayLength = WireUtil.repeatedFieldArrayLength(input, 26);
					int beginPos = 0;
					if (this.items != null)
						beginPos = this.items.length;
					KeyValue[] newArray = new KeyValue[beginPos + arrayLength];
					if (beginPos != 0) {
						System.arraycopy(this.items, 0, newArray, 0, beginPos);
					}
					for (;
						beginPos < newArray.length - 1;
						beginPos++)
					{
						newArray[beginPos] = new KeyValue();
						input.readMessage(newArray[beginPos]);
						input.readTag();
					}
					newArray[beginPos] = new KeyValue();
					input.readMessage(newArray[beginPos]);
					this.items = newArray;
					break;
				}
				case 34: {
					this.payload = input.readBytes();
					break;
				}
				case 50: {
					this.digest = input.readBytes();
					break;
				}
				case 66: {
					this.region = input.readString();
					break;
				}
				// A second occurrence of field 9 merges into the existing AppInfo instead of
				// replacing it, and fields 16 and 23 behave the same way.
				case 74: {
					if (this.app == null)
						this.app = new AppInfo();
					input.readMessage( this.app);
					break;
				}
				case 80: {
					this.enabled = input.readBool();
					break;
				}
				case 88: {
					this.maxRetries = input.readInt32();
					break;
				}
				case 96: {
					this.retryCount = input.readInt32();
					break;
				}
				case 106: {
					this.host = input.readString();
					break;
				}
				case 114: {
					this.path = input.readString();
					break;
				}
				// Tag 120 is field 15 with wire type 0, read with zigzag decoding to mirror
				// writeSInt64 in writeTo.
				case 120: {
					this.timeoutMillis = input.readSInt64();
					break;
				}
				case 130: {
					if (this.blob == null)
						this.blob = new BlobInfo();
					input.readMessage(this.blob);
					break;
				}
				case 136: {
					this.updatedAt = input.readInt64();
					break;
				}
				case 146: {
					this.extra = input.readBytes();
					break;
				}
				// Values other than 0, 1 and 2 are read and discarded, leaving mode as it was, so
				// an unlisted value does not overwrite an earlier one.
				case 152: {
					int value = input.readInt32();
					switch (value) {
					default:
						break;
					case 0:
					case 1:
					case 2:
						this.mode = value;
						break;
					}
					break;
				}
				// Unpacked field 20 uses the same append scheme as items, reading one varint per
				// counted entry.
				case 160: {
					int arrayLength = WireUtil.repeatedFieldArrayLength(input, 160);
					int beginPos = 0;
					if (this.codes != null) {
						beginPos = this.codes.length;
					}
					int[] array = new int[beginPos + arrayLength];
					if (beginPos != 0)
						System.arraycopy(this.codes, 0, array, 0, beginPos);
					for (;
						beginPos < array.length - 1;
						beginPos++)
					{
						array[beginPos] = input.readInt32();
						input.readTag();
					}
					array[beginPos] = input.readInt32();
					this.codes = array;
					break;
				}
				case 162: {
					// packed form of field 20: count the values first, then rewind and read them
					int length = input.pushLimit(input.readLength());
					int offsetStart = input.getPosition();
					int arrayLength = 0;
					// Example: packed bytes 01 AC 02 hold two varints, 1 and 300, so arrayLength
					// becomes 2 before the rewind.
					while (input.getBytesUntilLimit() > 0) {
						input.readInt32();
						arrayLength++;
					}
					input.rewindToPosition(offsetStart);
					// The variable is reused as the write index, starting after any values already
					// present.
					offsetStart = 0;
					if (this.codes != null)
						offsetStart = this.codes.length;
					int[] newArray = new int[offsetStart + arrayLength];
					if (offsetStart != 0)
						System.arraycopy(this.codes, 0, newArray, 0, offsetStart);
					for (;
						offsetStart < newArray.length;
						offsetStart++)
						newArray[offsetStart] = input.readInt32();
					this.codes = newArray;
					input.popLimit(length);
					break;
				}
				case 168: {
					this.sequence = input.readInt64();
					break;
				}
				case 176: {
					this.deadline = input.readInt64();
					break;
				}
				case 186: {
					if (this.range == null)
						this.range = new Range();
					input.readMessage(this.range);
					break;
				}
				// The last case has no break, but it ends the switch anyway, so the loop continues
				// with the next tag.
				case 194: {
					this.description = input.readString();
				}
				}
			}
		}
		
		/**
		 * Starts from super.cloneBase, then replaces items, app, blob, range and codes with
		 * copies, so changing them on the copy leaves this instance untouched. Strings and byte
		 * arrays stay as super.cloneBase set them.
		 */
		public SyncConfig copy() {
			SyncConfig message;
			try {
				message = (SyncConfig)super.cloneBase();
			} catch (CloneNotSupportedException e) {
				/**
				 * Theoretically not possible.
				 */
				throw new AssertionError(e);
			}
			if (this.items != null && this.items.length > 0) {
				// Null elements stay null at the same index in the new array.
				message.items = new KeyValue[this.items.length];
				for (int i = 0; i < this.items.length; i++) {
					if (this.items[i] != null) {
						message.items[i] = this.items[i].copy();
					}
				}
			}
			if (this.app != null)
				message.app = this.app.copy();
			if (this.blob != null)
				message.blob = this.blob.copy();
			if (this.codes != null && this.codes.length > 0)
				message.codes = this.codes.clone();
			if (this.range != null)
				message.range = this.range.copy();
			return message;
		}
		
		@Override
		public Object clone() {
			return this.copy();
		}
		
		@Override
		public ExtendableMessage cloneBase() {
			return this.copy();
		}
		
		@Override
		public MessageLite cloneMessage() {
			return this.copy();
		}
		
		@Override
		public boolean equals(final Object object) {
			if (object == this) {
				return true;
			} else if (object instanceof SyncConfig) {
				final SyncConfig message = (SyncConfig)object;
				if (this.timestamp != message.timestamp)
					return false;
				if (this.updatedAt != message.updatedAt)
					return false;
				if (this.sequence != message.sequence)
					return false;
				if (this.title == null ? message.title != null : !this.title.equals(message.title))
					return false;
				if (this.maxRetries != message.maxRetries)
					return false;
				if (this.retryCount != message.retryCount)
					return false;
				if (this.enabled != message.enabled)
					return false;
				if (!ArrayUtil.equals(this.items, message.items))
					return false;
				if (!Arrays.equals(this.payload, message.payload))
					return false;
				if (this.app == null ? message.app != null : !this.app.equals(message.app))
					return false;
				if (!Arrays.equals(this.digest, message.digest))
					return false;
				if (this.region == null ? message.region != null : !this.region.equals(message.region))
					return false;
				if (this.host == null ? message.host != null : !this.host.equals(message.host))
					return false;
				if (this.path == null ? message.path != null : !this.path.equals(message.path))
					return false;
				if (this.timeoutMillis != message.timeoutMillis)
					return false;
				if (this.blob == null ? message.blob != null : !this.blob.equals(message.blob))
					return false;
				if (!Arrays.equals(this.extra, message.extra))
					return false;
				if (this.description == null ? message.description != null : !this.description.equals(message.description))
					return false;
				if (this.mode != message.mode)
					return false;
				if (!ArrayUtil.equals(this.codes, message.codes))
					return false;
				if (this.deadline != message.deadline)
					return false;
				if (this.range == null ? message.range != null : !this.range.equals(message.range))
					return false;
				if (this.unknownFields == null || this.unknownFields.isEmpty())
					return message.unknownFields == null || message.unknownFields.isEmpty();
				return this.unknownFields.equals(message.unknownFields);
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			int result = 17;
			result = 31 * result + this.getClass().getName().hashCode();
			result = 31 * result + (int) (this.timestamp ^ this.timestamp >>> 32);
			result = 31 * result + (int) (this.updatedAt ^ this.updatedAt >>> 32);
			result = 31 * result + (int) (this.sequence ^ this.sequence >>> 32);
			result = 31 * result + (this.title == null ? 0 : this.title.hashCode());
			result = 31 * result + this.maxRetries;
			result = 31 * result + this.retryCount;
			result = 31 * result + (this.enabled ? 1231 : 1237);
			result = 31 * result + ArrayUtil.hashCode(this.items);
			result = 31 * result + Arrays.hashCode(this.payload);
			result = 31 * result + (this.app == null ? 0 : this.app.hashCode());
			result = 31 * result + Arrays.hashCode(this.digest);
			result = 31 * result + (this.region == null ? 0 : this.region.hashCode());
			result = 31 * result + (this.host == null ? 0 : this.host.hashCode());
			result = 31 * result + (this.path == null ? 0 : this.path.hashCode());
			result = 31 * result + (int) (this.timeoutMillis ^ this.timeoutMillis >>> 32);
			result = 31 * result + (this.blob == null ? 0 : this.blob.hashCode());
			result = 31 * result + Arrays.hashCode(this.extra);
			result = 31 * result + (this.description == null ? 0 : this.description.hashCode());
			result = 31 * result + this.mode;
			result = 31 * result + ArrayUtil.hashCode(this.codes);
			result = 31 * result + (int) (this.deadline ^ this.deadline >>> 32);
			result = 31 * result + (this.range == null ? 0 : this.range.hashCode());
			result = 31 * result + (this.unknownFields == null || this.unknownFields.isEmpty() ? 0 : this.unknownFields.hashCode());
			return result;
		}
	}
	
	/**
	 * Nested message whose two int fields are parsed only when in a fixed set of values. kind
	 * defaults to -1, so -1 is the value omitted from output while 0 is written.
	 */
	static final class Range extends ExtendableMessage implements Cloneable {
		/**
		 * Accepted values when parsing: -1 to 17.
		 */
		public int kind;
		
		/**
		 * Accepted values when parsing: 0 to 16 and 100.
		 */
		public int mode;
		
		public Range() {
			this.reset();
		}
		
		public Range reset() {
			this.kind = -1;
			this.mode = 0;
			this.unknownFields = null;
			this.cachedSize = -1;
			return this;
		}
		
		@Override
		public void writeTo(final CodedOutput output) throws CodedOutput.WriteException {
			// Example: kind 0 is written as field 1 because only -1 is skipped, and a parsed
			// message lacking field 1 keeps -1 from reset.
			if (this.kind != -1)
				output.writeInt32(1, this.kind);
			if (this.mode != 0)
				output.writeInt32(2, this.mode);
			super.writeTo(output);
		}
		
		@Override
		protected int computeSize() {
			int size = super.computeSize();
			if (this.kind != -1)
				size += CodedOutput.computeInt32Size(1, this.kind);
			if (this.mode != 0)
				size += CodedOutput.computeInt32Size(2, this.mode);
			return size;
		}
		
		@Override
		public MessageLite mergeFromStream(final CodedInput input) {
			return this.mergeFrom(input);
		}
		
		public Range mergeFrom(final CodedInput input) {
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					return this;
				default: {
					if (!super.mergeUnknown(input, tag))
						return this;
					break;
				}
				// Values outside -1 to 17 are read and dropped, keeping the previous kind.
				case 8: {
					int value = input.readInt32();
					switch (value) {
					case -1: case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
					case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17:
						this.kind = value;
					}
					break;
				}
				// Same filtering for mode: values 17 to 99, values above 100 and negatives leave
				// mode unchanged.
				case 16: {
					int value = input.readInt32();
					switch (value) {
					case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
					case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 100:
						this.mode = value;
					}
					break;
				}
				}
			}
		}
		
		/**
		 * Range has no nested references, so the result of super.cloneBase is returned as is.
		 */
		public Range copy() {
			Range message;
			try {
				message = (Range)super.cloneBase();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
			return message;
		}
		
		@Override
		public Object clone() {
			return this.copy();
		}
		
		@Override
		public ExtendableMessage cloneBase() {
			return this.copy();
		}
		
		@Override
		public MessageLite cloneMessage() {
			return this.copy();
		}
		
		@Override
		public boolean equals(final Object object) {
			if (object == this) {
				return true;
			} else if (object instanceof Range) {
				final Range message = (Range)object;
				if (this.kind != message.kind)
					return false;
				if (this.mode != message.mode)
					return false;
				if (this.unknownFields == null || this.unknownFields.isEmpty())
					return message.unknownFields == null || message.unknownFields.isEmpty();
				return this.unknownFields.equals(message.unknownFields);
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			int result = 17;
			result = 31 * result + this.getClass().getName().hashCode();
			result = 31 * result + this.kind;
			result = 31 * result + this.mode;
			return 31 * result + (this.unknownFields == null || this.unknownFields.isEmpty() ? 0 : this.unknownFields.hashCode());
		}
	}
	
	/**
	 * Nested message with a bytes field, repeated byte chunks, a flag and a label, written in
	 * field order 1 to 4.
	 */
	static final class BlobInfo extends ExtendableMessage implements Cloneable {
		public byte[] data;
		
		public String label;
		
		public byte[][] chunks;
		
		public boolean flag;
		
		public BlobInfo() {
			this.reset();
		}
		
		public BlobInfo reset() {
			this.data = WireUtil.EMPTY_BYTES;
			this.label = "";
			this.chunks = WireUtil.EMPTY_BYTES_ARRAY;
			this.flag = false;
			this.unknownFields = null;
			this.cachedSize = -1;
			return this;
		}
		
		@Override
		public void writeTo(final CodedOutput output) throws CodedOutput.WriteException {
			if (!Arrays.equals(this.data, WireUtil.EMPTY_BYTES))
				output.writeBytes(1, this.data);
			// Null chunks are skipped, so fewer entries than chunks.length can be written.
			if (this.chunks != null && this.chunks.length > 0) {
				for (int i = 0; i < this.chunks.length; i++) {
					byte[] bArray = this.chunks[i];
					if (bArray != null)
						output.writeBytes(2, bArray);
				}
			}
			if (this.flag)
				output.writeBool(3, this.flag);
			if (this.label != null && !this.label.equals(""))
				output.writeString(4, this.label);
			super.writeTo(output);
		}
		
		@Override
		protected int computeSize() {
			int size = super.computeSize();
			if (!Arrays.equals(this.data, WireUtil.EMPTY_BYTES))
				size += CodedOutput.computeBytesSize(1, this.data);
			if (this.chunks != null && this.chunks.length > 0) {
				// dataCount counts only non-null chunks, so the tag bytes match what writeTo
				// emits, and tag 18 is below 128, hence one byte each. Example: chunks {[a, b],
				// null} give 3 payload bytes (length prefix plus 2) and 1 tag byte.
				int dataSize = 0;
				int dataCount = 0;
				for (int i = 0; i < this.chunks.length; i++) {
					byte[] value = this.chunks[i];
					if (value != null) {
						dataCount++;
						dataSize += CodedOutput.computeBytesSizeNoTag(value);
					}
				}
				size += dataSize;
				// one tag byte per non-null chunk
				size += 1 * dataCount;
			}
			if (this.flag)
				size += CodedOutput.computeBoolSize(3, this.flag);
			if (this.label != null && !this.label.equals(""))
				size += CodedOutput.computeStringSize(4, this.label);
			return size;
		}
		
		@Override
		public MessageLite mergeFromStream(final CodedInput input) {
			return this.mergeFrom(input);
		}
		
		public BlobInfo mergeFrom(final CodedInput input) {
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					return this;
				default: {
					if (!super.mergeUnknown(input, tag)) {
						return this;
					}
					break;
				}
				case 10: {
					this.data = input.readBytes();
					break;
				}
				case 18: {
					// Same append scheme as SyncConfig.items: each chunk is read and the next
					// field-2 tag consumed, except after the last.
					int availableBytes = WireUtil.repeatedFieldArrayLength(input, 18);
					int chunkOffset = 0;
					if (this.chunks != null) {
						chunkOffset = this.chunks.length;
					}
					byte[][] newChunks = new byte[availableBytes + chunkOffset][];
					if (chunkOffset != 0)
						System.arraycopy(this.chunks, 0, newChunks, 0, chunkOffset);
					for (;
						chunkOffset < newChunks.length - 1;
						chunkOffset++)
					{
						newChunks[chunkOffset] = input.readBytes();
						input.readTag();
					}
					newChunks[chunkOffset] = input.readBytes();
					this.chunks = newChunks;
					break;
				}
				case 24: {
					this.flag = input.readBool();
					break;
				}
				case 34: {
					this.label = input.readString();
				}
				}
			}
		}
		
		/**
		 * Array clone copies only the outer array, so the copy shares the inner chunk arrays with
		 * this instance. data stays as super.cloneBase set it.
		 */
		public BlobInfo copy() {
			BlobInfo message;
			try {
				message = (BlobInfo)super.cloneBase();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
			if (this.chunks != null && this.chunks.length > 0)
				message.chunks = this.chunks.clone();
			return message;
		}
		
		@Override
		public Object clone() {
			return this.copy();
		}
		
		@Override
		public ExtendableMessage cloneBase() {
			return this.copy();
		}
		
		@Override
		public MessageLite cloneMessage() {
			return this.copy();
		}
		
		@Override
		public boolean equals(final Object object) {
			if (object == this) {
				return true;
			} else if (object instanceof BlobInfo) {
				final BlobInfo message = (BlobInfo)object;
				if (!Arrays.equals(this.data, message.data))
					return false;
				if (this.label == null ? message.label != null : !this.label.equals(message.label))
					return false;
				if (!ArrayUtil.equals(this.chunks, message.chunks))
					return false;
				if (this.flag != message.flag)
					return false;
				if (this.unknownFields == null || this.unknownFields.isEmpty())
					return message.unknownFields == null || message.unknownFields.isEmpty();
				return this.unknownFields.equals(message.unknownFields);
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			int result = 17;
			result = 31 * result + this.getClass().getName().hashCode();
			result = 31 * result + Arrays.hashCode(this.data);
			result = 31 * result + (this.label == null ? 0 : this.label.hashCode());
			result = 31 * result + ArrayUtil.hashCode(this.chunks);
			result = 31 * result + (this.flag ? 1231 : 1237);
			return 31 * result + (this.unknownFields == null || this.unknownFields.isEmpty() ? 0 : this.unknownFields.hashCode());
		}
	}
	
	/**
	 * Nested message with an int and two strings, each omitted from output at its default of 0 or
	 * empty.
	 */
	static final class AppInfo extends ExtendableMessage implements Cloneable {
		public int level;
		
		public String name;
		
		public String value;
		
		public AppInfo() {
			this.reset();
		}
		
		public AppInfo reset() {
			this.level = 0;
			this.name = "";
			this.value = "";
			this.unknownFields = null;
			this.cachedSize = -1;
			return this;
		}
		
		@Override
		public void writeTo(final CodedOutput output) throws CodedOutput.WriteException {
			if (this.level != 0)
				output.writeInt32(1, this.level);
			if (this.name != null && !this.name.equals(""))
				output.writeString(2, this.name);
			if (this.value != null && !this.value.equals(""))
				output.writeString(3, this.value);
			super.writeTo(output);
		}
		
		@Override
		protected int computeSize() {
			int size = super.computeSize();
			if (this.level != 0)
				size += CodedOutput.computeInt32Size(1, this.level);
			if (this.name != null && !this.name.equals(""))
				size += CodedOutput.computeStringSize(2, this.name);
			if (this.value != null && !this.value.equals(""))
				size += CodedOutput.computeStringSize(3, this.value);
			return size;
		}
		
		@Override
		public MessageLite mergeFromStream(final CodedInput input) {
			return this.mergeFrom(input);
		}
		
		public AppInfo mergeFrom(final CodedInput input) {
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					return this;
				default: {
					if (!super.mergeUnknown(input, tag))
						return this;
					break;
				}
				case 8: {
					this.level = input.readInt32();
					break;
				}
				case 18: {
					this.name = input.readString();
					break;
				}
				// Tag 26 is field 3 length-delimited. With no break it leaves the switch, and the
				// loop reads the next tag.
				case 26: {
					this.value = input.readString();
				}
				}
			}
		}
		
		public AppInfo copy() {
			AppInfo message;
			try {
				message = (AppInfo)super.cloneBase();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
			return message;
		}
		
		@Override
		public Object clone() {
			return this.copy();
		}
		
		@Override
		public ExtendableMessage cloneBase() {
			return this.copy();
		}
		
		@Override
		public MessageLite cloneMessage() {
			return this.copy();
		}
		
		@Override
		public boolean equals(final Object object) {
			if (object == this) {
				return true;
			} else if (object instanceof AppInfo) {
				final AppInfo message = (AppInfo)object;
				if (this.level != message.level)
					return false;
				if (this.name == null ? message.name != null : !this.name.equals(message.name))
					return false;
				if (this.value == null ? message.value != null : !this.value.equals(message.value))
					return false;
				if (this.unknownFields == null || this.unknownFields.isEmpty())
					return message.unknownFields == null || message.unknownFields.isEmpty();
				return this.unknownFields.equals(message.unknownFields);
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			int result = 17;
			result = 31 * result + this.getClass().getName().hashCode();
			result = 31 * result + this.level;
			result = 31 * result + (this.name == null ? 0 : this.name.hashCode());
			result = 31 * result + (this.value == null ? 0 : this.value.hashCode());
			return 31 * result + (this.unknownFields == null || this.unknownFields.isEmpty() ? 0 : this.unknownFields.hashCode());
		}
	}
	
	/**
	 * String pair used as the element type of SyncConfig.items, written as fields 1 and 2 only
	 * when non-empty.
	 */
	static final class KeyValue extends ExtendableMessage implements Cloneable {
		/**
		 * Volatile, so under double-checked locking a thread that sees a non-null cache also sees
		 * the fully built array.
		 */
		private static volatile KeyValue[] cache;
		
		public String key;
		
		public String value;
		
		public KeyValue() {
			this.reset();
		}
		
		/**
		 * Lazily creates the shared empty array.
		 */
		public static KeyValue[] emptyArray() {
			// The second null check inside the lock stops two racing callers from each creating an
			// array. Once cache is set, the lock is skipped.
			if (cache == null) {
				synchronized (ArrayUtil.lock) {
					if (cache == null) {
						cache = new KeyValue[0];
					}
				}
			}
			return cache;
		}
		
		public KeyValue reset() {
			this.key = "";
			this.value = "";
			this.unknownFields = null;
			this.cachedSize = -1;
			return this;
		}
		
		@Override
		public void writeTo(final CodedOutput output) throws CodedOutput.WriteException {
			if (this.key != null && !this.key.equals(""))
				output.writeString(1, this.key);
			if (this.value != null && !this.value.equals(""))
				output.writeString(2, this.value);
			super.writeTo(output);
		}
		
		@Override
		protected int computeSize() {
			int size = super.computeSize();
			if (this.key != null && !this.key.equals(""))
				size += CodedOutput.computeStringSize(1, this.key);
			if (this.value != null && !this.value.equals(""))
				size += CodedOutput.computeStringSize(2, this.value);
			return size;
		}
		
		@Override
		public MessageLite mergeFromStream(final CodedInput input) {
			return this.mergeFrom(input);
		}
		
		public KeyValue mergeFrom(final CodedInput input) {
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					return this;
				default: {
					if (!super.mergeUnknown(input, tag))
						return this;
					break;
				}
				case 10: {
					this.key = input.readString();
					break;
				}
				case 18: {
					this.value = input.readString();
				}
				}
			}
		}
		
		/**
		 * KeyValue holds only strings, so super.cloneBase's result is returned unchanged.
		 */
		public KeyValue copy() {
			KeyValue message;
			try {
				message = (KeyValue)super.cloneBase();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
			return message;
		}
		
		@Override
		public Object clone() {
			return this.copy();
		}
		
		@Override
		public ExtendableMessage cloneBase() {
			return this.copy();
		}
		
		@Override
		public MessageLite cloneMessage() {
			return this.copy();
		}
		
		@Override
		public boolean equals(final Object object) {
			if (object == this) {
				return true;
			} else if (object instanceof KeyValue) {
				final KeyValue result = (KeyValue)object;
				if (this.key == null ? result.key != null : !this.key.equals(result.key))
					return false;
				if (this.value == null ? result.value != null : !this.value.equals(result.value))
					return false;
				if (this.unknownFields == null || this.unknownFields.isEmpty())
					return result.unknownFields == null || result.unknownFields.isEmpty();
				return this.unknownFields.equals(result.unknownFields);
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			int hashcode = 17;
			hashcode = 31 * hashcode + this.getClass().getName().hashCode();
			hashcode = 31 * hashcode + (this.key == null ? 0 : this.key.hashCode());
			hashcode = 31 * hashcode + (this.value == null ? 0 : this.value.hashCode());
			return 31 * hashcode + (this.unknownFields == null || this.unknownFields.isEmpty() ? 0 : this.unknownFields.hashCode());
		}
	}
}

// Stands in for the wire-format helpers that Messages uses, handed on to protobuf-javanano's
// WireFormatNano.
package com.google.android.gms.proto;

import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

public final class WireUtil {
	public static final int[] EMPTY_INTS = WireFormatNano.EMPTY_INT_ARRAY;
	public static final byte[] EMPTY_BYTES = WireFormatNano.EMPTY_BYTES;
	public static final byte[][] EMPTY_BYTES_ARRAY = WireFormatNano.EMPTY_BYTES_ARRAY;
	
	private WireUtil() {
	}
	
	/** Counts the run of fields with this tag starting here; the reader is left where it was. */
	public static int repeatedFieldArrayLength(final CodedInput input, final int tag) {
		try {
			return WireFormatNano.getRepeatedFieldArrayLength(input.nano, tag);
		} catch (IOException e) {
			throw CodedInput.<RuntimeException>rethrow(e);
		}
	}
}

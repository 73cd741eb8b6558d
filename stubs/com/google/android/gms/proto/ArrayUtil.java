// Stands in for the array helpers that Messages uses, handed on to protobuf-javanano's
// InternalNano (arrays compare and hash with null and empty alike).
package com.google.android.gms.proto;

import com.google.protobuf.nano.InternalNano;

public final class ArrayUtil {
	public static final Object lock = InternalNano.LAZY_INIT_LOCK;
	
	private ArrayUtil() {
	}
	
	public static boolean equals(final int[] a, final int[] b) {
		return InternalNano.equals(a, b);
	}
	
	public static boolean equals(final byte[][] a, final byte[][] b) {
		return InternalNano.equals(a, b);
	}
	
	public static boolean equals(final Object[] a, final Object[] b) {
		return InternalNano.equals(a, b);
	}
	
	public static int hashCode(final int[] a) {
		return InternalNano.hashCode(a);
	}
	
	public static int hashCode(final byte[][] a) {
		return InternalNano.hashCode(a);
	}
	
	public static int hashCode(final Object[] a) {
		return InternalNano.hashCode(a);
	}
}

// Stands in for the shrunk helper af that ps uses: protobuf-javanano's InternalNano lock and array
// equals/hashCode (null and empty arrays count as alike).
package com.google.android.gms.b;

import com.google.protobuf.nano.InternalNano;

public final class af {
    /** LAZY_INIT_LOCK */
    public static final Object c = InternalNano.LAZY_INIT_LOCK;

    private af() {
    }

    public static boolean a(Object[] x, Object[] y) {
        return InternalNano.equals(x, y);
    }

    public static boolean a(long[] x, long[] y) {
        return InternalNano.equals(x, y);
    }

    public static int a(Object[] x) {
        return InternalNano.hashCode(x);
    }

    public static int a(long[] x) {
        return InternalNano.hashCode(x);
    }
}

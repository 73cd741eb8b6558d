// Stands in for the shrunk helper al that ps uses: protobuf-javanano's WireFormatNano.
package com.google.android.gms.b;

import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

public final class al {
    /** EMPTY_LONG_ARRAY */
    public static final long[] b = WireFormatNano.EMPTY_LONG_ARRAY;

    private al() {
    }

    /** parseUnknownField: skips the field; false for an end-group tag. */
    public static boolean a(z input, int tag) {
        try { return WireFormatNano.parseUnknownField(input.nano, tag); } catch (IOException e) { throw z.rethrow(e); }
    }

    /** getRepeatedFieldArrayLength: counts the run of this tag from here, leaving the reader in place. */
    public static int b(z input, int tag) {
        try { return WireFormatNano.getRepeatedFieldArrayLength(input.nano, tag); } catch (IOException e) { throw z.rethrow(e); }
    }
}

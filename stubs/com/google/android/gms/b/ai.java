// Stands in for the shrunk message base class ai that ps is written against: a protobuf-javanano
// MessageNano whose serialize, size and parse calls hand on to ps's a(aa), b() and b(z).
package com.google.android.gms.b;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import java.io.IOException;

public abstract class ai extends MessageNano {
    /** The cached serialized size, -1 until computed. */
    protected volatile int ah = -1;

    public abstract ai b(z input);

    public void a(aa output) throws aa.a_2 {
    }

    protected int b() {
        return 0;
    }

    @Override
    public int getCachedSize() {
        return ah < 0 ? getSerializedSize() : ah;
    }

    @Override
    public int getSerializedSize() {
        return ah = b();
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        a(new aa(output));
    }

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) {
        return b(new z(input));
    }
}

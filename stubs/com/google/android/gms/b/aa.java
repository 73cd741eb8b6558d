// Stands in for the shrunk writer aa that ps serializes to: each call is handed on to
// protobuf-javanano's CodedOutputByteBufferNano, and its failures come out as aa.a_2.
package com.google.android.gms.b;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import java.io.IOException;

public final class aa {
    private final CodedOutputByteBufferNano nano;

    aa(CodedOutputByteBufferNano nano) {
        this.nano = nano;
    }

    /** Writing failed, as when the buffer is out of space. */
    public static final class a_2 extends IOException {
        a_2(IOException cause) {
            super(cause.getMessage(), cause);
        }
    }

    private static a_2 failed(IOException e) {
        return e instanceof a_2 ? (a_2) e : new a_2(e);
    }

    /** writeInt32 */
    public void a(int field, int value) throws a_2 {
        try { nano.writeInt32(field, value); } catch (IOException e) { throw failed(e); }
    }

    /** writeUInt64, the same varint as b(int, long) */
    public void a(int field, long value) throws a_2 {
        try { nano.writeUInt64(field, value); } catch (IOException e) { throw failed(e); }
    }

    /** writeInt64 */
    public void b(int field, long value) throws a_2 {
        try { nano.writeInt64(field, value); } catch (IOException e) { throw failed(e); }
    }

    /** writeFloat */
    public void a(int field, float value) throws a_2 {
        try { nano.writeFloat(field, value); } catch (IOException e) { throw failed(e); }
    }

    /** writeDouble */
    public void a(int field, double value) throws a_2 {
        try { nano.writeDouble(field, value); } catch (IOException e) { throw failed(e); }
    }

    /** writeBool */
    public void a(int field, boolean value) throws a_2 {
        try { nano.writeBool(field, value); } catch (IOException e) { throw failed(e); }
    }

    /** writeString */
    public void a(int field, String value) throws a_2 {
        try { nano.writeString(field, value); } catch (IOException e) { throw failed(e); }
    }

    /** writeMessage */
    public void a(int field, ai value) throws a_2 {
        try { nano.writeMessage(field, value); } catch (IOException e) { throw failed(e); }
    }

    /** computeInt32Size */
    public static int b(int field, int value) {
        return CodedOutputByteBufferNano.computeInt32Size(field, value);
    }

    /** computeFloatSize */
    public static int b(int field, float value) {
        return CodedOutputByteBufferNano.computeFloatSize(field, value);
    }

    /** computeDoubleSize */
    public static int b(int field, double value) {
        return CodedOutputByteBufferNano.computeDoubleSize(field, value);
    }

    /** computeBoolSize */
    public static int b(int field, boolean value) {
        return CodedOutputByteBufferNano.computeBoolSize(field, value);
    }

    /** computeStringSize */
    public static int b(int field, String value) {
        return CodedOutputByteBufferNano.computeStringSize(field, value);
    }

    /** computeMessageSize */
    public static int c(int field, ai value) {
        return CodedOutputByteBufferNano.computeMessageSize(field, value);
    }

    /** computeInt64Size */
    public static int f(int field, long value) {
        return CodedOutputByteBufferNano.computeInt64Size(field, value);
    }

    /** computeUInt64SizeNoTag */
    public static int e(long value) {
        return CodedOutputByteBufferNano.computeUInt64SizeNoTag(value);
    }
}

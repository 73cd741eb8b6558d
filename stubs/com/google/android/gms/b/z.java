// Stands in for the shrunk reader z that ps parses from: each call is handed on to
// protobuf-javanano's CodedInputByteBufferNano. ps declares no checked exceptions, so javanano's
// IOExceptions (InvalidProtocolBufferNanoException for bad input) pass through undeclared.
package com.google.android.gms.b;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import java.io.IOException;

public final class z {
    final CodedInputByteBufferNano nano;

    z(CodedInputByteBufferNano nano) {
        this.nano = nano;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /** readTag */
    public int a() {
        try { return nano.readTag(); } catch (IOException e) { throw rethrow(e); }
    }

    /** readMessage */
    public void a(ai message) {
        try { nano.readMessage(message); } catch (IOException e) { throw rethrow(e); }
    }

    /** readInt32 */
    public int g() {
        try { return nano.readInt32(); } catch (IOException e) { throw rethrow(e); }
    }

    /** readInt64 */
    public long f() {
        try { return nano.readInt64(); } catch (IOException e) { throw rethrow(e); }
    }

    /** readUInt64, the same varint as f() */
    public long e() {
        try { return nano.readUInt64(); } catch (IOException e) { throw rethrow(e); }
    }

    /** readBool */
    public boolean i() {
        try { return nano.readBool(); } catch (IOException e) { throw rethrow(e); }
    }

    /** readString */
    public String j() {
        try { return nano.readString(); } catch (IOException e) { throw rethrow(e); }
    }

    /** readFloat */
    public float d() {
        try { return nano.readFloat(); } catch (IOException e) { throw rethrow(e); }
    }

    /** readDouble */
    public double c() {
        try { return nano.readDouble(); } catch (IOException e) { throw rethrow(e); }
    }

    /** readRawVarint32, the length of a length-delimited field */
    public int m() {
        try { return nano.readRawVarint32(); } catch (IOException e) { throw rethrow(e); }
    }

    /** pushLimit */
    public int c(int length) {
        try { return nano.pushLimit(length); } catch (IOException e) { throw rethrow(e); }
    }

    /** popLimit */
    public void d(int oldLimit) {
        nano.popLimit(oldLimit);
    }

    /** getPosition */
    public int s() {
        return nano.getPosition();
    }

    /** getBytesUntilLimit */
    public int q() {
        return nano.getBytesUntilLimit();
    }

    /** rewindToPosition */
    public void e(int position) {
        nano.rewindToPosition(position);
    }
}

/*
 * Defines a set of protocol buffer nano message classes that parse from and encode to the protobuf
 * wire format. They nest so that d holds a repeated e; e holds repeated b_2, g and a_2 messages
 * plus many scalar fields; b_2 holds a repeated c; and a_2 holds two f messages of repeated
 * unsigned 64-bit values. Each class routes mergeFrom to its own a(input) tag loop, which
 * dispatches on the full wire tag (the field number shifted left three bits, or'ed with the wire
 * type) and recurses into nested messages through readMessage. Encoding runs writeTo and
 * computeSerializedSize over the same fields in the same order, skipping null scalars and null
 * array slots, so the length a parent records for a nested message matches the bytes it then
 * writes. Constructors call the reset method, which nulls scalars, points arrays at shared
 * zero-length arrays and sets cachedSize to -1; parsing into an instance that already holds data
 * merges into it rather than replacing it.
 */
package com.google.android.gms.b;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/**
 * Nested classes of an interface are implicitly public and static, so callers create them as new
 * ps.e() and so on without any outer instance; the explicit static on f adds nothing.
 */
public interface ps {

    /**
     * Holds an int32 at field 1, f messages at fields 2 and 3, and a bool at field 4, each as a
     * nullable reference. Null means the field is absent: it is then not written, not counted in
     * the size, and equal only to another absent field in equals.
     */
    final class a_2 extends MessageNano {
        /**
         * volatile makes the unlocked null check in a() see a fully built array once any thread
         * has stored it; the array has length 0, so every caller can share the one instance.
         */
        private static volatile a_2[] e;

        public Integer a;
        public f b;
        public f c;
        public Boolean d;

        /**
         * Running the reset in the constructor gives each new instance null fields and a
         * cachedSize of -1 before any parse.
         */
        public a_2() { c(); }

        // shared empty array, created lazily
        public static a_2[] a() {
            // The outer check avoids taking the lock after the first call; the inner check under
            // InternalNano.LAZY_INIT_LOCK stops two threads that both saw null from each storing a
            // different array.
            if (e == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (e == null) {
                        e = new a_2[0];
                    }
                }
            }
            return e;
        }

        /**
         * Returns this so a call can be chained after construction. cachedSize is reset to -1
         * alongside the fields in every reset method of this file.
         */
        public a_2 c() {
            // Nulling b and c discards the nested f messages, so a parse after a reset allocates
            // fresh ones instead of merging into their old contents.
            a = null;
            b = null;
            c = null;
            d = null;
            this.cachedSize = -1;
            return this;
        }

        /**
         * Loops reading one tag at a time until readTag returns 0, which happens at the end of the
         * buffer or at the length limit that readMessage sets for a nested message. Scalars are
         * overwritten by each later occurrence, so with two field-1 entries holding 3 and then 7,
         * a ends as 7.
         */
        public a_2 a(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // 8 is field 1 with wire type 0, a varint: 1 << 3 | 0.
                    case 8:
                        a = Integer.valueOf(input.readInt32());
                        break;
                    // 18 is field 2 with wire type 2, length-delimited: 2 << 3 | 2.
                    case 18:
                        // Reusing an existing b makes a second field-2 entry merge into the same
                        // f, whose long arrays then grow: entries carrying a = {1} and a = {2}
                        // leave b.a as {1, 2}. The same happens when mergeFrom is called on an
                        // instance that was parsed earlier.
                        if (b == null) {
                            b = new f();
                        }
                        input.readMessage(b);
                        break;
                    // 26 is field 3, length-delimited, and c follows the same reuse-and-merge rule
                    // as b.
                    case 26:
                        if (c == null) {
                            c = new f();
                        }
                        input.readMessage(c);
                        break;
                    // 32 is field 4 as a varint; readBool yields true for any non-zero value.
                    case 32:
                        d = Boolean.valueOf(input.readBool());
                        break;
                    // WireFormatNano.parseUnknownField decides whether an unknown tag can be passed
                    // over. When it returns false, parsing ends and the partly filled message is
                    // returned.
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        /**
         * Every parse of this type lands in a(input). Because a(input) never resets first, calling
         * mergeFrom on a populated instance layers the new data over the old.
         */
        @Override
        public a_2 mergeFrom(CodedInputByteBufferNano input) throws IOException {
            return a(input);
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Fields are emitted in ascending field number and only when non-null. An f that is
            // non-null but empty is still written as its tag and a zero length, 2 bytes in all, so
            // an empty nested message and an absent one encode differently.
            if (a != null) {
                output.writeInt32(1, a.intValue());
            }
            if (b != null) {
                output.writeMessage(2, b);
            }
            if (c != null) {
                output.writeMessage(3, c);
            }
            if (d != null) {
                output.writeBool(4, d.booleanValue());
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Each compute call counts the tag byte as well as the value, mirroring writeTo term
            // by term. With only a = 1 and d = true set, the size is 2 + 2 = 4 bytes. A negative a
            // such as -1 costs 1 + 10 = 11 bytes, because int32 values are sign-extended to
            // ten-byte varints on the wire.
            int size = super.computeSerializedSize();
            if (a != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, a.intValue());
            }
            // A nested message costs its tag, a varint of its length and its own serialized size,
            // so an empty f adds 2 bytes.
            if (b != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(2, b);
            }
            if (c != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(3, c);
            }
            if (d != null) {
                size += CodedOutputByteBufferNano.computeBoolSize(4, d.booleanValue());
            }
            return size;
        }

        /**
         * Nested f values are compared with f.equals, so two a_2 instances match when their f
         * arrays hold equal values even if the f objects themselves are distinct.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof a_2)) {
                return false;
            }
            a_2 other = (a_2) obj;
            if (a == null) {
                if (other.a != null) return false;
            } else if (!a.equals(other.a)) return false;
            if (b == null) {
                if (other.b != null) return false;
            } else if (!b.equals(other.b)) return false;
            if (c == null) {
                if (other.c != null) return false;
            } else if (!c.equals(other.c)) return false;
            if (d == null) {
                if (other.d != null) return false;
            } else if (!d.equals(other.d)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Starting from the class name's hash mixes the type into the result. With every field
            // null the result is (h + 527) * 923521, that is 31 to the fourth power, where h is
            // the name hash and the product wraps in int arithmetic.
            int result = getClass().getName().hashCode();
            result = ((result + 527) * 31);
            // Written as (r + hash of a) * 31 + hash of b, this equals folding a and then b with
            // the usual result * 31 + field hash step, so equal instances give equal results.
            result = (result + (a == null ? 0 : a.hashCode())) * 31
                    + (b == null ? 0 : b.hashCode());
            result = (result * 31) + (c == null ? 0 : c.hashCode());
            return (result * 31) + (d == null ? 0 : d.hashCode());
        }
    }

    /**
     * Holds two strings at fields 1 and 2, an int64 at field 3, a float at field 4 and a double at
     * field 5, all nullable, with null meaning absent.
     */
    final class c extends MessageNano {
        /**
         * The same lazily created shared zero-length array as in a_2, reached through c.a().
         */
        private static volatile c[] f;

        public String a;
        public String b;
        public Long c;
        public Float d;
        public Double e;

        /**
         * Inside this class the name c also names the reset method and a Long field; Java keeps
         * methods, fields and types in separate namespaces, so c() calls the reset while new c()
         * builds an instance.
         */
        public c() { c(); }

        public static c[] a() {
            if (f == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (f == null) {
                        f = new c[0];
                    }
                }
            }
            return f;
        }

        public c c() {
            a = null;
            b = null;
            c = null;
            d = null;
            e = null;
            this.cachedSize = -1;
            return this;
        }

        /**
         * The same tag loop as a_2.a(input). No field here is a message, so each later occurrence
         * of a tag simply overwrites the earlier value.
         */
        public c a(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // 10 is field 1, length-delimited; readString reads a varint byte count and
                    // decodes that many bytes as UTF-8.
                    case 10:
                        a = input.readString();
                        break;
                    case 18:
                        b = input.readString();
                        break;
                    // 24 is field 3 as a varint; readInt64 accepts the full signed 64-bit range.
                    case 24:
                        c = Long.valueOf(input.readInt64());
                        break;
                    // 37 is field 4 with wire type 5 (4 << 3 | 5), a fixed four-byte value rather
                    // than a varint.
                    case 37:
                        d = Float.valueOf(input.readFloat());
                        break;
                    // 41 is field 5 with wire type 1 (5 << 3 | 1), a fixed eight-byte value.
                    case 41:
                        e = Double.valueOf(input.readDouble());
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        public c mergeFrom(CodedInputByteBufferNano input) throws IOException {
            return a(input);
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // The write order, fields 1 to 5, matches the tag order of the parser's switch,
            // although the parser accepts the tags in any order.
            if (a != null) {
                output.writeString(1, a);
            }
            if (b != null) {
                output.writeString(2, b);
            }
            if (c != null) {
                output.writeInt64(3, c.longValue());
            }
            if (d != null) {
                output.writeFloat(4, d.floatValue());
            }
            if (e != null) {
                output.writeDouble(5, e.doubleValue());
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // Fixed-width fields cost a constant amount: a float adds 1 + 4 = 5 bytes and a double
            // 1 + 8 = 9. A string adds its tag, a length varint and its UTF-8 bytes, so b = "ab"
            // adds 1 + 1 + 2 = 4.
            if (a != null) {
                size += CodedOutputByteBufferNano.computeStringSize(1, a);
            }
            if (b != null) {
                size += CodedOutputByteBufferNano.computeStringSize(2, b);
            }
            if (c != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(3, c.longValue());
            }
            if (d != null) {
                size += CodedOutputByteBufferNano.computeFloatSize(4, d.floatValue());
            }
            if (e != null) {
                size += CodedOutputByteBufferNano.computeDoubleSize(5, e.doubleValue());
            }
            return size;
        }

        /**
         * Boxed Float and Double equals compare bit patterns, so a NaN value equals itself while
         * 0.0 and -0.0 count as different, unlike a comparison with ==.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof c)) {
                return false;
            }
            c other = (c) obj;
            if (a == null) {
                if (other.a != null) return false;
            } else if (!a.equals(other.a)) return false;
            if (b == null) {
                if (other.b != null) return false;
            } else if (!b.equals(other.b)) return false;
            if (c == null) {
                if (other.c != null) return false;
            } else if (!c.equals(other.c)) return false;
            if (d == null) {
                if (other.d != null) return false;
            } else if (!d.equals(other.d)) return false;
            if (e == null) {
                if (other.e != null) return false;
            } else if (!e.equals(other.e)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // The same fold as in a_2.hashCode, extended to the fifth field; the first combining
            // line handles a and b in one step.
            int result = getClass().getName().hashCode();
            result = ((result + 527) * 31);
            result = (result + (a == null ? 0 : a.hashCode())) * 31
                    + (b == null ? 0 : b.hashCode());
            result = (result * 31) + (c == null ? 0 : c.hashCode());
            result = (result * 31) + (d == null ? 0 : d.hashCode());
            return (result * 31) + (e == null ? 0 : e.hashCode());
        }
    }

    /**
     * Holds a repeated c at field 1, a string at field 2, int64 values at fields 3 and 4, and an
     * int32 at field 5; the int64 at field 3 is the member c_3.
     */
    final class b_2 extends MessageNano {
        /**
         * The shared zero-length b_2 array returned by a(), created under the same lazy lock as
         * the others.
         */
        private static volatile b_2[] f;

        /**
         * Never null after a reset, because it starts as the shared empty array from c.a().
         * Parsing replaces the reference with a new array instead of writing into the old one, so
         * the shared array stays empty.
         */
        public c[] a;
        public String b;
        public Long c_3;
        public Long d;
        public Integer e;

        public b_2() { c(); }

        public static b_2[] a() {
            if (f == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (f == null) {
                        f = new b_2[0];
                    }
                }
            }
            return f;
        }

        public b_2 c() {
            a = c.a();
            b = null;
            c_3 = null;
            d = null;
            e = null;
            this.cachedSize = -1;
            return this;
        }

        public b_2 a(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // Tag 10 is field 1, nested c messages. New elements are appended after any
                    // existing ones. Each element but the last is followed by input.readTag(),
                    // which reads the next tag. The last one leaves its tag for the outer loop.
                    case 10:
                        // The count covers the tag already read plus every identical tag right
                        // after it, and the stream is left where it was. With a holding 2 elements
                        // and three consecutive tag-10 entries on the wire, newArray has 5 slots
                        // and slots 2 to 4 are filled in order.
                        int repeatedLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        int existingLength = a == null ? 0 : a.length;
                        // The count is at least 1, so newArray.length - 1 is a valid index even
                        // when a starts empty.
                        c[] newArray = new c[existingLength + repeatedLength];
                        if (existingLength != 0) {
                            System.arraycopy(a, 0, newArray, 0, existingLength);
                        }
                        for (int i = existingLength; i < newArray.length - 1; i++) {
                            newArray[i] = new c();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[newArray.length - 1] = new c();
                        input.readMessage(newArray[newArray.length - 1]);
                        a = newArray;
                        break;
                    // 18 is field 2, a length-delimited string; 24, 32 and 40 below are fields 3,
                    // 4 and 5 as varints.
                    case 18:
                        b = input.readString();
                        break;
                    case 24:
                        c_3 = Long.valueOf(input.readInt64());
                        break;
                    case 32:
                        d = Long.valueOf(input.readInt64());
                        break;
                    case 40:
                        e = Integer.valueOf(input.readInt32());
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        public b_2 mergeFrom(CodedInputByteBufferNano input) throws IOException {
            return a(input);
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Elements are written one tag per message. Null slots are skipped both here and in
            // computeSerializedSize().
            if (a != null && a.length > 0) {
                // Each non-null element gets its own field-1 entry. An array with null slots
                // therefore comes back shorter after a write and re-parse, since the slots leave
                // nothing on the wire.
                for (int i = 0; i < a.length; i++) {
                    c item = a[i];
                    if (item != null) {
                        output.writeMessage(1, item);
                    }
                }
            }
            if (b != null) {
                output.writeString(2, b);
            }
            if (c_3 != null) {
                output.writeInt64(3, c_3.longValue());
            }
            if (d != null) {
                output.writeInt64(4, d.longValue());
            }
            if (e != null) {
                output.writeInt32(5, e.intValue());
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // Each non-null element adds its tag byte, a length varint and its own size, so an
            // array holding two empty c messages adds 4 bytes.
            if (a != null && a.length > 0) {
                for (int i = 0; i < a.length; i++) {
                    c item = a[i];
                    if (item != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(1, item);
                    }
                }
            }
            if (b != null) {
                size += CodedOutputByteBufferNano.computeStringSize(2, b);
            }
            if (c_3 != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(3, c_3.longValue());
            }
            if (d != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(4, d.longValue());
            }
            if (e != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(5, e.intValue());
            }
            return size;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof b_2)) {
                return false;
            }
            b_2 other = (b_2) obj;
            // InternalNano.equals compares the c arrays element by element, so the same elements in
            // a different order are not equal.
            if (!InternalNano.equals(a, other.a)) {
                return false;
            }
            if (b == null) {
                if (other.b != null) return false;
            } else if (!b.equals(other.b)) return false;
            if (c_3 == null) {
                if (other.c_3 != null) return false;
            } else if (!c_3.equals(other.c_3)) return false;
            if (d == null) {
                if (other.d != null) return false;
            } else if (!d.equals(other.d)) return false;
            if (e == null) {
                if (other.e != null) return false;
            } else if (!e.equals(other.e)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().getName().hashCode();
            // The array term comes from InternalNano.hashCode, which works from the array's
            // elements, so two b_2 instances whose arrays hold equal elements hash alike even
            // though the array objects differ.
            result = ((result + 527) * 31) + InternalNano.hashCode(a);
            result = (result * 31) + (b == null ? 0 : b.hashCode());
            result = (result * 31) + (c_3 == null ? 0 : c_3.hashCode());
            result = (result * 31) + (d == null ? 0 : d.hashCode());
            return (result * 31) + (e == null ? 0 : e.hashCode());
        }
    }

    /**
     * Holds an int64 at field 1, strings at fields 2 and 3, an int64 at field 4, a float at field
     * 5 and a double at field 6, all nullable.
     */
    final class g extends MessageNano {
        /**
         * The static field has the same name as the class. Java keeps field and type names apart,
         * so in a() the test g == null reads this field while new g[0] names the type.
         */
        private static volatile g[] g;

        public Long a;
        public String b;
        public String c;
        public Long d;
        public Float e;
        public Double f;

        public g() { c(); }

        public static g[] a() {
            if (g == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (g == null) {
                        g = new g[0];
                    }
                }
            }
            return g;
        }

        /**
         * All six scalars go back to null; g has no array field, so nothing here points at a
         * shared array.
         */
        public g c() {
            a = null;
            b = null;
            c = null;
            d = null;
            e = null;
            f = null;
            this.cachedSize = -1;
            return this;
        }

        /**
         * The same tag loop as the other classes. Every field is a scalar, so a repeated tag
         * overwrites the earlier value.
         */
        public g a(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // 8 is field 1 and 32 below is field 4, both varint int64; 18 and 26 are the
                    // length-delimited strings of fields 2 and 3.
                    case 8:
                        a = Long.valueOf(input.readInt64());
                        break;
                    case 18:
                        b = input.readString();
                        break;
                    case 26:
                        c = input.readString();
                        break;
                    case 32:
                        d = Long.valueOf(input.readInt64());
                        break;
                    // 45 is field 5 with the four-byte fixed wire type (5 << 3 | 5); 49 below is
                    // field 6 with the eight-byte fixed type (6 << 3 | 1).
                    case 45:
                        e = Float.valueOf(input.readFloat());
                        break;
                    case 49:
                        f = Double.valueOf(input.readDouble());
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        public g mergeFrom(CodedInputByteBufferNano input) throws IOException {
            return a(input);
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Written in field order 1 to 6, each only when non-null; computeSerializedSize lists
            // the same six checks, so the two agree.
            if (a != null) {
                output.writeInt64(1, a.longValue());
            }
            if (b != null) {
                output.writeString(2, b);
            }
            if (c != null) {
                output.writeString(3, c);
            }
            if (d != null) {
                output.writeInt64(4, d.longValue());
            }
            if (e != null) {
                output.writeFloat(5, e.floatValue());
            }
            if (f != null) {
                output.writeDouble(6, f.doubleValue());
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // With only a = 0 and f = 1.5 set, the size is 2 for the int64 (its tag plus a
            // one-byte varint) plus 9 for the double, giving 11 bytes.
            if (a != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(1, a.longValue());
            }
            if (b != null) {
                size += CodedOutputByteBufferNano.computeStringSize(2, b);
            }
            if (c != null) {
                size += CodedOutputByteBufferNano.computeStringSize(3, c);
            }
            if (d != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(4, d.longValue());
            }
            if (e != null) {
                size += CodedOutputByteBufferNano.computeFloatSize(5, e.floatValue());
            }
            if (f != null) {
                size += CodedOutputByteBufferNano.computeDoubleSize(6, f.doubleValue());
            }
            return size;
        }

        /**
         * Null matches only null, and Float and Double equality is by bit pattern, as in c.equals.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof g)) {
                return false;
            }
            g other = (g) obj;
            if (a == null) {
                if (other.a != null) return false;
            } else if (!a.equals(other.a)) return false;
            if (b == null) {
                if (other.b != null) return false;
            } else if (!b.equals(other.b)) return false;
            if (c == null) {
                if (other.c != null) return false;
            } else if (!c.equals(other.c)) return false;
            if (d == null) {
                if (other.d != null) return false;
            } else if (!d.equals(other.d)) return false;
            if (e == null) {
                if (other.e != null) return false;
            } else if (!e.equals(other.e)) return false;
            if (f == null) {
                if (other.f != null) return false;
            } else if (!f.equals(other.f)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // The same seed-and-fold as the other classes, over the six fields in declaration
            // order.
            int result = getClass().getName().hashCode();
            result = ((result + 527) * 31);
            result = (result + (a == null ? 0 : a.hashCode())) * 31
                    + (b == null ? 0 : b.hashCode());
            result = (result * 31) + (c == null ? 0 : c.hashCode());
            result = (result * 31) + (d == null ? 0 : d.hashCode());
            result = (result * 31) + (e == null ? 0 : e.hashCode());
            return (result * 31) + (f == null ? 0 : f.hashCode());
        }
    }

    /**
     * Holds an int32 at field 1, repeated b_2 at field 2, repeated g at field 3 and repeated a_2
     * at field 29, along with string, int32, int64 and bool scalars up to field 35.
     */
    final class e extends MessageNano {
        /**
         * The shared zero-length e array; d.a() uses it as the starting value of d.a.
         */
        private static volatile e[] H;

        public Integer a;
        public b_2[] b;
        public g[] c;
        public Long d;
        public Long e;
        public Long f;
        /**
         * A field named plain g would obscure the nested type g in expressions such as g.a() in
         * c(), since Java reads an ambiguous simple name as a variable first.
         */
        public Long g_3;
        public Long h;
        /**
         * Inside the for loops of this class a local int i shadows this String field, so any code
         * placed inside those loops must reach the field as this.i.
         */
        public String i;
        public String j;
        public String k;
        public String l;
        public Integer m;
        public String n;
        public String o;
        public String p;
        public Long q;
        public Long r;
        public String s;
        public Boolean t;
        public String u;
        public Long v;
        public Integer w;
        public String x;
        public String y;
        public Boolean z;
        /**
         * Repeated a_2 messages at field 29, whose tag 234 takes two bytes as a varint.
         */
        public a_2[] A;
        public String B;
        public Integer C;
        public Integer D;
        public Integer E;
        public String F;
        public Long G;

        public e() { c(); }

        /**
         * The lazily created shared empty e array, with the same double check under
         * InternalNano.LAZY_INIT_LOCK as the other classes.
         */
        public static e[] a() {
            if (H == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (H == null) {
                        H = new e[0];
                    }
                }
            }
            return H;
        }

        /**
         * Only b, c and A get non-null starting values: the shared empty arrays from b_2.a(),
         * g.a() and a_2.a(). Every scalar returns to null.
         */
        public e c() {
            a = null;
            b = b_2.a();
            c = g.a();
            d = null;
            e = null;
            f = null;
            g_3 = null;
            h = null;
            this.i = null;
            j = null;
            k = null;
            l = null;
            m = null;
            n = null;
            o = null;
            p = null;
            q = null;
            r = null;
            s = null;
            t = null;
            u = null;
            v = null;
            w = null;
            x = null;
            y = null;
            z = null;
            A = a_2.a();
            B = null;
            C = null;
            D = null;
            E = null;
            F = null;
            G = null;
            this.cachedSize = -1;
            return this;
        }

        /**
         * One switch covers every handled field. Locals declared under one case share the scope of
         * the whole switch block, so each repeated-field case needs variable names distinct from
         * the others'.
         */
        public e a(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        a = Integer.valueOf(input.readInt32());
                        break;
                    case 18:
                        // The same append scheme as field 1 of b_2. With b empty and two
                        // consecutive tag-18 entries, newBatches gets 2 slots: the first is read
                        // in the loop and followed by readTag, the second is read after the loop.
                        int batchLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int batchExisting = b == null ? 0 : b.length;
                        b_2[] newBatches = new b_2[batchExisting + batchLength];
                        if (batchExisting != 0) {
                            System.arraycopy(b, 0, newBatches, 0, batchExisting);
                        }
                        for (int i = batchExisting; i < newBatches.length - 1; i++) {
                            newBatches[i] = new b_2();
                            input.readMessage(newBatches[i]);
                            input.readTag();
                        }
                        newBatches[newBatches.length - 1] = new b_2();
                        input.readMessage(newBatches[newBatches.length - 1]);
                        b = newBatches;
                        break;
                    case 26:
                        // 26 is field 3; the new g elements are appended after any that c already
                        // holds.
                        int metricLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        int metricExisting = c == null ? 0 : c.length;
                        g[] newMetrics = new g[metricExisting + metricLength];
                        if (metricExisting != 0) {
                            System.arraycopy(c, 0, newMetrics, 0, metricExisting);
                        }
                        for (int i = metricExisting; i < newMetrics.length - 1; i++) {
                            newMetrics[i] = new g();
                            input.readMessage(newMetrics[i]);
                            input.readTag();
                        }
                        newMetrics[newMetrics.length - 1] = new g();
                        input.readMessage(newMetrics[newMetrics.length - 1]);
                        c = newMetrics;
                        break;
                    case 32:
                        d = Long.valueOf(input.readInt64());
                        break;
                    case 40:
                        e = Long.valueOf(input.readInt64());
                        break;
                    case 48:
                        f = Long.valueOf(input.readInt64());
                        break;
                    case 56:
                        h = Long.valueOf(input.readInt64());
                        break;
                    case 66:
                        this.i = input.readString();
                        break;
                    case 74:
                        j = input.readString();
                        break;
                    case 82:
                        k = input.readString();
                        break;
                    case 90:
                        l = input.readString();
                        break;
                    case 96:
                        m = Integer.valueOf(input.readInt32());
                        break;
                    case 106:
                        n = input.readString();
                        break;
                    case 114:
                        o = input.readString();
                        break;
                    // From field 16 on, tags are 128 or more and take two bytes as varints; 130 is
                    // 16 << 3 | 2. readTag returns the decoded value, so the case labels stay
                    // plain field-and-type numbers.
                    case 130:
                        p = input.readString();
                        break;
                    case 136:
                        q = Long.valueOf(input.readInt64());
                        break;
                    case 144:
                        r = Long.valueOf(input.readInt64());
                        break;
                    case 154:
                        s = input.readString();
                        break;
                    case 160:
                        t = Boolean.valueOf(input.readBool());
                        break;
                    case 170:
                        u = input.readString();
                        break;
                    case 176:
                        v = Long.valueOf(input.readInt64());
                        break;
                    case 184:
                        w = Integer.valueOf(input.readInt32());
                        break;
                    case 194:
                        x = input.readString();
                        break;
                    case 202:
                        y = input.readString();
                        break;
                    // 208 is 26 << 3, a varint. The order of cases in a switch has no bearing on
                    // which case matches.
                    case 208:
                        g_3 = Long.valueOf(input.readInt64());
                        break;
                    case 224:
                        z = Boolean.valueOf(input.readBool());
                        break;
                    case 234:
                        // 234 is 29 << 3 | 2. getRepeatedFieldArrayLength compares decoded tag
                        // values, so consecutive two-byte tags are counted the same way as
                        // one-byte ones.
                        int spanLength = WireFormatNano.getRepeatedFieldArrayLength(input, 234);
                        int spanExisting = A == null ? 0 : A.length;
                        a_2[] newSpans = new a_2[spanExisting + spanLength];
                        if (spanExisting != 0) {
                            System.arraycopy(A, 0, newSpans, 0, spanExisting);
                        }
                        for (int i = spanExisting; i < newSpans.length - 1; i++) {
                            newSpans[i] = new a_2();
                            input.readMessage(newSpans[i]);
                            input.readTag();
                        }
                        newSpans[newSpans.length - 1] = new a_2();
                        input.readMessage(newSpans[newSpans.length - 1]);
                        A = newSpans;
                        break;
                    case 242:
                        B = input.readString();
                        break;
                    case 248:
                        C = Integer.valueOf(input.readInt32());
                        break;
                    case 256:
                        D = Integer.valueOf(input.readInt32());
                        break;
                    case 264:
                        E = Integer.valueOf(input.readInt32());
                        break;
                    case 274:
                        F = input.readString();
                        break;
                    case 280:
                        G = Long.valueOf(input.readInt64());
                        break;
                    // Unrecognised tags, including any for fields 15 and 27, go to
                    // WireFormatNano.parseUnknownField. When WireFormatNano.parseUnknownField
                    // returns false, parsing stops here and returns what has been read so far.
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        public e mergeFrom(CodedInputByteBufferNano input) throws IOException {
            return a(input);
        }

        /**
         * Fields are written in increasing field number, not in declaration order. That is why h
         * (7) comes before this.i (8), and g_3 (26) sits after y (25). Keep computeSerializedSize()
         * in the same order and with the same tags, so the computed size matches what is written.
         */
        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (a != null) {
                output.writeInt32(1, a.intValue());
            }
            // Each non-null element gets its own tag-2 entry, so a later parse sees them as
            // consecutive repeats and rebuilds the array in the same order.
            if (b != null && b.length > 0) {
                for (int i = 0; i < b.length; i++) {
                    b_2 item = b[i];
                    if (item != null) {
                        output.writeMessage(2, item);
                    }
                }
            }
            if (c != null && c.length > 0) {
                for (int i = 0; i < c.length; i++) {
                    g item = c[i];
                    if (item != null) {
                        output.writeMessage(3, item);
                    }
                }
            }
            if (d != null) {
                output.writeInt64(4, d.longValue());
            }
            if (e != null) {
                output.writeInt64(5, e.longValue());
            }
            if (f != null) {
                output.writeInt64(6, f.longValue());
            }
            if (h != null) {
                output.writeInt64(7, h.longValue());
            }
            if (this.i != null) {
                output.writeString(8, this.i);
            }
            if (j != null) {
                output.writeString(9, j);
            }
            if (k != null) {
                output.writeString(10, k);
            }
            if (l != null) {
                output.writeString(11, l);
            }
            if (m != null) {
                output.writeInt32(12, m.intValue());
            }
            if (n != null) {
                output.writeString(13, n);
            }
            if (o != null) {
                output.writeString(14, o);
            }
            if (p != null) {
                output.writeString(16, p);
            }
            if (q != null) {
                output.writeInt64(17, q.longValue());
            }
            if (r != null) {
                output.writeInt64(18, r.longValue());
            }
            if (s != null) {
                output.writeString(19, s);
            }
            if (t != null) {
                output.writeBool(20, t.booleanValue());
            }
            if (u != null) {
                output.writeString(21, u);
            }
            if (v != null) {
                output.writeInt64(22, v.longValue());
            }
            if (w != null) {
                output.writeInt32(23, w.intValue());
            }
            if (x != null) {
                output.writeString(24, x);
            }
            if (y != null) {
                output.writeString(25, y);
            }
            if (g_3 != null) {
                output.writeInt64(26, g_3.longValue());
            }
            if (z != null) {
                output.writeBool(28, z.booleanValue());
            }
            if (A != null && A.length > 0) {
                for (int i = 0; i < A.length; i++) {
                    a_2 item = A[i];
                    if (item != null) {
                        // Each element here carries the two-byte tag of field 29, which
                        // computeMessageSize(29, item) also counts.
                        output.writeMessage(29, item);
                    }
                }
            }
            if (B != null) {
                output.writeString(30, B);
            }
            if (C != null) {
                output.writeInt32(31, C.intValue());
            }
            if (D != null) {
                output.writeInt32(32, D.intValue());
            }
            if (E != null) {
                output.writeInt32(33, E.intValue());
            }
            if (F != null) {
                output.writeString(34, F);
            }
            if (G != null) {
                output.writeInt64(35, G.longValue());
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Tags for fields 16 and above cost two bytes, and the compute calls account for that:
            // computeStringSize(14, "x") is 3 bytes while computeStringSize(16, "x") is 4.
            int size = super.computeSerializedSize();
            if (a != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, a.intValue());
            }
            if (b != null && b.length > 0) {
                for (int i = 0; i < b.length; i++) {
                    b_2 item = b[i];
                    if (item != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(2, item);
                    }
                }
            }
            if (c != null && c.length > 0) {
                for (int i = 0; i < c.length; i++) {
                    g item = c[i];
                    if (item != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(3, item);
                    }
                }
            }
            if (d != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(4, d.longValue());
            }
            if (e != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(5, e.longValue());
            }
            if (f != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(6, f.longValue());
            }
            if (h != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(7, h.longValue());
            }
            if (this.i != null) {
                size += CodedOutputByteBufferNano.computeStringSize(8, this.i);
            }
            if (j != null) {
                size += CodedOutputByteBufferNano.computeStringSize(9, j);
            }
            if (k != null) {
                size += CodedOutputByteBufferNano.computeStringSize(10, k);
            }
            if (l != null) {
                size += CodedOutputByteBufferNano.computeStringSize(11, l);
            }
            if (m != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(12, m.intValue());
            }
            if (n != null) {
                size += CodedOutputByteBufferNano.computeStringSize(13, n);
            }
            if (o != null) {
                size += CodedOutputByteBufferNano.computeStringSize(14, o);
            }
            if (p != null) {
                size += CodedOutputByteBufferNano.computeStringSize(16, p);
            }
            if (q != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(17, q.longValue());
            }
            if (r != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(18, r.longValue());
            }
            if (s != null) {
                size += CodedOutputByteBufferNano.computeStringSize(19, s);
            }
            if (t != null) {
                size += CodedOutputByteBufferNano.computeBoolSize(20, t.booleanValue());
            }
            if (u != null) {
                size += CodedOutputByteBufferNano.computeStringSize(21, u);
            }
            if (v != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(22, v.longValue());
            }
            if (w != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(23, w.intValue());
            }
            if (x != null) {
                size += CodedOutputByteBufferNano.computeStringSize(24, x);
            }
            if (y != null) {
                size += CodedOutputByteBufferNano.computeStringSize(25, y);
            }
            if (g_3 != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(26, g_3.longValue());
            }
            if (z != null) {
                size += CodedOutputByteBufferNano.computeBoolSize(28, z.booleanValue());
            }
            // Each a_2 element costs two tag bytes, a length varint and its own size, so one empty
            // a_2 adds 3 bytes.
            if (A != null && A.length > 0) {
                for (int i = 0; i < A.length; i++) {
                    a_2 item = A[i];
                    if (item != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(29, item);
                    }
                }
            }
            if (B != null) {
                size += CodedOutputByteBufferNano.computeStringSize(30, B);
            }
            if (C != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(31, C.intValue());
            }
            if (D != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(32, D.intValue());
            }
            if (E != null) {
                size += CodedOutputByteBufferNano.computeInt32Size(33, E.intValue());
            }
            if (F != null) {
                size += CodedOutputByteBufferNano.computeStringSize(34, F);
            }
            if (G != null) {
                size += CodedOutputByteBufferNano.computeInt64Size(35, G.longValue());
            }
            return size;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof e)) {
                return false;
            }
            // Checks run in declaration order and return at the first difference, so g_3 is
            // compared before h even though its field number is larger.
            e other = (e) obj;
            if (a == null) {
                if (other.a != null) return false;
            } else if (!a.equals(other.a)) return false;
            // The three repeated fields b, c and A are compared through InternalNano.equals. Every
            // other field uses the null-equals-only-null rule.
            if (!InternalNano.equals(b, other.b)) {
                return false;
            }
            if (!InternalNano.equals(c, other.c)) {
                return false;
            }
            if (d == null) {
                if (other.d != null) return false;
            } else if (!d.equals(other.d)) return false;
            if (e == null) {
                if (other.e != null) return false;
            } else if (!e.equals(other.e)) return false;
            if (f == null) {
                if (other.f != null) return false;
            } else if (!f.equals(other.f)) return false;
            if (g_3 == null) {
                if (other.g_3 != null) return false;
            } else if (!g_3.equals(other.g_3)) return false;
            if (h == null) {
                if (other.h != null) return false;
            } else if (!h.equals(other.h)) return false;
            if (this.i == null) {
                if (other.i != null) return false;
            } else if (!this.i.equals(other.i)) return false;
            if (j == null) {
                if (other.j != null) return false;
            } else if (!j.equals(other.j)) return false;
            if (k == null) {
                if (other.k != null) return false;
            } else if (!k.equals(other.k)) return false;
            if (l == null) {
                if (other.l != null) return false;
            } else if (!l.equals(other.l)) return false;
            if (m == null) {
                if (other.m != null) return false;
            } else if (!m.equals(other.m)) return false;
            if (n == null) {
                if (other.n != null) return false;
            } else if (!n.equals(other.n)) return false;
            if (o == null) {
                if (other.o != null) return false;
            } else if (!o.equals(other.o)) return false;
            if (p == null) {
                if (other.p != null) return false;
            } else if (!p.equals(other.p)) return false;
            if (q == null) {
                if (other.q != null) return false;
            } else if (!q.equals(other.q)) return false;
            if (r == null) {
                if (other.r != null) return false;
            } else if (!r.equals(other.r)) return false;
            if (s == null) {
                if (other.s != null) return false;
            } else if (!s.equals(other.s)) return false;
            if (t == null) {
                if (other.t != null) return false;
            } else if (!t.equals(other.t)) return false;
            if (u == null) {
                if (other.u != null) return false;
            } else if (!u.equals(other.u)) return false;
            if (v == null) {
                if (other.v != null) return false;
            } else if (!v.equals(other.v)) return false;
            if (w == null) {
                if (other.w != null) return false;
            } else if (!w.equals(other.w)) return false;
            if (x == null) {
                if (other.x != null) return false;
            } else if (!x.equals(other.x)) return false;
            if (y == null) {
                if (other.y != null) return false;
            } else if (!y.equals(other.y)) return false;
            if (z == null) {
                if (other.z != null) return false;
            } else if (!z.equals(other.z)) return false;
            if (!InternalNano.equals(A, other.A)) {
                return false;
            }
            if (B == null) {
                if (other.B != null) return false;
            } else if (!B.equals(other.B)) return false;
            if (C == null) {
                if (other.C != null) return false;
            } else if (!C.equals(other.C)) return false;
            if (D == null) {
                if (other.D != null) return false;
            } else if (!D.equals(other.D)) return false;
            if (E == null) {
                if (other.E != null) return false;
            } else if (!E.equals(other.E)) return false;
            if (F == null) {
                if (other.F != null) return false;
            } else if (!F.equals(other.F)) return false;
            if (G == null) {
                if (other.G != null) return false;
            } else if (!G.equals(other.G)) return false;
            return true;
        }

        /**
         * Seed 527, then every field in declaration order, with the arrays hashed through
         * InternalNano.hashCode. Declaration order and field-number order differ for g_3 and h, but
         * that does not matter as long as equals checks the same fields.
         */
        @Override
        public int hashCode() {
            int result = getClass().getName().hashCode();
            result = ((result + 527) * 31);
            result = (result + (a == null ? 0 : a.hashCode())) * 31
                    + InternalNano.hashCode(b);
            result = (result * 31) + InternalNano.hashCode(c);
            result = (result * 31) + (d == null ? 0 : d.hashCode());
            result = (result * 31) + (e == null ? 0 : e.hashCode());
            result = (result * 31) + (f == null ? 0 : f.hashCode());
            result = (result * 31) + (g_3 == null ? 0 : g_3.hashCode());
            result = (result * 31) + (h == null ? 0 : h.hashCode());
            result = (result * 31) + (this.i == null ? 0 : this.i.hashCode());
            result = (result * 31) + (j == null ? 0 : j.hashCode());
            result = (result * 31) + (k == null ? 0 : k.hashCode());
            result = (result * 31) + (l == null ? 0 : l.hashCode());
            result = (result * 31) + (m == null ? 0 : m.hashCode());
            result = (result * 31) + (n == null ? 0 : n.hashCode());
            result = (result * 31) + (o == null ? 0 : o.hashCode());
            result = (result * 31) + (p == null ? 0 : p.hashCode());
            result = (result * 31) + (q == null ? 0 : q.hashCode());
            result = (result * 31) + (r == null ? 0 : r.hashCode());
            result = (result * 31) + (s == null ? 0 : s.hashCode());
            result = (result * 31) + (t == null ? 0 : t.hashCode());
            result = (result * 31) + (u == null ? 0 : u.hashCode());
            result = (result * 31) + (v == null ? 0 : v.hashCode());
            result = (result * 31) + (w == null ? 0 : w.hashCode());
            result = (result * 31) + (x == null ? 0 : x.hashCode());
            result = (result * 31) + (y == null ? 0 : y.hashCode());
            result = (result * 31) + (z == null ? 0 : z.hashCode());
            result = (result * 31) + InternalNano.hashCode(A);
            result = (result * 31) + (B == null ? 0 : B.hashCode());
            result = (result * 31) + (C == null ? 0 : C.hashCode());
            result = (result * 31) + (D == null ? 0 : D.hashCode());
            result = (result * 31) + (E == null ? 0 : E.hashCode());
            result = (result * 31) + (F == null ? 0 : F.hashCode());
            return (result * 31) + (G == null ? 0 : G.hashCode());
        }
    }

    /**
     * Holds only a repeated e at field 1; unlike the other classes, it has no shared empty array
     * of its own type.
     */
    final class d extends MessageNano {
        public e[] a;

        /**
         * Here the reset is named a(), overloaded with the parser a(CodedInputByteBufferNano); the
         * call with no argument picks the reset.
         */
        public d() { a(); }

        /**
         * Resets to the shared empty e array, so a fresh instance never has a null a. cachedSize
         * goes back to -1 along with the field, as in every reset method here.
         */
        public d a() {
            // Pointing a at e.a() makes every d share one zero-length array; parsing replaces the
            // reference rather than filling it.
            a = e.a();
            this.cachedSize = -1;
            return this;
        }

        /**
         * Only tag 10 is handled; every other tag goes to parseUnknownField, and each run of tag
         * 10 appends e messages to a.
         */
        public d a(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        // With a already holding one e and two consecutive tag-10 entries,
                        // newArray has 3 slots and the existing e stays at slot 0.
                        int repeatedLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        int existingLength = a == null ? 0 : a.length;
                        e[] newArray = new e[existingLength + repeatedLength];
                        if (existingLength != 0) {
                            System.arraycopy(a, 0, newArray, 0, existingLength);
                        }
                        // Each element but the last is followed by input.readTag() to consume the
                        // next tag, which the repeat count has shown is another tag 10. The last
                        // element leaves its trailing tag for the outer loop, so whatever field
                        // comes next is dispatched normally.
                        for (int i = existingLength; i < newArray.length - 1; i++) {
                            newArray[i] = new e();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[newArray.length - 1] = new e();
                        input.readMessage(newArray[newArray.length - 1]);
                        a = newArray;
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        public d mergeFrom(CodedInputByteBufferNano input) throws IOException {
            return a(input);
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Null slots in the array are skipped on write, and computeSerializedSize() skips the
            // same slots, so the size and the bytes written agree.
            if (a != null && a.length > 0) {
                for (int i = 0; i < a.length; i++) {
                    e item = a[i];
                    if (item != null) {
                        output.writeMessage(1, item);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // An e element costs one tag byte, a length varint and e's own size, which in turn
            // sums its nested arrays, so the total is built up from the innermost messages
            // outward.
            int size = super.computeSerializedSize();
            if (a != null && a.length > 0) {
                for (int i = 0; i < a.length; i++) {
                    e item = a[i];
                    if (item != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(1, item);
                    }
                }
            }
            return size;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof d)) {
                return false;
            }
            d other = (d) obj;
            // Array equality is delegated to InternalNano.equals, so order and element equality
            // both matter here.
            return InternalNano.equals(a, other.a);
        }

        @Override
        public int hashCode() {
            // The same seed-and-fold as the other classes, with the array as the only field.
            int result = getClass().getName().hashCode();
            return ((result + 527) * 31) + InternalNano.hashCode(a);
        }
    }

    /**
     * Holds two repeated unsigned 64-bit fields, a at field 1 and b at field 2, stored as
     * primitive long arrays. Values of 2 to the 63rd and above are kept as negative longs, since
     * Java has no unsigned long type.
     */
    static final class f extends MessageNano {
        /**
         * Primitive arrays have no null slots, so writeTo and computeSerializedSize need no
         * per-element null check here.
         */
        public long[] a;
        public long[] b;

        public f() { a(); }

        /**
         * Both arrays start as WireFormatNano.EMPTY_LONG_ARRAY rather than null. The encode and
         * size loops still guard against null, so a caller that sets either field to null is also
         * handled.
         */
        public f a() {
            a = WireFormatNano.EMPTY_LONG_ARRAY;
            b = WireFormatNano.EMPTY_LONG_ARRAY;
            this.cachedSize = -1;
            return this;
        }

        /**
         * Each field accepts both encodings: tags 8 and 16 carry one varint per tag, while tags 10
         * and 18 carry a packed length-delimited run. Occurrences of either kind append to the
         * same array in wire order.
         */
        public f a(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // Tag 8 is field 1 as a varint, one value per tag. Every element except the
                    // last is followed by input.readTag(), which consumes the next tag. The last
                    // element's following tag is left for the outer loop's own input.readTag(), so
                    // that tag is neither skipped nor read twice.
                    case 8:
                        // With a = {4} and three consecutive tag-8 entries holding 5, 6 and 7,
                        // arr1 has 4 slots and ends as {4, 5, 6, 7}.
                        int length1 = WireFormatNano.getRepeatedFieldArrayLength(input, 8);
                        int existing1 = a == null ? 0 : a.length;
                        long[] arr1 = new long[length1 + existing1];
                        if (existing1 != 0) {
                            System.arraycopy(a, 0, arr1, 0, existing1);
                        }
                        for (int i = existing1; i < arr1.length - 1; i++) {
                            // readUInt64 decodes the full 64-bit varint, so a negative long
                            // written by writeUInt64 reads back unchanged.
                            arr1[i] = input.readUInt64();
                            input.readTag();
                        }
                        arr1[arr1.length - 1] = input.readUInt64();
                        a = arr1;
                        break;
                    case 10:
                        // packed values: count them first, then rewind and read them
                        int packedLimit = input.pushLimit(input.readRawVarint32());
                        int markPos = input.getPosition();
                        int packedCount = 0;
                        // The loop stops when input.getBytesUntilLimit() is no longer positive, so
                        // it only counts values inside the limit set just above. With an empty
                        // packed run the count stays 0 and a keeps its old contents in a fresh
                        // copy.
                        while (input.getBytesUntilLimit() > 0) {
                            input.readUInt64();
                            packedCount++;
                        }
                        // For a run of length 3 holding 5 and 300 (1 + 2 bytes), the count is 2.
                        // After the rewind, with a = {4}, packed gets 3 slots and ends as {4, 5,
                        // 300}.
                        input.rewindToPosition(markPos);
                        int packedExisting = a == null ? 0 : a.length;
                        long[] packed = new long[packedCount + packedExisting];
                        if (packedExisting != 0) {
                            System.arraycopy(a, 0, packed, 0, packedExisting);
                        }
                        // This second pass reads exactly packedCount values, the same ones counted
                        // above, so it stops at the run's end.
                        for (int i = packedExisting; i < packed.length; i++) {
                            packed[i] = input.readUInt64();
                        }
                        a = packed;
                        // popLimit has to follow the reads: if the run's limit stayed in place,
                        // the outer readTag would meet that limit, return 0 and end the parse
                        // early.
                        input.popLimit(packedLimit);
                        break;
                    case 16:
                        // 16 is field 2 with one varint per tag; the steps are those of case 8,
                        // applied to b.
                        int length2 = WireFormatNano.getRepeatedFieldArrayLength(input, 16);
                        int existing2 = b == null ? 0 : b.length;
                        long[] arr2 = new long[length2 + existing2];
                        if (existing2 != 0) {
                            System.arraycopy(b, 0, arr2, 0, existing2);
                        }
                        for (int i = existing2; i < arr2.length - 1; i++) {
                            arr2[i] = input.readUInt64();
                            input.readTag();
                        }
                        arr2[arr2.length - 1] = input.readUInt64();
                        b = arr2;
                        break;
                    case 18:
                        // 18 is field 2 packed, handled exactly as case 10 but filling b.
                        int packedLimit2 = input.pushLimit(input.readRawVarint32());
                        int markPos2 = input.getPosition();
                        int packedCount2 = 0;
                        while (input.getBytesUntilLimit() > 0) {
                            input.readUInt64();
                            packedCount2++;
                        }
                        input.rewindToPosition(markPos2);
                        int packedExisting2 = b == null ? 0 : b.length;
                        long[] packed2 = new long[packedCount2 + packedExisting2];
                        if (packedExisting2 != 0) {
                            System.arraycopy(b, 0, packed2, 0, packedExisting2);
                        }
                        for (int i = packedExisting2; i < packed2.length; i++) {
                            packed2[i] = input.readUInt64();
                        }
                        b = packed2;
                        input.popLimit(packedLimit2);
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        @Override
        public f mergeFrom(CodedInputByteBufferNano input) throws IOException {
            return a(input);
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Always written unpacked, even if it was read packed. The size sum in
            // computeSerializedSize() assumes exactly this form.
            if (a != null && a.length > 0) {
                for (int i = 0; i < a.length; i++) {
                    output.writeUInt64(1, a[i]);
                }
            }
            // b is written the same way, one field-2 tag (16) per value.
            if (b != null && b.length > 0) {
                for (int i = 0; i < b.length; i++) {
                    output.writeUInt64(2, b[i]);
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (a != null && a.length > 0) {
                int dataSize = 0;
                for (int i = 0; i < a.length; i++) {
                    dataSize += CodedOutputByteBufferNano.computeUInt64SizeNoTag(a[i]);
                }
                // The a.length * 1 term counts one tag byte per value, since tags 8 and 16 each
                // fit in a byte. With a = {5, 300} the data is 1 + 2 = 3 bytes, plus 2 tags,
                // giving 5; a negative value costs 10 data bytes.
                size = size + dataSize + (a.length * 1);
            }
            if (b != null && b.length > 0) {
                int dataSize = 0;
                for (int i = 0; i < b.length; i++) {
                    dataSize += CodedOutputByteBufferNano.computeUInt64SizeNoTag(b[i]);
                }
                size = size + dataSize + (b.length * 1);
            }
            return size;
        }

        /**
         * Both arrays are compared through InternalNano.equals, so f values holding the same
         * numbers in the same order are equal even when they were read from different encodings.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof f)) {
                return false;
            }
            f other = (f) obj;
            if (!InternalNano.equals(a, other.a)) {
                return false;
            }
            return InternalNano.equals(b, other.b);
        }

        @Override
        public int hashCode() {
            // Seeds with the class name hash and 527, then folds in a and b through
            // InternalNano.hashCode.
            int result = getClass().getName().hashCode();
            result = ((result + 527) * 31) + InternalNano.hashCode(a);
            return (result * 31) + InternalNano.hashCode(b);
        }
    }
}

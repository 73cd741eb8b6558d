/*
 * Defines protocol buffer nano message classes that turn between Java objects and wire bytes:
 * byte-array bundles, named chunks, a large client event record with nested counters, metrics and
 * samples, a header and a payload of blobs. Each class follows one pattern: readFrom loops over
 * tags and fills matching fields, writeTo emits every non-null field in field-number order and
 * then any stored unknown fields, and computeSerializedSize sums exactly the same bytes so the
 * library's size cache matches what is written. mergeFrom always delegates to readFrom, so parsing
 * merges into existing field values instead of clearing them first. A field's number appears three
 * times per class (the tag in readFrom, writeTo and computeSerializedSize), and all three must
 * change together.
 */
package com.google.android.gms.proto;

import com.google.protobuf.nano.*;
import java.io.IOException;

public interface ProtoMessages {

  /**
   * Four optional byte-array fields numbered 1 to 4; a null field is absent on the wire, while an
   * empty array is still written as a zero-length value.
   */
  final class Bundle2 extends ExtendableMessageNano<Bundle2> {
    public byte[] key = null;
    public byte[] value = null;
    public byte[] signature = null;
    public byte[] extra = null;

    /**
     * A cachedSize of -1 marks the serialized size as not yet computed, so the first size request
     * calls computeSerializedSize.
     */
    public Bundle2() {
      cachedSize = -1;
    }

    /**
     * Parses a complete byte array into a fresh instance through the library's mergeFrom, which
     * ends up in this class's mergeFrom and readFrom.
     */
    public static Bundle2 parseFrom(byte[] param) throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new Bundle2(), param);
    }

    /**
     * Each tag is the field number shifted left by three plus the wire type, so 10 is field 1 with
     * length-delimited type 2, and 34 is field 4 of that same type.
     */
    public Bundle2 readFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          default:
            // Unrecognised tags are kept as raw bytes so super.writeTo can re-emit them; a false
            // result ends the parse here and returns the partly filled message.
            if (super.storeUnknownField(input, tag)) {
              continue;
            }
            return this;
          // readTag yields 0 at the end of the input or of the current length limit, which is how
          // a nested message read stops.
          case 0:
            return this;
          case 10:
            // A repeated occurrence of the same tag replaces the earlier value, so the last one on
            // the wire wins.
            this.key = input.readBytes();
            break;
          case 18:
            this.value = input.readBytes();
            break;
          case 26:
            this.signature = input.readBytes();
            break;
          // The last case needs no break: it falls to the end of the switch and the while loop
          // reads the next tag.
          case 34:
            this.extra = input.readBytes();
        }
      }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      // Fields are written in ascending field-number order; the null checks keep unset fields off
      // the wire entirely.
      if (key != null) {
        output.writeBytes(1, this.key);
      }
      if (value != null) {
        output.writeBytes(2, this.value);
      }
      if (signature != null) {
        output.writeBytes(3, this.signature);
      }
      if (extra != null) {
        output.writeBytes(4, this.extra);
      }
      // Unknown fields kept by storeUnknownField are appended after the known ones.
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // Starts from the unknown-field bytes counted by the superclass, and then adds the same
      // fields, with the same null tests, that writeTo writes.
      int size = super.computeSerializedSize();
      if (key != null) {
        size += CodedOutputByteBufferNano.computeBytesSize(1, this.key);
      }
      if (value != null) {
        size += CodedOutputByteBufferNano.computeBytesSize(2, this.value);
      }
      if (signature != null) {
        size += CodedOutputByteBufferNano.computeBytesSize(3, this.signature);
      }

      if (extra != null) {
        size += CodedOutputByteBufferNano.computeBytesSize(4, this.extra);
      }
      return size;
    }

    /**
     * Delegates to readFrom, so merging into an instance overwrites only the fields that are
     * present in the input.
     */
    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
      return readFrom(input);
    }
  }

  /**
   * Two length-delimited byte-array fields, numbered 1 and 2; unlike Bundle2 it has no static
   * parseFrom, so callers go through the library's mergeFrom.
   */
  final class Chunk extends ExtendableMessageNano<Chunk> {
    public byte[] name = null;
    public byte[] data = null;

    public Chunk() {
      cachedSize = -1;
    }

    public Chunk readFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          default:
            if (super.storeUnknownField(input, tag)) {
              continue;
            }
            return this;
          case 0:
            return this;
          case 10:
            this.name = input.readBytes();
            break;
          case 18:
            this.data = input.readBytes();
        }
      }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (name != null) {
        output.writeBytes(1, this.name);
      }
      if (data != null) {
        output.writeBytes(2, this.data);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (name != null) {
        size += CodedOutputByteBufferNano.computeBytesSize(1, this.name);
      }
      if (data != null) {
        size += CodedOutputByteBufferNano.computeBytesSize(2, this.data);
      }
      return size;
    }

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
      return readFrom(input);
    }
  }

  /**
   * A wide record of optional strings, 64-bit counters, enum-like ints, nested messages and one
   * repeated message; its Java field order differs from the wire numbers, so the field number in
   * the tags is what counts, not where the field is declared.
   */
  final class ClientEvent extends ExtendableMessageNano<ClientEvent> {
    public String eventName = null;
    public String eventLabel = null;
    public Long eventTime = null;
    public Long duration = null;
    public Long count = null;
    public Long sequence = null;
    public Long bytesSent = null;
    public Long bytesReceived = null;
    public Long latency = null;
    public Long rtt = null;
    public Long retries = null;
    public Long errorCode = null;
    public String errorMessage = null;
    public Long packetCount = null;
    public Long jitter = null;
    public Long throughput = null;
    public Long lossCount = null;
    public Long uptime = null;
    public Long batteryLevel = null;
    public Long memoryUsed = null;
    public Long cpuTime = null;
    public Long frameCount = null;
    public String appVersion = null;
    public String locale = null;
    public Long startOffset = null;
    public Long endOffset = null;
    public Long sampleRate = null;
    public String traceId = null;
    public Long lastSeen = null;
    public Long firstSeen = null;
    public Long sessionCount = null;
    /**
     * Nested message numbered 38; it stays null until either assigned or read from tag 306.
     */
    public Sample sessionInfo;
    public Long rank = null;
    public Long score = null;
    public Long weight = null;
    public Long bucket = null;
    /**
     * Repeated field 43; starts as the shared empty array rather than null, and parsing appends to
     * it.
     */
    public Metric[] metrics;
    public Long elapsedTime = null;
    public Long minValue = null;
    public Long maxValue = null;
    public String source = null;
    public String medium = null;
    /**
     * Accepts only the values 0, 1, 2 and 1000 when parsed; other values on the wire are dropped
     * without being kept.
     */
    public Integer platform = null;
    public Integer osType = null;
    public Metric deviceInfo;
    public Long startupMs = null;
    public Long warmupMs = null;
    public Long idleMs = null;
    public Long activeMs = null;
    public Long backgroundMs = null;
    /**
     * Filtered like platform and osType: only 0, 1, 2 and 1000 are stored during parsing.
     */
    public Integer state = null;
    public Counters networkInfo;
    public String sdkVersion = null;
    public Integer connectionType = null;
    public Boolean isForeground = null;
    public String region = null;
    public Long clientTimestamp = null;
    /**
     * Nested message with field number 201, far above the other fields, so its tag takes two
     * bytes.
     */
    public Header extension;

    public ClientEvent() {
      // The shared empty array means writeTo and the size method see length 0 rather than needing
      // a null check for a new event.
      this.metrics = Metric.emptyArray();
      cachedSize = -1;
    }

    /**
     * Parses a full byte array into a new event through the library's mergeFrom.
     */
    public static ClientEvent parseFrom(byte[] param) throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new ClientEvent(), param);
    }

    /**
     * Dispatches on tag values up to 1610; every scalar case simply overwrites its field, while
     * the nested message cases merge and the repeated case appends.
     */
    public ClientEvent readFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          default:
            if (super.storeUnknownField(input, tag)) {
              continue;
            }
            return this;
          case 0:
            return this;
          case 10:
            // Strings are read as UTF-8 length-delimited values under wire type 2.
            this.eventName = input.readString();
            break;
          case 18:
            this.eventLabel = input.readString();
            break;
          case 24:
            // Tag 24 is field 3 with varint wire type 0; the int64 value is boxed into the Long
            // field.
            this.eventTime = input.readInt64();
            break;
          case 32:
            this.duration = input.readInt64();
            break;
          case 40:
            this.count = input.readInt64();
            break;
          case 48:
            this.sequence = input.readInt64();
            break;
          case 56:
            this.bytesSent = input.readInt64();
            break;
          case 64:
            this.bytesReceived = input.readInt64();
            break;
          case 72:
            this.latency = input.readInt64();
            break;
          case 80:
            this.rtt = input.readInt64();
            break;
          case 88:
            this.retries = input.readInt64();
            break;
          case 96:
            this.errorCode = input.readInt64();
            break;
          case 106:
            this.errorMessage = input.readString();
            break;
          case 112:
            this.packetCount = input.readInt64();
            break;
          case 120:
            this.jitter = input.readInt64();
            break;
          case 128:
            this.throughput = input.readInt64();
            break;
          case 136:
            this.lossCount = input.readInt64();
            break;
          case 144:
            this.uptime = input.readInt64();
            break;
          case 152:
            this.batteryLevel = input.readInt64();
            break;
          case 160:
            this.memoryUsed = input.readInt64();
            break;
          case 168:
            // Tag 168 is field 21, and it carries elapsedTime even though that field is declared
            // much further down the class.
            this.elapsedTime = input.readInt64();
            break;
          case 176:
            this.cpuTime = input.readInt64();
            break;
          case 184:
            this.frameCount = input.readInt64();
            break;
          case 194:
            // Tag 194 is field 24, a string, with a two-byte tag on the wire because the field
            // number is above 15.
            this.sdkVersion = input.readString();
            break;
          case 200:
            this.clientTimestamp = input.readInt64();
            break;
          // Tag 208 is field 26 as a varint; only values 0 through 6 are stored, so 7 leaves
          // connectionType unchanged.
          case 208: {
            int value = input.readInt32();
            switch (value) {
              // Values outside 0 to 6 are skipped: the varint has already been consumed, so the
              // parse continues, but the value is neither stored nor kept as an unknown field.
              default:
                break;
              case 0:
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
              case 6:
                this.connectionType = Integer.valueOf(value);
                break;
            }
            break;
          }
          case 218:
            this.appVersion = input.readString();
            break;
          case 224:
            // Tag 224 is field 28, read as a varint boolean.
            this.isForeground = input.readBool();
            break;
          case 234:
            this.locale = input.readString();
            break;
          case 242:
            this.region = input.readString();
            break;
          case 248:
            this.startOffset = input.readInt64();
            break;
          case 256:
            this.endOffset = input.readInt64();
            break;
          case 264:
            this.sampleRate = input.readInt64();
            break;
          case 274:
            this.traceId = input.readString();
            break;
          case 280:
            this.lastSeen = input.readInt64();
            break;
          case 288:
            this.firstSeen = input.readInt64();
            break;
          case 296:
            this.sessionCount = input.readInt64();
            break;
          case 306:
            // The existing sessionInfo object is reused, so a second occurrence of tag 306 merges
            // into the first instead of replacing it.
            if (this.sessionInfo == null) {
              this.sessionInfo = new Sample();
            }
            input.readMessage(this.sessionInfo);
            break;
          case 312:
            this.rank = input.readInt64();
            break;
          case 320:
            this.score = input.readInt64();
            break;
          case 328:
            this.weight = input.readInt64();
            break;
          case 336:
            this.bucket = input.readInt64();
            break;
          case 346: {
            // Counts this occurrence and the immediately following occurrences of tag 346 without
            // moving the input position, so one pass can size the grown array.
            int k = WireFormatNano.getRepeatedFieldArrayLength(input, 346);
            // Existing elements are kept: parsing appends, so merging twice concatenates the
            // lists.
            int n = this.metrics == null ? 0 : this.metrics.length;
            Metric[] metrics = new Metric[n + k];
            if (n != 0) {
              System.arraycopy(this.metrics, 0, metrics, 0, n);
            }
            // Every element but the last is followed by a readTag that consumes the next tag 346
            // already counted; for example, with 2 existing metrics and 3 on the wire the array
            // length is 5, indices 2 and 3 are read here, and index 4 is read below.
            while (n < metrics.length - 1) {
              metrics[n] = new Metric();
              input.readMessage(metrics[n]);
              input.readTag();
              n++;
            }
            // The final element is read without a trailing readTag, so the next outer loop
            // iteration reads whatever tag follows.
            metrics[n] = new Metric();
            input.readMessage(metrics[n]);
            this.metrics = metrics;
            break;
          }
          case 352:
            this.minValue = input.readInt64();
            break;
          case 360:
            this.maxValue = input.readInt64();
            break;
          case 370:
            this.source = input.readString();
            break;
          case 378:
            this.medium = input.readString();
            break;
          // Tag 384 is field 48; the missing default case has the same effect as the others, since
          // values other than 0, 1, 2 and 1000 simply fall out of the switch.
          case 384: {
            int value = input.readInt32();
            switch (value) {
              case 0:
              case 1:
              case 2:
              case 1000:
                this.platform = Integer.valueOf(value);
            }
            break;
          }
          case 392: {
            int value = input.readInt32();
            switch (value) {
              case 0:
              case 1:
              case 2:
              case 1000:
                this.osType = Integer.valueOf(value);
            }
            break;
          }
          // deviceInfo is a Metric, the same type as the repeated metrics elements, and like
          // sessionInfo it merges repeated occurrences into one object.
          case 402:
            if (this.deviceInfo == null) {
              this.deviceInfo = new Metric();
            }
            input.readMessage(this.deviceInfo);
            break;
          case 408:
            this.startupMs = input.readInt64();
            break;
          case 416:
            this.warmupMs = input.readInt64();
            break;
          case 424:
            this.idleMs = input.readInt64();
            break;
          case 432:
            this.activeMs = input.readInt64();
            break;
          case 440:
            this.backgroundMs = input.readInt64();
            break;
          case 448: {
            int value = input.readInt32();
            switch (value) {
              case 0:
              case 1:
              case 2:
              case 1000:
                this.state = Integer.valueOf(value);
            }
            break;
          }
          case 458:
            // Created on first sight and reused afterwards, so counters from several tag 458
            // occurrences merge.
            if (this.networkInfo == null) {
              this.networkInfo = new Counters();
            }
            input.readMessage(this.networkInfo);
            break;
          // Tag 1610 is field 201 with wire type 2 (201 times 8 plus 2).
          case 1610:
            if (this.extension == null) {
              this.extension = new Header();
            }
            input.readMessage(this.extension);
        }
      }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      // Writes fields in field-number order from 1 to 57 and then 201; the order here need not
      // match the order of the switch cases in readFrom.
      if (eventName != null) {
        output.writeString(1, this.eventName);
      }
      if (eventLabel != null) {
        output.writeString(2, this.eventLabel);
      }
      if (eventTime != null) {
        output.writeInt64(3, this.eventTime);
      }
      if (duration != null) {
        output.writeInt64(4, this.duration);
      }
      if (count != null) {
        output.writeInt64(5, this.count);
      }
      if (sequence != null) {
        output.writeInt64(6, this.sequence);
      }
      if (bytesSent != null) {
        output.writeInt64(7, this.bytesSent);
      }
      if (bytesReceived != null) {
        output.writeInt64(8, this.bytesReceived);
      }
      if (latency != null) {
        output.writeInt64(9, this.latency);
      }
      if (rtt != null) {
        output.writeInt64(10, this.rtt);
      }
      if (retries != null) {
        output.writeInt64(11, this.retries);
      }
      if (errorCode != null) {
        output.writeInt64(12, this.errorCode);
      }
      if (errorMessage != null) {
        output.writeString(13, this.errorMessage);
      }
      if (packetCount != null) {
        output.writeInt64(14, this.packetCount);
      }
      if (jitter != null) {
        output.writeInt64(15, this.jitter);
      }
      if (throughput != null) {
        output.writeInt64(16, this.throughput);
      }
      if (lossCount != null) {
        output.writeInt64(17, this.lossCount);
      }
      if (uptime != null) {
        output.writeInt64(18, this.uptime);
      }
      if (batteryLevel != null) {
        output.writeInt64(19, this.batteryLevel);
      }
      if (memoryUsed != null) {
        output.writeInt64(20, this.memoryUsed);
      }
      if (elapsedTime != null) {
        output.writeInt64(21, this.elapsedTime);
      }
      if (cpuTime != null) {
        output.writeInt64(22, this.cpuTime);
      }
      if (frameCount != null) {
        output.writeInt64(23, this.frameCount);
      }
      if (sdkVersion != null) {
        output.writeString(24, this.sdkVersion);
      }
      if (clientTimestamp != null) {
        output.writeInt64(25, this.clientTimestamp);
      }
      if (connectionType != null) {
        // The enum-like ints are written as int32, so a negative value set directly on the field
        // would take ten bytes as a varint.
        output.writeInt32(26, this.connectionType);
      }
      if (appVersion != null) {
        output.writeString(27, this.appVersion);
      }
      if (isForeground != null) {
        output.writeBool(28, this.isForeground);
      }
      if (locale != null) {
        output.writeString(29, this.locale);
      }
      if (region != null) {
        output.writeString(30, this.region);
      }
      if (startOffset != null) {
        output.writeInt64(31, this.startOffset);
      }
      if (endOffset != null) {
        output.writeInt64(32, this.endOffset);
      }
      if (sampleRate != null) {
        output.writeInt64(33, this.sampleRate);
      }
      if (traceId != null) {
        output.writeString(34, this.traceId);
      }
      if (lastSeen != null) {
        output.writeInt64(35, this.lastSeen);
      }
      if (firstSeen != null) {
        output.writeInt64(36, this.firstSeen);
      }
      if (sessionCount != null) {
        output.writeInt64(37, this.sessionCount);
      }
      if (sessionInfo != null) {
        output.writeMessage(38, this.sessionInfo);
      }
      if (rank != null) {
        output.writeInt64(39, this.rank);
      }
      if (score != null) {
        output.writeInt64(40, this.score);
      }
      if (weight != null) {
        output.writeInt64(41, this.weight);
      }
      if (bucket != null) {
        output.writeInt64(42, this.bucket);
      }
      // Writes each non-null element as its own field 43 entry; null slots in the array are
      // skipped rather than written as empty messages.
      if (metrics != null && metrics.length > 0) {
        for (int i = 0; i < this.metrics.length; i++) {
          Metric metric = this.metrics[i];
          if (metric != null) {
            output.writeMessage(43, metric);
          }
        }
      }
      if (minValue != null) {
        output.writeInt64(44, this.minValue);
      }
      if (maxValue != null) {
        output.writeInt64(45, this.maxValue);
      }
      if (source != null) {
        output.writeString(46, this.source);
      }
      if (medium != null) {
        output.writeString(47, this.medium);
      }
      if (platform != null) {
        output.writeInt32(48, this.platform);
      }
      if (osType != null) {
        output.writeInt32(49, this.osType);
      }
      if (deviceInfo != null) {
        output.writeMessage(50, this.deviceInfo);
      }
      if (startupMs != null) {
        output.writeInt64(51, this.startupMs);
      }
      if (warmupMs != null) {
        output.writeInt64(52, this.warmupMs);
      }
      if (idleMs != null) {
        output.writeInt64(53, this.idleMs);
      }
      if (activeMs != null) {
        output.writeInt64(54, this.activeMs);
      }
      if (backgroundMs != null) {
        output.writeInt64(55, this.backgroundMs);
      }
      if (state != null) {
        output.writeInt32(56, this.state);
      }
      if (networkInfo != null) {
        output.writeMessage(57, this.networkInfo);
      }
      if (extension != null) {
        // The extension header goes last among the known fields, just before any unknown ones.
        output.writeMessage(201, this.extension);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // Must mirror writeTo field by field; if one side gains a field and the other does not, the
      // cached size no longer matches the bytes actually written.
      int size = super.computeSerializedSize();
      if (eventName != null) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.eventName);
      }
      if (eventLabel != null) {
        size += CodedOutputByteBufferNano.computeStringSize(2, this.eventLabel);
      }
      if (eventTime != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(3, this.eventTime);
      }
      if (duration != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(4, this.duration);
      }
      if (count != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(5, this.count);
      }
      if (sequence != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(6, this.sequence);
      }
      if (bytesSent != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(7, this.bytesSent);
      }
      if (bytesReceived != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(8, this.bytesReceived);
      }
      if (latency != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(9, this.latency);
      }
      if (rtt != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(10, this.rtt);
      }
      if (retries != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(11, this.retries);
      }
      if (errorCode != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(12, this.errorCode);
      }
      if (errorMessage != null) {
        size += CodedOutputByteBufferNano.computeStringSize(13, this.errorMessage);
      }
      if (packetCount != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(14, this.packetCount);
      }
      if (jitter != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(15, this.jitter);
      }
      if (throughput != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(16, this.throughput);
      }
      if (lossCount != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(17, this.lossCount);
      }
      if (uptime != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(18, this.uptime);
      }
      if (batteryLevel != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(19, this.batteryLevel);
      }
      if (memoryUsed != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(20, this.memoryUsed);
      }
      if (elapsedTime != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(21, this.elapsedTime);
      }
      if (cpuTime != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(22, this.cpuTime);
      }
      if (frameCount != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(23, this.frameCount);
      }
      if (sdkVersion != null) {
        size += CodedOutputByteBufferNano.computeStringSize(24, this.sdkVersion);
      }
      if (clientTimestamp != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(25, this.clientTimestamp);
      }
      if (connectionType != null) {
        size += CodedOutputByteBufferNano.computeInt32Size(26, this.connectionType);
      }
      if (appVersion != null) {
        size += CodedOutputByteBufferNano.computeStringSize(27, this.appVersion);
      }
      if (isForeground != null) {
        size += CodedOutputByteBufferNano.computeBoolSize(28, this.isForeground);
      }
      if (locale != null) {
        size += CodedOutputByteBufferNano.computeStringSize(29, this.locale);
      }
      if (region != null) {
        size += CodedOutputByteBufferNano.computeStringSize(30, this.region);
      }
      if (startOffset != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(31, this.startOffset);
      }
      if (endOffset != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(32, this.endOffset);
      }
      if (sampleRate != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(33, this.sampleRate);
      }
      if (traceId != null) {
        size += CodedOutputByteBufferNano.computeStringSize(34, this.traceId);
      }
      if (lastSeen != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(35, this.lastSeen);
      }
      if (firstSeen != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(36, this.firstSeen);
      }
      if (sessionCount != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(37, this.sessionCount);
      }
      if (sessionInfo != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(38, this.sessionInfo);
      }
      if (rank != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(39, this.rank);
      }
      if (score != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(40, this.score);
      }
      if (weight != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(41, this.weight);
      }
      if (bucket != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(42, this.bucket);
      }
      // Sums one tagged, length-prefixed entry per non-null metric, matching the skip of null
      // slots in writeTo.
      if (metrics != null && metrics.length > 0) {
        for (int i = 0; i < this.metrics.length; i++) {
          Metric metric = this.metrics[i];
          if (metric != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(43, metric);
          }
        }
      }
      if (minValue != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(44, this.minValue);
      }
      if (maxValue != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(45, this.maxValue);
      }
      if (source != null) {
        size += CodedOutputByteBufferNano.computeStringSize(46, this.source);
      }
      if (medium != null) {
        size += CodedOutputByteBufferNano.computeStringSize(47, this.medium);
      }
      if (platform != null) {
        size += CodedOutputByteBufferNano.computeInt32Size(48, this.platform);
      }
      if (osType != null) {
        size += CodedOutputByteBufferNano.computeInt32Size(49, this.osType);
      }
      if (deviceInfo != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(50, this.deviceInfo);
      }
      if (startupMs != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(51, this.startupMs);
      }
      if (warmupMs != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(52, this.warmupMs);
      }
      if (idleMs != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(53, this.idleMs);
      }
      if (activeMs != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(54, this.activeMs);
      }
      if (backgroundMs != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(55, this.backgroundMs);
      }
      if (state != null) {
        size += CodedOutputByteBufferNano.computeInt32Size(56, this.state);
      }
      if (networkInfo != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(57, this.networkInfo);
      }

      if (extension != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(201, this.extension);
      }
      return size;
    }

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
      return readFrom(input);
    }

    /**
     * Three optional int64 varints numbered 1 to 3, used as the nested networkInfo of an event.
     */
    public static final class Counters extends ExtendableMessageNano<Counters> {
      public Long start = null;
      public Long end = null;
      public Long total = null;

      public Counters() {
        cachedSize = -1;
      }

      public Counters readFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            default:
              if (super.storeUnknownField(input, tag)) {
                continue;
              }
              return this;
            case 0:
              return this;
            // Tag 8 is field 1 with varint wire type 0.
            case 8:
              this.start = input.readInt64();
              break;
            case 16:
              this.end = input.readInt64();
              break;
            case 24:
              this.total = input.readInt64();
          }
        }
      }

      @Override
      public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (start != null) {
          output.writeInt64(1, this.start);
        }
        if (end != null) {
          output.writeInt64(2, this.end);
        }
        if (total != null) {
          output.writeInt64(3, this.total);
        }
        super.writeTo(output);
      }

      @Override
      protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (start != null) {
          size += CodedOutputByteBufferNano.computeInt64Size(1, this.start);
        }
        if (end != null) {
          size += CodedOutputByteBufferNano.computeInt64Size(2, this.end);
        }
        if (total != null) {
          size += CodedOutputByteBufferNano.computeInt64Size(3, this.total);
        }
        return size;
      }

      @Override
      public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return readFrom(input);
      }
    }

    /**
     * Twelve optional fields, mostly int64 with two filtered enum-like ints; it serves as both the
     * repeated metrics element and the single deviceInfo of an event.
     */
    public static final class Metric extends ExtendableMessageNano<Metric> {
      /**
       * Volatile so that the double-checked read in emptyArray sees a fully built array once one
       * thread has set it.
       */
      private static volatile Metric[] cachedEmpty;
      public Long firstValue = null;
      public Long secondValue = null;
      public Long thirdValue = null;
      public Long fourthValue = null;
      public Long fifthValue = null;
      public Long sixthValue = null;
      public Integer unit = null;
      public Long startTs = null;
      public Long endTs = null;
      public Long lastTs = null;
      public Integer kind = null;
      public Long total = null;

      public Metric() {
        cachedSize = -1;
      }

      // Shared empty array, created lazily under the common init lock.
      public static Metric[] emptyArray() {
        // The first null check avoids taking the lock on every call; the second, inside the lock,
        // stops two threads from each creating an array.
        if (cachedEmpty == null) {
          synchronized (InternalNano.LAZY_INIT_LOCK) {
            if (cachedEmpty == null) {
              cachedEmpty = new Metric[0];
            }
          }
        }
        return cachedEmpty;
      }

      public Metric readFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            default:
              if (super.storeUnknownField(input, tag)) {
                continue;
              }
              return this;
            case 0:
              return this;
            case 8:
              this.firstValue = input.readInt64();
              break;
            case 16:
              this.secondValue = input.readInt64();
              break;
            case 24:
              this.thirdValue = input.readInt64();
              break;
            case 32:
              this.fourthValue = input.readInt64();
              break;
            case 40:
              this.fifthValue = input.readInt64();
              break;
            case 48:
              this.sixthValue = input.readInt64();
              break;
            // Tag 56 is field 7; only 0, 1, 2 and 1000 are stored, so any other value leaves unit
            // as it was.
            case 56: {
              int value = input.readInt32();
              switch (value) {
                default:
                  break;
                case 0:
                case 1:
                case 2:
                case 1000:
                  this.unit = value;
                  break;
              }
              break;
            }
            case 64:
              this.startTs = input.readInt64();
              break;
            case 72:
              this.endTs = input.readInt64();
              break;
            case 80:
              this.lastTs = input.readInt64();
              break;
            // Tag 88 is field 11, filtered to the same four values as unit.
            case 88: {
              int value = input.readInt32();
              switch (value) {
                default:
                  break;
                case 0:
                case 1:
                case 2:
                case 1000:
                  this.kind = value;
                  break;
              }
              break;
            }
            case 96:
              // Last case, so it falls out of the switch without a break and the loop continues.
              this.total = input.readInt64();
          }
        }
      }

      @Override
      public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (firstValue != null) {
          output.writeInt64(1, this.firstValue);
        }
        if (secondValue != null) {
          output.writeInt64(2, this.secondValue);
        }
        if (thirdValue != null) {
          output.writeInt64(3, this.thirdValue);
        }
        if (fourthValue != null) {
          output.writeInt64(4, this.fourthValue);
        }
        if (fifthValue != null) {
          output.writeInt64(5, this.fifthValue);
        }
        if (sixthValue != null) {
          output.writeInt64(6, this.sixthValue);
        }
        if (unit != null) {
          // Written as int32 in field 7, which is the tag 56 value that readFrom accepts.
          output.writeInt32(7, this.unit);
        }
        if (startTs != null) {
          output.writeInt64(8, this.startTs);
        }
        if (endTs != null) {
          output.writeInt64(9, this.endTs);
        }
        if (lastTs != null) {
          output.writeInt64(10, this.lastTs);
        }
        if (kind != null) {
          output.writeInt32(11, this.kind);
        }
        if (total != null) {
          output.writeInt64(12, this.total);
        }
        super.writeTo(output);
      }

      @Override
      protected int computeSerializedSize() {
        // Counts the same twelve fields writeTo emits, plus the unknown-field bytes from the
        // superclass.
        int size = super.computeSerializedSize();
        if (firstValue != null) {
          size += CodedOutputByteBufferNano.computeInt64Size(1, this.firstValue);
        }
        if (secondValue != null) {
          size += CodedOutputByteBufferNano.computeInt64Size(2, this.secondValue);
        }
        if (thirdValue != null) {
          size += CodedOutputByteBufferNano.computeInt64Size(3, this.thirdValue);
        }
        if (fourthValue != null) {
          size += CodedOutputByteBufferNano.computeInt64Size(4, this.fourthValue);
        }
        if (fifthValue != null) {
          size += CodedOutputByteBufferNano.computeInt64Size(5, this.fifthValue);
        }
        if (sixthValue != null) {
          size += CodedOutputByteBufferNano.computeInt64Size(6, this.sixthValue);
        }
        if (unit != null) {
          size += CodedOutputByteBufferNano.computeInt32Size(7, this.unit);
        }
        if (startTs != null) {
          size += CodedOutputByteBufferNano.computeInt64Size(8, this.startTs);
        }
        if (endTs != null) {
          size += CodedOutputByteBufferNano.computeInt64Size(9, this.endTs);
        }
        if (lastTs != null) {
          size += CodedOutputByteBufferNano.computeInt64Size(10, this.lastTs);
        }
        if (kind != null) {
          size += CodedOutputByteBufferNano.computeInt32Size(11, this.kind);
        }
        if (total != null) {
          size += CodedOutputByteBufferNano.computeInt64Size(12, this.total);
        }
        return size;
      }

      @Override
      public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return readFrom(input);
      }
    }
  }

  /**
   * A small nested record with a repeated int32 field that can be read in both packed and unpacked
   * form but is always written unpacked.
   */
  final class Sample extends ExtendableMessageNano<Sample> {
    public Long timestamp = null;
    public Integer type = null;
    public Boolean enabled = null;
    /**
     * Starts as the library's shared empty int array, so a new Sample writes no codes.
     */
    public int[] codes = WireFormatNano.EMPTY_INT_ARRAY;
    public Long value = null;

    public Sample() {
      cachedSize = -1;
    }

    public Sample readFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          default:
            if (super.storeUnknownField(input, tag)) {
              continue;
            }
            return this;
          case 0:
            return this;
          case 8:
            this.timestamp = input.readInt64();
            break;
          case 16:
            // Unlike the enum-like fields elsewhere, type is stored without filtering its value.
            this.type = input.readInt32();
            break;
          case 24:
            this.enabled = input.readBool();
            break;
          // Tag 32 is field 4 as a plain varint, the unpacked form with one tag per value.
          case 32: {
            // Counts this occurrence and the following occurrences of tag 32 without advancing the
            // input, so the array is grown only once.
            int k = WireFormatNano.getRepeatedFieldArrayLength(input, 32);
            int n = this.codes == null ? 0 : this.codes.length;
            int[] codes = new int[n + k];
            if (n != 0) {
              System.arraycopy(this.codes, 0, codes, 0, n);
            }
            // As with metrics, each value except the last is followed by a readTag that consumes
            // the next counted tag 32.
            while (n < codes.length - 1) {
              codes[n] = input.readInt32();
              input.readTag();
              n++;
            }
            codes[n] = input.readInt32();
            this.codes = codes;
            break;
          }
          // Tag 34 is the same field 4 with wire type 2, the packed form: one length prefix
          // followed by back-to-back varints.
          case 34: {
            // Packed values: count them first, rewind, then read them into the grown array.
            int length = input.pushLimit(input.readRawVarint32());
            // The length variable holds the limit that was in force before pushLimit, which
            // popLimit restores below; the position saved here is where the packed varints begin.
            int position = input.getPosition();
            int k = 0;
            // This first pass only counts values; for example, a 3-byte packed block holding 1, 2
            // and 3 gives k = 3.
            while (input.getBytesUntilLimit() > 0) {
              input.readInt32();
              k++;
            }
            // Rewinding lets the second pass read the same varints again, this time into the
            // array.
            input.rewindToPosition(position);
            int n = this.codes == null ? 0 : this.codes.length;
            // New values are appended after existing ones, so with one existing code and k = 3 the
            // array has length 4.
            int[] codes = new int[k + n];
            if (n != 0) {
              System.arraycopy(this.codes, 0, codes, 0, n);
            }
            while (n < codes.length) {
              codes[n] = input.readInt32();
              n++;
            }
            this.codes = codes;
            // Restoring the outer limit matters: without it the rest of the message would be cut
            // off at the end of this packed block.
            input.popLimit(length);
            break;
          }
          case 40:
            // Tag 40 is field 5, read as an unsigned 64-bit varint, so values above Long.MAX_VALUE
            // arrive as negative Longs.
            this.value = input.readUInt64();
        }
      }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (timestamp != null) {
        output.writeInt64(1, this.timestamp);
      }
      if (type != null) {
        output.writeInt32(2, this.type);
      }
      if (enabled != null) {
        output.writeBool(3, this.enabled);
      }
      // Always writes the unpacked form, one tag 32 per value, even if the input was packed.
      if (codes != null && codes.length > 0) {
        for (int i = 0; i < this.codes.length; i++) {
          output.writeInt32(4, this.codes[i]);
        }
      }
      if (value != null) {
        output.writeUInt64(5, this.value);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (timestamp != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(1, this.timestamp);
      }
      if (type != null) {
        size += CodedOutputByteBufferNano.computeInt32Size(2, this.type);
      }
      if (enabled != null) {
        size += CodedOutputByteBufferNano.computeBoolSize(3, this.enabled);
      }
      if (codes != null && codes.length > 0) {
        int l = 0;
        for (int i = 0; i < this.codes.length; i++) {
          l += CodedOutputByteBufferNano.computeInt32SizeNoTag(this.codes[i]);
        }
        // Adds one byte per value for the tag, since tag 32 fits in a single varint byte; for
        // codes {1, 300} that is 1 + 2 value bytes + 2 tag bytes = 5.
        size = size + l + 1 * this.codes.length;
      }
      if (value != null) {
        // Sized as uint64 to match writeUInt64 in writeTo.
        size += CodedOutputByteBufferNano.computeUInt64Size(5, this.value);
      }
      return size;
    }

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
      return readFrom(input);
    }
  }

  /**
   * Three optional fields numbered 1, 3 and 4; field number 2 is not mapped, so any field 2 data
   * on the wire ends up among the unknown fields.
   */
  final class Header extends ExtendableMessageNano<Header> {
    public Long code = null;
    public String label = null;
    public byte[] payload = null;

    public Header() {
      cachedSize = -1;
    }

    public Header readFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          default:
            if (super.storeUnknownField(input, tag)) {
              continue;
            }
            return this;
          case 0:
            return this;
          case 8:
            this.code = input.readInt64();
            break;
          // Tag 26 is field 3, a length-delimited string.
          case 26:
            this.label = input.readString();
            break;
          case 34:
            // Last case, so control leaves the switch and the loop reads the next tag.
            this.payload = input.readBytes();

        }
      }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (code != null) {
        output.writeInt64(1, this.code);
      }
      if (label != null) {
        // Written under field 3 to match tag 26 in readFrom.
        output.writeString(3, this.label);
      }
      if (payload != null) {
        output.writeBytes(4, this.payload);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (code != null) {
        size += CodedOutputByteBufferNano.computeInt64Size(1, this.code);
      }
      if (label != null) {
        size += CodedOutputByteBufferNano.computeStringSize(3, this.label);
      }
      if (payload != null) {
        size += CodedOutputByteBufferNano.computeBytesSize(4, this.payload);
      }
      return size;
    }

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
      return readFrom(input);
    }
  }

  /**
   * Holds a repeated byte-array field, a single byte array, and two enum-like ints that accept
   * only 0 and 1.
   */
  final class Payload extends ExtendableMessageNano<Payload> {
    /**
     * Starts as the library's shared empty array of byte arrays, so a new payload writes no blobs.
     */
    public byte[][] blobs = WireFormatNano.EMPTY_BYTES_ARRAY;
    public byte[] blob = null;
    public Integer format = null;
    public Integer priority = null;

    public Payload() {
      cachedSize = -1;
    }

    public Payload readFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          default:
            if (super.storeUnknownField(input, tag)) {
              continue;
            }
            return this;
          case 0:
            return this;
          case 10: {
            // Counts this occurrence and the adjacent tag 10 occurrences so the grown array can be
            // sized once; blobs read here are appended after any existing ones.
            int k = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
            int n = this.blobs == null ? 0 : this.blobs.length;
            byte[][] blobs = new byte[n + k][];
            if (n != 0) {
              System.arraycopy(this.blobs, 0, blobs, 0, n);
            }
            // Here n is advanced before readTag, unlike in the other repeated loops, but the
            // effect is the same: every element but the last consumes the following tag.
            while (n < blobs.length - 1) {
              blobs[n] = input.readBytes();
              n++;
              input.readTag();
            }
            blobs[n] = input.readBytes();
            this.blobs = blobs;
            break;
          }
          case 18:
            this.blob = input.readBytes();
            break;
          // Tag 24 is field 3; only 0 and 1 are stored, and any other value is read and dropped.
          case 24: {
            int value = input.readInt32();
            switch (value) {
              default:
                break;
              case 0:
              case 1:
                // No break after the assignment: it falls to the end of the inner switch, and the
                // outer break follows.
                this.format = Integer.valueOf(value);
            }
            break;
          }
          // Tag 32 is field 4, filtered to the same two values as format.
          case 32: {
            int value = input.readInt32();
            switch (value) {
              default:
                break;
              case 0:
              case 1:
                this.priority = Integer.valueOf(value);
                break;
            }
            break;
          }
        }
      }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      // Each non-null blob becomes its own field 1 entry, while null slots are skipped.
      if (blobs != null && blobs.length > 0) {
        for (int i = 0; i < this.blobs.length; i++) {
          byte[] blob = this.blobs[i];
          if (blob != null) {
            output.writeBytes(1, blob);
          }
        }
      }
      if (blob != null) {
        output.writeBytes(2, this.blob);
      }
      if (format != null) {
        output.writeInt32(3, this.format);
      }
      if (priority != null) {
        output.writeInt32(4, this.priority);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (blobs != null && blobs.length > 0) {
        int l = 0;
        int m = 0;

        // m counts only non-null blobs, so null slots add neither tag bytes nor length bytes,
        // which keeps the total in step with writeTo.
        for (int i = 0; i < this.blobs.length; i++) {
          byte[] blob = this.blobs[i];
          if (blob != null) {
            m++;
            l += CodedOutputByteBufferNano.computeBytesSizeNoTag(blob);
          }
        }
        // Tag 10 fits in one byte, so each written blob adds one tag byte; a single 3-byte blob
        // gives l = 4 (length byte plus data) and a total of 5.
        size = size + l + 1 * m;
      }
      if (blob != null) {
        // Field 2 is a separate single byte array, sized with its own tag and length prefix.
        size += CodedOutputByteBufferNano.computeBytesSize(2, this.blob);
      }
      if (format != null) {
        size += CodedOutputByteBufferNano.computeInt32Size(3, this.format);
      }
      if (priority != null) {
        size += CodedOutputByteBufferNano.computeInt32Size(4, this.priority);
      }
      return size;
    }

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
      return readFrom(input);
    }
  }
}

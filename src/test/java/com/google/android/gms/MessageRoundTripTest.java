/*
 * Builds messages from three nano-protobuf message sets, with nested and repeated fields. Each is
 * serialized, parsed back and compared. The first case compares the re-encoded bytes and the other
 * two use the messages' equals. The SyncConfig case goes through CodedOutput and CodedInput
 * wrapped around the nano byte-buffer streams instead of the MessageNano helpers.
 */
package com.google.android.gms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.b.ps;
import com.google.android.gms.proto.CodedInput;
import com.google.android.gms.proto.CodedOutput;
import com.google.android.gms.proto.Messages;
import com.google.android.gms.proto.ProtoMessages;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import org.junit.Test;

/** Each message file's nested and repeated fields survive serialize, parse, serialize unchanged. */
public class MessageRoundTripTest {
  @Test
  public void protoMessagesClientEvent() throws Exception {
    ProtoMessages.ClientEvent event = new ProtoMessages.ClientEvent();
    event.eventName = "open";
    event.metrics = new ProtoMessages.ClientEvent.Metric[] {new ProtoMessages.ClientEvent.Metric()};
    event.sessionInfo = new ProtoMessages.Sample();
    // 3 fits in a one-byte varint and 300 needs two, so the repeated ints cross a length boundary.
    event.sessionInfo.codes = new int[] {3, 300};
    byte[] bytes = MessageNano.toByteArray(event);
    ProtoMessages.ClientEvent back = ProtoMessages.ClientEvent.parseFrom(bytes);
    assertArrayEquals(new int[] {3, 300}, back.sessionInfo.codes);
    // Encoding the parsed message must give the same bytes, so no field is lost or reordered.
    assertArrayEquals(bytes, MessageNano.toByteArray(back));
  }

  @Test
  public void messagesSyncConfig() throws Exception {
    Messages.SyncConfig config = new Messages.SyncConfig();
    config.items = new Messages.KeyValue[] {new Messages.KeyValue(), new Messages.KeyValue()};
    config.items[1].key = "k";
    // Negative values check that signed ints, including the -1 timeout, survive the round trip.
    config.codes = new int[] {1, -5};
    config.timeoutMillis = -1;
    // The buffer is sized from getSerializedSize, so writeTo must produce exactly that many bytes.
    byte[] bytes = new byte[config.getSerializedSize()];
    config.writeTo(new CodedOutput(CodedOutputByteBufferNano.newInstance(bytes)));
    Messages.SyncConfig back = new Messages.SyncConfig()
        .mergeFrom(new CodedInput(CodedInputByteBufferNano.newInstance(bytes)));
    assertEquals(config, back);
  }

  @Test
  public void psBundleList() throws Exception {
    ps.e bundle = new ps.e();
    bundle.b = new ps.b_2[] {new ps.b_2()};
    bundle.b[0].a = new ps.c[] {new ps.c()};
    bundle.b[0].a[0].e = 2.5;
    bundle.c = new ps.g[] {new ps.g()};
    bundle.G = 7L;
    ps.d list = new ps.d();
    // One ps.e is filled three levels deep and the other is left at its defaults, so both must
    // come back equal.
    list.a = new ps.e[] {bundle, new ps.e()};
    ps.d back = MessageNano.mergeFrom(new ps.d(), MessageNano.toByteArray(list));
    assertEquals(list, back);
  }
}

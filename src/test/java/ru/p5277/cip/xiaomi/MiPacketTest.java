/*
 * Tests MiHelloPacket and MiPacket byte layouts against fixed hex, parsing with and without a
 * token and at an offset, device type mapping, wrong-token failure and checksum checking.
 */
package ru.p5277.cip.xiaomi;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.BadPaddingException;

import org.junit.Test;

public class MiPacketTest {
 private static final byte[] TOKEN = HexFormat.of().parseHex("00112233445566778899aabbccddeeff");
 private static final String PAYLOAD = "{\"id\":1,\"method\":\"get_prop\",\"params\":[\"power\"]}";
 /**
  * Bytes 0-1 hold magic 2131, 2-3 hold length 0x20=32, 8-11 hold device id 0df71234, 12-15 hold
  * stamp 0xabc, and 16-31 hold the token where the checksum sits.
  */
 private static final String HELLO_REPLY = "21310020000000000df7123400000abc00112233445566778899aabbccddeeff";

 private static MiPacket command() throws Exception {
  return(new MiPacket(0x0DF71234L, 0x10L, TOKEN, new MiData(TOKEN, PAYLOAD.getBytes(StandardCharsets.UTF_8))));
 }

 @Test
 public void helloPacket() {
  byte[] expected = new byte[32];
  Arrays.fill(expected, (byte)0xff);
  // Magic 21 31 and length 00 20 (32); every other byte stays 0xff.
  System.arraycopy(new byte[]{0x21, 0x31, 0x00, 0x20}, 0, expected, 0, 4);
  assertArrayEquals(expected, new MiHelloPacket().getData());
 }

 @Test
 public void readsHelloReplyWithoutToken() throws Exception {
  byte[] reply = HexFormat.of().parseHex(HELLO_REPLY);
  // With a null token only the header is read, so getMidata is null.
  MiPacket packet = new MiPacket(null, reply, 0);
  assertEquals(0x0DF71234L, packet.getDeviceId());
  assertEquals(0xabcL, packet.timestamp);
  assertArrayEquals(TOKEN, packet.getCRC());
  assertNull(packet.getMidata());
 }

 @Test
 public void wrongMagicThrows() {
  // All-zero bytes lack the 2131 magic.
  Exception e = assertThrows(Exception.class, () -> new MiPacket(null, new byte[32], 0));
  assertEquals("Incorrect MAGIC number", e.getMessage());
 }

 @Test
 public void deviceType() throws Exception {
  byte[] packet = HexFormat.of().parseHex(HELLO_REPLY);
  // Bytes 8-9, the upper half of the device id, choose the type: 0df7 and 07a4 give 1, 07fb gives
  // 2 and 07fc gives 0.
  int[] types = {1, 1, 2, 0};
  String[] ids = {"0df7", "07a4", "07fb", "07fc"};
  for(int i = 0; i < ids.length; i++) {
   System.arraycopy(HexFormat.of().parseHex(ids[i]), 0, packet, 8, 2);
   assertEquals(ids[i], types[i], new MiPacket(null, packet, 0).getDeviceTypeId());
  }
 }

 @Test
 public void buildsCommandPacket() throws Exception {
  // Length 0x50 = 80 bytes: a 32-byte header plus 48 payload bytes for the 47-byte JSON, padded to
  // a multiple of 16.
  assertEquals("21310050000000000df712340000001047003cd43033b9b906d9e79bc00207bfa5516ec6151955dc2bb2d43e7c84c1833ad6abd2560c09de4318b095b7713e230bbed4ee40764c0304f323716693cc0a",
   HexFormat.of().formatHex(command().getData()));
 }

 @Test
 public void readsCommandPacketAtOffset() throws Exception {
  byte[] buffer = new byte[100];
  // Surrounds the 80 bytes with 7 leading and 13 trailing zeros, so parsing has to honour the
  // offset.
  System.arraycopy(command().getData(), 0, buffer, 7, 80);
  MiPacket packet = new MiPacket(TOKEN, buffer, 7);
  assertEquals(0x0DF71234L, packet.getDeviceId());
  assertEquals(PAYLOAD, new String(packet.getMidata().getData(), StandardCharsets.UTF_8));
 }

 @Test
 public void wrongTokenThrows() {
  // With the byte-reversed token, decryption fails on padding.
  assertThrows(BadPaddingException.class, () -> new MiPacket(HexFormat.of().parseHex("ffeeddccbbaa99887766554433221100"), command()));
 }

 @Test
 public void checksum() throws Exception {
  assertTrue(new MiPacket(TOKEN, command()).checkCRC());
  byte[] packet = command().getData();
  // Byte 0x0f is the last stamp byte (0x10 becomes 0x11), which breaks the checksum.
  packet[0x0f]++;
  assertFalse(new MiPacket(TOKEN, packet, 0).checkCRC());
 }

}

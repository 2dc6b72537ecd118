/*
 * Builds a bare 32-byte header with the 0x2131 magic, length 0x20 and every later byte set to
 * 0xff.
 */
package ru.p5277.cip.xiaomi;

import java.util.Arrays;

public class MiHelloPacket extends MiPacket {

 public MiHelloPacket() {
  rawData = new byte[HEADER_LENGTH];
  rawData[offset + 0] = 0x21;
  rawData[offset + 1] = 0x31;
  rawData[offset + 2] = 0x00;
  rawData[offset + 3] = 0x20;
  Arrays.fill(rawData, offset + 4, offset + HEADER_LENGTH, (byte)0xff);
 }

}

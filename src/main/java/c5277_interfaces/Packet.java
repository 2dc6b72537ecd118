/*
 * Plain holder for a packet's raw bytes, its start offset, an optional length, a timestamp and a
 * processing result.
 */
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;

public class Packet {
 public byte[] rawData = null;
 public int offset = 0;
 public Integer length = null;
 public long timestamp;
 public EProcResult result = null;

 public byte[] getData() {
  return(rawData);
 }

 public int getOffset() {
  return(offset);
 }

}

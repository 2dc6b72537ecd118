/*
 * Encodes and decodes a packet with a 32-byte header: two magic bytes, a big-endian 16-bit total
 * length, four zero bytes when built, a 32-bit device id, a 32-bit timestamp and a 16-byte
 * checksum, then an optional MiData payload. The building constructor writes the header, copies
 * the encrypted payload after it and replaces the token in the checksum field with an MD5 of the
 * whole buffer. The parsing constructor reads the fields, keeps the stored checksum and the token,
 * and decrypts any payload, so checkCRC can later recompute the digest.
 */
package ru.p5277.cip.xiaomi;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EProcResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class MiPacket extends Packet {
 public static final int MAGIC = 0x2131;
 public static final int HEADER_LENGTH = 32;
 
 protected long deviceId;
 protected MiData miData = null;
 protected byte[] crc;
 protected byte[] token;

 public MiPacket(){}

 public MiPacket(byte[] _token, Packet _packet) throws Exception {
  this(_token, _packet.getData(), _packet.getOffset());
 }

 public MiPacket(long _device_id, long _timestamp, byte[] _token, MiData _miData) throws NoSuchAlgorithmException {
  deviceId = _device_id;
  timestamp = System.currentTimeMillis() / 1000L & 0x1ffL;
  miData = _miData;
  Utils.parseHexBinary("15bf5e3367878e8416fa270829b695895e35b5e1e005ff76c8967f1faee4d90f4321bc348f533103bfd3191448b5ca230ffc655e461f933c102f9c162d39a668");
  // Length counts the header plus the encrypted payload, so a 16-byte ciphertext gives 48, written
  // at bytes 2-3 as 0x00 0x30.
  length = MiPacket.HEADER_LENGTH + (null == miData ? 0 : miData.getLength());
  rawData = new byte[length.intValue()];
  rawData[0] = 0x21;
  rawData[1] = 0x31;
  rawData[2] = (byte)((length >> 8) & 0xff);
  rawData[3] = (byte)(length & 0xff);
  Arrays.fill(rawData, 0x04, 0x08, (byte)0x00);
  rawData[0x08] = (byte)((deviceId >> 24) & 0xff);
  rawData[0x09] = (byte)((deviceId >> 16) & 0xff);
  rawData[0x0a] = (byte)((deviceId >> 8) & 0xff);
  rawData[0x0b] = (byte)(deviceId & 0xff);
  rawData[0x0c] = (byte)((_timestamp >> 24) & 0xff);
  rawData[0x0d] = (byte)((_timestamp >> 16) & 0xff);
  rawData[0x0e] = (byte)((_timestamp >> 8) & 0xff);
  rawData[0x0f] = (byte)(_timestamp & 0xff);
  // The token briefly fills the checksum slot so the digest below covers it, and it must be at
  // least 16 bytes long.
  System.arraycopy(_token, 0, rawData, 0x10, 0x10);
  if(null != miData) {
   miData.buildData(MiPacket.HEADER_LENGTH, rawData);
  }
  // MD5 of the whole packet (token in the checksum field) replaces the token
  MessageDigest md = MessageDigest.getInstance("MD5");
  System.arraycopy(md.digest(rawData), 0, rawData, 0x10, 0x10);
 }

 public MiPacket(byte[] _token, byte[] _rawData, int _offset) throws Exception {
  result = EProcResult.INVALID_DATA;
  if ((_rawData[_offset + 0] & 0xff) == 0x21 && 
      (_rawData[_offset + 1] & 0xff) == 0x31)
  {
   int length = (_rawData[_offset +  2] & 0xff) * 0x100 + 
                (_rawData[_offset +  3] & 0xff);
   deviceId = (_rawData[_offset +  8] & 0xff) * 0x1000000 + 
              (_rawData[_offset +  9] & 0xff) * 0x10000 + 
              (_rawData[_offset + 10] & 0xff) * 0x100 + 
              (_rawData[_offset + 11] & 0xff);
   timestamp = (_rawData[_offset + 12] & 0xff) * 0x1000000 + 
               (_rawData[_offset + 13] & 0xff) * 0x10000 + 
               (_rawData[_offset + 14] & 0xff) * 0x100 + 
               (_rawData[_offset + 15] & 0xff);
   crc = new byte[16];
   System.arraycopy(_rawData, _offset + 16, crc, 0, 16);
   rawData = Arrays.copyOfRange(_rawData, _offset, _offset + length);
   token = _token;
   // Only bytes past the header are decrypted, so a header-only packet leaves miData null.
   if(length > HEADER_LENGTH)
    miData = new MiData(_token, _rawData, _offset + HEADER_LENGTH, length - HEADER_LENGTH);
   result = EProcResult.OK;
  } else {
   throw new Exception("Incorrect MAGIC number");
  }
 }

 /**
  * Rebuilds the digest from the first 16 header bytes, then the token in place of the stored
  * checksum, then the payload as received. The payload is still encrypted because rawData is a
  * copy of the input, and the result is compared with the stored 16 bytes.
  */
 public boolean checkCRC() throws NoSuchAlgorithmException {
  MessageDigest md = MessageDigest.getInstance("MD5");
  md.update(rawData, 0, 0x10);
  md.update(token);
  md.update(rawData, HEADER_LENGTH, rawData.length - HEADER_LENGTH);
  return(Arrays.equals(crc, md.digest()));
 }

 /**
  * Picks a type from bits 16-31 of deviceId: two values give 1, one gives 2 and any other gives 0.
  * For example, 0x07FB1234 shifts to 0x07FB and returns 2.
  */
 public int getDeviceTypeId() {
  if(0xDF7L == ((deviceId >> 16) & 0xffffL)) {
   return 1;
  } else if(0x7A4L == ((deviceId >> 16) & 0xffffL)) {
   return 1;
  } else if(0x7FBL == ((deviceId >> 16) & 0xffffL)) {
   return 2;
  } else {
   return 0;
  }
 }

 public long getDeviceId() {
  return(deviceId);
 }

 public byte[] getCRC(){
  return(crc);
 }

 public MiData getMidata(){
  return(miData);
 }

}

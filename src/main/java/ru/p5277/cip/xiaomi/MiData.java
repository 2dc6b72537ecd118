/*
 * Holds a packet payload after AES/CBC/PKCS5Padding processing, with the key being the MD5 of a
 * token and the IV being the MD5 of that key followed by the token. The two-argument constructor
 * encrypts, the offset form decrypts a slice of a buffer, and either way the result sits in
 * rawData for getLength and buildData.
 */
package ru.p5277.cip.xiaomi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MiData {
 private byte[] rawData = null;
 
 public MiData(byte[] _token, byte[] _data) throws Exception {
  Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
  SecretKeySpec sks = new SecretKeySpec(getMd5(_token), "AES");
  IvParameterSpec ivps = new IvParameterSpec(getIv(_token));

  cipher.init(Cipher.ENCRYPT_MODE, sks, ivps);
  // Padding always rounds up to whole 16-byte blocks, so 5 input bytes encrypt to 16 and 16 bytes
  // to 32.
  rawData = cipher.doFinal(_data);
 }
 
 public MiData(byte[] _token, byte[] _data, int _offset, int _length) throws Exception {
  Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
  SecretKeySpec sks = new SecretKeySpec(getMd5(_token), "AES");
  IvParameterSpec ivps = new IvParameterSpec(getIv(_token));

  cipher.init(Cipher.DECRYPT_MODE, sks, ivps);
  rawData = cipher.doFinal(_data, _offset, _length);
 }

 public int getLength(){
  return rawData.length;
 }

 /**
  * The target must hold at least _offset plus getLength bytes, or arraycopy throws.
  */
 public void buildData(int _offset, byte[] _rawData){
  System.arraycopy(rawData, 0, _rawData, _offset, rawData.length);
 }

 public byte[] getData(){
  return rawData;
 }

 private byte[] getMd5(byte[] _token) throws NoSuchAlgorithmException {
  MessageDigest md = MessageDigest.getInstance("MD5");
  md.update(_token);
  return md.digest();
 }

 public byte[] getIv(byte[] _token) throws NoSuchAlgorithmException {
  MessageDigest md = MessageDigest.getInstance("MD5");
  md.update(getMd5(_token));
  md.update(_token);
  return md.digest();
 }

}

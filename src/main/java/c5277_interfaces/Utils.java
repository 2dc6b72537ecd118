/*
 * Hex text to bytes through java.util.HexFormat; malformed input throws IllegalArgumentException.
 */
package c5277_interfaces;

import java.util.HexFormat;

public class Utils {

 public static byte[] parseHexBinary(String _hex) {
  return(HexFormat.of().parseHex(_hex));
 }

}

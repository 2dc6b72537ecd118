/*
 * Builds a command packet for a token, device id, stamp and text payload from the command line,
 * then prints it as hex next to a hello packet. It then parses the built packet back with the same
 * token and prints the decoded fields and payload.
 */
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import ru.p5277.cip.xiaomi.MiData;
import ru.p5277.cip.xiaomi.MiHelloPacket;
import ru.p5277.cip.xiaomi.MiPacket;

// Usage: java -cp target/classes examples/MiExample.java <token hex> <device id hex> <stamp> <payload>
public class MiExample {

 public static void main(String[] _args) throws Exception {
  HexFormat hex = HexFormat.of();
  byte[] token = hex.parseHex(_args[0]);
  MiData miData = new MiData(token, _args[3].getBytes(StandardCharsets.UTF_8));
  // The device id is read as hex, while the stamp is read as decimal.
  MiPacket packet = new MiPacket(Long.parseLong(_args[1], 16), Long.parseLong(_args[2]), token, miData);
  System.out.println("hello:   " + hex.formatHex(new MiHelloPacket().getData()));
  System.out.println("command: " + hex.formatHex(packet.getData()));

  // Parses the packet as a receiver would, using the same token, so a round trip can be checked.
  MiPacket received = new MiPacket(token, packet);
  System.out.println("device id: " + Long.toHexString(received.getDeviceId()));
  System.out.println("device type: " + received.getDeviceTypeId());
  System.out.println("checksum ok: " + received.checkCRC());
  System.out.println("payload: " + new String(received.getMidata().getData(), StandardCharsets.UTF_8));
 }

}

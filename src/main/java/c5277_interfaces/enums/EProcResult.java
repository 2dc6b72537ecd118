/*
 * Result of processing a packet, kept in Packet.result: OK or INVALID_DATA.
 */
package c5277_interfaces.enums;

public enum EProcResult {
 OK,
 INVALID_DATA
}

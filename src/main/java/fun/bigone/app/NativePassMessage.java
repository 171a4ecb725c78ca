/*
 * Builds a payment message with five distinct 32-byte accounts, a token value, two amounts and an
 * ASCII memo, and wraps a signed message as a one-signature transaction.
 */
package fun.bigone.app;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class NativePassMessage {
  static final long MINT_LAMPORTS = 4_000_000;
  static final String MEMO_PROGRAM = "";
  private static final byte[] SYSTEM = new byte[32];

  private NativePassMessage() {}

  static byte[] build(
      byte[] payer, byte[] vault, byte[] mint, byte[] token, byte[] destination,
      long bigMicro, long fee, String memo) {
    byte[] utf8 = memo.getBytes(StandardCharsets.US_ASCII);
    // bigMicro must be positive, bigMicro + fee must not overflow a long, and fee must equal
    // MINT_LAMPORTS exactly.
    if (bigMicro <= 0 || bigMicro > Long.MAX_VALUE - fee || fee != MINT_LAMPORTS
        || token.length != 32 || !memo.matches("")) {
      throw new IllegalArgumentException("Invalid BIG Pass reservation");
    }
    byte[][] account = {payer, vault, mint, SYSTEM, destination};
    // Each account must be 32 bytes and differ from every earlier entry, covering all ten pairs.
    for (int i = 0; i < 5; i++) {
      if (account[i].length != 32) throw new IllegalArgumentException("Invalid payment address");
      for (int earlier = 0; earlier < i; earlier++) {
        if (Arrays.equals(account[i], account[earlier])) {
          throw new IllegalArgumentException("Duplicate payment address");
        }
      }
    }
    // Little-endian, so putInt and putLong write the least significant byte first.
    ByteBuffer out = ByteBuffer.allocate(utf8.length + 235).order(ByteOrder.LITTLE_ENDIAN);
    out.put(new byte[]{});
    for (byte[] item : account) out.put(item);
    out.put(token);
    out.put((byte) 3);
    transfer(out, (byte) 1, bigMicro);
    transfer(out, (byte) 2, fee);
    out.put(new byte[]{4, 1, 0, (byte) utf8.length}).put(utf8);
    return out.array();
  }

  private static void transfer(ByteBuffer out, byte from, long amount) {
    out.put(new byte[]{}).putInt(2).putLong(amount);
  }

  static byte[] transaction(byte[] signature, byte[] message) {
    if (signature.length != 64) throw new IllegalArgumentException("Unexpected signature");
    // A count of one, the 64-byte signature, then the message unchanged; a 200-byte message gives
    // 265 bytes.
    return ByteBuffer.allocate(1 + signature.length + message.length)
        .put((byte) 1).put(signature).put(message).array();
  }
}

/*
 * Creates, imports, exports and uses Ed25519 wallet keys kept as 32-byte seeds, and converts
 * between raw bytes and Base58 text. A seed comes from create or importKey. address and sign
 * derive the public key or a signature from the seed. exportKey rebuilds the 64-byte
 * seed-plus-public-key layout that importKey accepts, and temporary buffers holding key bytes are
 * zeroed after use.
 */
package fun.bigone.app;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

final class NativeWalletKeys {
  /**
   * Digits in value order: a character's index is its digit value, and index 0 ('1') also stands
   * for a leading zero byte.
   */
  private static final String ALPHABET =
      "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
  private static final BigInteger BASE = BigInteger.valueOf(ALPHABET.length());

  private NativeWalletKeys() {}

  static byte[] create() {
    byte[] seed = new byte[32];
    new SecureRandom().nextBytes(seed);
    return seed;
  }

  static String address(byte[] seed) {
    return encode(publicKey(seed));
  }

  /**
   * Uses the 32-byte seed as the Ed25519 private key and signs the whole message into a 64-byte
   * signature.
   */
  static byte[] sign(byte[] seed, byte[] message) {
    byte[] signature = new byte[64];
    Ed25519.sign(seed, 0, message, 0, message.length, signature, 0);
    return signature;
  }

  /**
   * The decoded 64 bytes are wiped whether or not they validate; the returned seed is a separate
   * copy made by seedFromKeypair.
   */
  static byte[] importKey(CharSequence value) {
    byte[] bytes = decode(value);
    try {
      return seedFromKeypair(bytes);
    } finally {
      Arrays.fill(bytes, (byte) 0);
    }
  }

  /**
   * The first 32 bytes must be a seed and the last 32 its own public key, which is re-derived and
   * compared; on a mismatch the copied seed is wiped before failing.
   */
  static byte[] seedFromKeypair(byte[] keypair) {
    if (keypair.length != 64) throw invalidKey();
    byte[] seed = Arrays.copyOf(keypair, 32);
    if (!MessageDigest.isEqual(publicKey(seed), Arrays.copyOfRange(keypair, 32, 64))) {
      Arrays.fill(seed, (byte) 0);
      throw invalidKey();
    }
    return seed;
  }

  static byte[] keypairBytes(byte[] seed) {
    if (seed.length != 32) throw invalidKey();
    // copyOf zero-pads the seed to 64 bytes, and the public key then fills bytes 32 to 63.
    byte[] keypair = Arrays.copyOf(seed, 64);
    System.arraycopy(publicKey(seed), 0, keypair, 32, 32);
    return keypair;
  }

  static String exportKey(byte[] seed) {
    byte[] keypair = keypairBytes(seed);
    try {
      return encode(keypair);
    } finally {
      Arrays.fill(keypair, (byte) 0);
    }
  }

  private static byte[] publicKey(byte[] seed) {
    byte[] publicKey = new byte[32];
    Ed25519.generatePublicKey(seed, 0, publicKey, 0);
    return publicKey;
  }

  private static byte[] decode(CharSequence value) {
    int start = 0;
    int end = value.length();
    while (start < end && Character.isWhitespace(value.charAt(start))) start++;
    while (end > start && Character.isWhitespace(value.charAt(end - 1))) end--;
    // Limits the trimmed input before parsing. A leading bracket selects the byte-list form;
    // anything else must be 64 to 88 Base58 characters.
    if (start == end || end - start > 400) throw invalidKey();
    if (value.charAt(start) == '[') return decodeArray(value, start + 1, end);
    if (end - start < 64 || end - start > 88) throw invalidKey();

    BigInteger number = BigInteger.ZERO;
    int leadingZeros = 0;
    for (int index = start; index < end; index++) {
      int digit = ALPHABET.indexOf(value.charAt(index));
      if (digit < 0) throw invalidKey();
      // Counts only the unbroken run of '1' characters at the start, since each one encodes a zero
      // byte that the number itself drops.
      if (digit == 0 && index == start + leadingZeros) leadingZeros++;
      number = number.multiply(BASE).add(BigInteger.valueOf(digit));
    }

    byte[] parsed = number.toByteArray();
    try {
      // toByteArray adds a zero sign byte when the top bit is set, so a value starting 0x80 comes
      // back as 00 80 and that byte is skipped. The leading zeros plus the remaining length must
      // total exactly 64.
      int offset = parsed[0] == 0 ? 1 : 0;
      int length = parsed.length - offset;
      if (leadingZeros + length != 64) throw invalidKey();
      byte[] keypair = new byte[64];
      System.arraycopy(parsed, offset, keypair, leadingZeros, length);
      return keypair;
    } finally {
      Arrays.fill(parsed, (byte) 0);
    }
  }

  /**
   * Expects exactly 64 decimal values from 0 to 255, separated by commas with optional whitespace,
   * without leading zeros such as 07, followed by ']' and nothing else. Any failure zeroes the
   * partial result before rethrowing.
   */
  private static byte[] decodeArray(CharSequence value, int start, int end) {
    byte[] keypair = new byte[64];
    try {
      int index = 0;
      while (index < keypair.length) {
        while (start < end && Character.isWhitespace(value.charAt(start))) start++;
        int cursor = start;
        int number = 0;
        while (cursor < end && value.charAt(cursor) >= '0' && value.charAt(cursor) <= '9') {
          number = number * 10 + value.charAt(cursor) - '0';
          cursor++;
          if (number > 255 || cursor - start > 3) throw invalidKey();
        }
        if (cursor == start) throw invalidKey();
        if (cursor - start > 1 && value.charAt(start) == '0') throw invalidKey();
        keypair[index] = (byte) number;
        while (cursor < end && Character.isWhitespace(value.charAt(cursor))) cursor++;
        char expected = ++index == keypair.length ? ']' : ',';
        if (cursor == end || value.charAt(cursor) != expected) throw invalidKey();
        start = cursor + 1;
      }
      if (start != end) throw invalidKey();
      return keypair;
    } catch (Throwable error) {
      Arrays.fill(keypair, (byte) 0);
      throw error;
    }
  }

  static byte[] decodeAddress(String value) {
    // The pattern already excludes characters outside the alphabet, so no digit check is needed;
    // the result must come to exactly 32 bytes.
    if (!value.matches("[1-9A-HJ-NP-Za-km-z]{32,44}")) throw invalidAddress();
    BigInteger number = BigInteger.ZERO;
    int leadingZeros = 0;
    for (int index = 0; index < value.length(); index++) {
      int digit = ALPHABET.indexOf(value.charAt(index));
      if (digit == 0 && index == leadingZeros) leadingZeros++;
      number = number.multiply(BASE).add(BigInteger.valueOf(digit));
    }
    byte[] parsed = number.toByteArray();
    int offset = parsed[0] == 0 ? 1 : 0;
    if (parsed.length + leadingZeros - offset != 32) throw invalidAddress();
    byte[] address = new byte[32];
    System.arraycopy(parsed, offset, address, leadingZeros, parsed.length - offset);
    return address;
  }

  private static IllegalArgumentException invalidAddress() {
    return new IllegalArgumentException("Enter a valid Solana wallet address.");
  }

  /**
   * Repeatedly divides by 58 to collect digits least significant first, then adds a '1' for each
   * leading zero byte and reverses. For example, {0, 0, 1} gives "2", then "211", and reversed
   * becomes "112".
   */
  static String encode(byte[] bytes) {
    BigInteger number = new BigInteger(1, bytes);
    StringBuilder output = new StringBuilder();
    while (number.signum() > 0) {
      BigInteger[] division = number.divideAndRemainder(BASE);
      output.append(ALPHABET.charAt(division[1].intValue()));
      number = division[0];
    }
    for (byte item : bytes) {
      if (item != 0) break;
      output.append('1');
    }
    return output.reverse().toString();
  }

  private static IllegalArgumentException invalidKey() {
    return new IllegalArgumentException(
        "Enter a 64-byte Solana private key in Base58 or JSON.");
  }
}

/*
 * Converts a typed SOL amount to lamports and assembles the fixed-size transfer message and the
 * signed transaction bytes. amount parses user input; message builds the 150-byte message that is
 * signed elsewhere; wire then prepends a single signature.
 */
package fun.bigone.app;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

/** Builds wire transactions for native SOL transfers. */
final class NativeSolTransfer {
    private NativeSolTransfer() { }

    /**
     * BigDecimal keeps the decimal input exact; shifting by nine places gives lamports, so 1.5
     * becomes 1500000000.
     */
    static long amount(String value) {
        if (!value.matches("")) {
            throw new IllegalArgumentException("Enter a positive SOL amount with up to nine decimal places.");
        }
        try {
            // longValueExact throws ArithmeticException when the shifted value still has a
            // fraction or exceeds the long range, and both cases are reported with the smaller
            // amount message.
            long lamports = new BigDecimal(value).movePointRight(9).longValueExact();
            if (lamports <= 0) throw new IllegalArgumentException("Enter a positive SOL amount.");
            return lamports;
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException("Enter a smaller SOL amount.");
        }
    }

    /**
     * All three arrays must be 32 bytes, and the sender, the recipient and the systemProgram array
     * must all differ.
     */
    static byte[] message(byte[] sender, byte[] recipient, byte[] blockhash, long lamports) {
        byte[] systemProgram = new byte[32];
        if (sender.length != 32 || recipient.length != 32 || blockhash.length != 32 || lamports <= 0
            || MessageDigest.isEqual(sender, recipient) || MessageDigest.isEqual(sender, systemProgram)
            || MessageDigest.isEqual(recipient, systemProgram)) {
            throw new IllegalArgumentException("Enter a different Solana wallet address and a positive amount.");
        }
        // header, account keys, blockhash, instruction data: opcode then lamports
        return ByteBuffer.allocate(150).order(ByteOrder.LITTLE_ENDIAN)
            .put(new byte[] {1, 0, 1, 3})
            .put(sender).put(recipient).put(systemProgram)
            .put(blockhash)
            .put(new byte[] {1, 2, 2, 0, 1, 12})
            .putInt(2).putLong(lamports).array();
    }

    /**
     * Sizes add up as 1 count byte, a 64-byte signature and the 150-byte message, giving 215.
     */
    static byte[] wire(byte[] signature, byte[] message) {
        if (signature.length != 64 || message.length != 150) throw new IllegalArgumentException("Invalid transfer.");
        return ByteBuffer.allocate(215).put((byte) 1).put(signature).put(message).array();
    }
}

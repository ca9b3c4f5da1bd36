package app.cyraren.ktlsh.impl;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * A finished TLSH digest. Its bytes are those that the text form spells after "T1": the checksum
 * bytes and the L-value with their nibbles swapped, the Q1 and Q2 ratios in one byte, then the body
 * from the last byte down to the first.
 */
public final class TLSH {

    private final byte[] checksum;
    private final int lValue;
    private final int q1Ratio;
    private final int q2Ratio;
    /**
     * Two bits per bucket, bucket n at bits (n % 4) * 2 of byte n / 4.
     */
    private final byte[] body;

    /**
     * Keeps the low 8 bits of each checksum value. The body array is held as given, not copied.
     */
    TLSH(int[] checksum, int lValue, int q1Ratio, int q2Ratio, byte[] body) {
        this.checksum = new byte[checksum.length];
        for (int k = 0; k < checksum.length; k++) {
            this.checksum[k] = (byte) checksum[k];
        }
        this.lValue = lValue;
        this.q1Ratio = q1Ratio;
        this.q2Ratio = q2Ratio;
        this.body = body;
    }

    /**
     * Reads the bytes of getBytes(); the body is 32 or 64 bytes, the checksum what is left.
     */
    public static TLSH of(byte[] bytes) {
        // The length is checksum + 2 + body, where the body is 32 or 64 bytes and the checksum 1
        // or 3, so the remainder is the checksum length: 35 gives 1 and 69 gives 3.
        int checkSumLength = (bytes.length - 2) % 32;
        int[] checksum = new int[checkSumLength];
        for (int k = 0; k < checkSumLength; k++) {
            checksum[k] = swap(bytes[k]);
        }
        byte[] body = new byte[bytes.length - 2 - checkSumLength];
        for (int n = 0; n < body.length; n++) {
            // The last byte holds body[0].
            body[n] = bytes[bytes.length - 1 - n];
        }
        // Q1 ratio in the high nibble, Q2 ratio in the low one.
        int q = bytes[checkSumLength + 1] & 0xff;
        return new TLSH(checksum, swap(bytes[checkSumLength]), q >>> 4, q & 0x0f, body);
    }

    public byte[] getBytes() {
        byte[] bytes = new byte[checksum.length + 2 + body.length];
        for (int k = 0; k < checksum.length; k++) {
            bytes[k] = (byte) swap(checksum[k]);
        }
        bytes[checksum.length] = (byte) swap(lValue);
        bytes[checksum.length + 1] = (byte) (q1Ratio << 4 | q2Ratio);
        for (int n = 0; n < body.length; n++) {
            bytes[bytes.length - 1 - n] = body[n];
        }
        return bytes;
    }

    /**
     * The distance to a digest of the same bucket count and checksum length: 0 for equal digests,
     * larger the more they differ.
     */
    public int score(TLSH other, boolean lengthDiff) {
        if (checksum.length != other.checksum.length || body.length != other.body.length) {
            throw new IllegalArgumentException("Digests of different configurations");
        }
        int diff = 0;
        if (lengthDiff) {
            // Measured round the 256 values that lValue wraps into; L values 17 and 15 differ by 2
            // and add 24.
            int ld = modDiff(lValue, other.lValue, 256);
            diff += ld <= 1 ? ld : ld * 12;
        }
        for (int qd : new int[]{modDiff(q1Ratio, other.q1Ratio, 16), modDiff(q2Ratio, other.q2Ratio, 16)}) {
            // Circular over the 16 nibble values: ratios 1 and 15 differ by 2 and add 12.
            diff += qd <= 1 ? qd : (qd - 1) * 12;
        }
        if (!Arrays.equals(checksum, other.checksum)) {
            diff++;
        }
        for (int n = 0; n < body.length; n++) {
            for (int shift = 0; shift < 8; shift += 2) {
                // The byte is sign-extended, but with shifts below 8 the mask reads only its own
                // bits.
                int d = Math.abs((body[n] >>> shift & 3) - (other.body[n] >>> shift & 3));
                // Opposite codes, 0 against 3, weigh 6 instead of 3.
                diff += d == 3 ? 6 : d;
            }
        }
        return diff;
    }

    /**
     * The text form: "T1" and the upper-case hex of getBytes().
     */
    @Override
    public String toString() {
        return "T1" + HexFormat.of().withUpperCase().formatHex(getBytes());
    }

    private static int swap(int b) {
        // Only the low 8 bits count, so a negative byte is fine: 0x98 gives 0x89.
        return (b & 0x0f) << 4 | (b & 0xf0) >>> 4;
    }

    /**
     * Circular distance, e.g. 1 and 15 in range 16 gives 2.
     */
    private static int modDiff(int x, int y, int range) {
        int d = Math.abs(x - y);
        return Math.min(d, range - d);
    }
}

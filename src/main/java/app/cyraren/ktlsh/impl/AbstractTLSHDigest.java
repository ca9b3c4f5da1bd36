/*
 * Holds the state that window subclasses fill as bytes arrive: a byte count, a checksum and 256
 * bucket counters. digest() reads that state without changing it. It needs at least 50 bytes,
 * sorts a copy of the first bucketCount counters to get three quartiles, codes each bucket in two
 * bits against them, and adds a length value and two quartile ratios. reset() clears the count,
 * checksum and buckets so the object can hash a new input.
 */
package app.cyraren.ktlsh.impl;

import java.util.Arrays;

public abstract class AbstractTLSHDigest implements TLSHDigest {

    /**
     * The Pearson table that sMapping and bMapping walk.
     */
    private static final int[] PEARSON = {
        1, 87, 49, 12, 176, 178, 102, 166, 121, 193, 6, 84, 249, 230, 44, 163,
        14, 197, 213, 181, 161, 85, 218, 80, 64, 239, 24, 226, 236, 142, 38, 200,
        110, 177, 104, 103, 141, 253, 255, 50, 77, 101, 81, 18, 45, 96, 31, 222,
        25, 107, 190, 70, 86, 237, 240, 34, 72, 242, 20, 214, 244, 227, 149, 235,
        97, 234, 57, 22, 60, 250, 82, 175, 208, 5, 127, 199, 111, 62, 135, 248,
        174, 169, 211, 58, 66, 154, 106, 195, 245, 171, 17, 187, 182, 179, 0, 243,
        132, 56, 148, 75, 128, 133, 158, 100, 130, 126, 91, 13, 153, 246, 216, 219,
        119, 68, 223, 78, 83, 88, 201, 99, 122, 11, 92, 32, 136, 114, 52, 10,
        138, 30, 48, 183, 156, 35, 61, 26, 143, 74, 251, 94, 129, 162, 63, 152,
        170, 7, 115, 167, 241, 206, 3, 150, 55, 59, 151, 220, 90, 53, 23, 131,
        125, 173, 15, 238, 79, 95, 89, 16, 105, 137, 225, 224, 217, 160, 37, 123,
        118, 73, 2, 157, 46, 116, 9, 145, 134, 228, 207, 212, 202, 215, 69, 229,
        27, 188, 67, 124, 168, 252, 42, 4, 29, 108, 21, 247, 19, 205, 39, 203,
        233, 40, 186, 147, 198, 192, 155, 33, 164, 191, 98, 204, 165, 180, 117, 76,
        140, 36, 210, 172, 41, 54, 159, 8, 185, 232, 113, 196, 231, 47, 146, 120,
        51, 65, 28, 144, 254, 221, 93, 189, 194, 139, 112, 43, 71, 109, 184, 209
    };

    /**
     * digest() throws below this count, so 49 bytes never give a digest.
     */
    private static final int MIN_DATA_LENGTH = 50;

    protected final int windowLength;
    /**
     * Only the first bucketCount counters enter the digest; at two bits each, the body is
     * bucketCount / 4 bytes.
     */
    protected final int bucketCount;
    protected final int checkSumLength;
    /**
     * Bytes fed since the start or the last reset.
     */
    protected long count;
    protected final int[] checksum;
    protected final int[] aBucket = new int[256];

    protected AbstractTLSHDigest(int windowLength, int bucketCount, int checkSumLength) {
        this.windowLength = windowLength;
        this.bucketCount = bucketCount;
        this.checkSumLength = checkSumLength;
        this.checksum = new int[checkSumLength];
    }

    /**
     * Pearson hash of i, j and k with a salt that is already mapped through the table.
     */
    protected static int sMapping(int salt, int i, int j, int k) {
        // Inputs must lie in 0..255 so that each XOR stays an index into the 256-entry table.
        return PEARSON[PEARSON[PEARSON[salt ^ i] ^ j] ^ k];
    }

    /**
     * Pearson hash of i, j and k with a plain salt: bMapping(s, ...) == sMapping(T[s], ...).
     */
    protected static int bMapping(int salt, int i, int j, int k) {
        return sMapping(PEARSON[salt], i, j, k);
    }

    /**
     * The last windowLength - 1 bytes fed, newest first.
     */
    protected abstract int[] getLag();

    @Override
    public void reset() {
        // The window classes fill their lag again before they use it, so it needs no reset.
        count = 0;
        Arrays.fill(checksum, 0);
        Arrays.fill(aBucket, 0);
    }

    @Override
    public TLSH digest() {
        if (count < MIN_DATA_LENGTH) {
            throw new IllegalStateException("Too few bytes for a digest: " + count);
        }
        // Sorting a copy leaves aBucket in bucket order for the coding loop.
        int[] sorted = Arrays.copyOf(aBucket, bucketCount);
        Arrays.sort(sorted);
        // With 128 buckets these are sorted[31], sorted[63] and sorted[95].
        int q1 = sorted[bucketCount / 4 - 1];
        int q2 = sorted[bucketCount / 2 - 1];
        int q3 = sorted[bucketCount - bucketCount / 4 - 1];
        long nonZero = Arrays.stream(aBucket, 0, bucketCount).filter(c -> c != 0).count();
        // A zero q3 would also make the ratio divisions below divide by zero.
        if (q3 == 0 || nonZero <= bucketCount / 2) {
            throw new IllegalStateException("Input too plain for a digest");
        }
        byte[] body = new byte[bucketCount / 4];
        for (int n = 0; n < bucketCount; n++) {
            int c = aBucket[n];
            int code = c > q3 ? 3 : c > q2 ? 2 : c > q1 ? 1 : 0;
            // E.g. bucket 5 goes to bits 2 and 3 of body[1].
            body[n / 4] |= code << (n % 4) * 2;
        }
        // E.g. with q1 = 3 and q3 = 8, 300 / 8 = 37 and 37 % 16 = 5, which fits a nibble.
        return new TLSH(checksum, lValue(count), (int) (q1 * 100L / q3) % 16, (int) (q2 * 100L / q3) % 16, body);
    }

    /**
     * For 1000 bytes the middle range applies: ln 1000 / 0.26236426 - 8.72777 is about 17.6, so
     * the value is 17; 600 bytes give about 15.8, so 15.
     */
    private static int lValue(long len) {
        double l;
        if (len <= 656) {
            l = Math.log(len) / 0.4054651;
        } else if (len <= 3199) {
            l = Math.log(len) / 0.26236426 - 8.72777;
        } else {
            l = Math.log(len) / 0.095310180 - 62.5472;
        }
        return (int) Math.floor(l) & 0xFF;
    }
}

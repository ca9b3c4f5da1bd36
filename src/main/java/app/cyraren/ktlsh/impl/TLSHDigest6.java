/*
 * Window-six variant of the sliding-window digest. After the first five bytes, each byte updates
 * the checksum chain and ten buckets, one for every pair drawn from the five previous bytes
 * alongside the current byte. Those five previous bytes persist in a long between update calls, so
 * results do not depend on how the input is split.
 */
package app.cyraren.ktlsh.impl;

import java.nio.ByteBuffer;

public final class TLSHDigest6 extends AbstractTLSHDigest {

    public static final int WINDOW_LENGTH = 6;

    /**
     * Five bytes need 40 bits, more than an int holds, hence long.
     */
    private long lag;

    public TLSHDigest6(int bucketCount, int checkSumLength) {
        super(WINDOW_LENGTH, bucketCount, checkSumLength);
    }

    @Override
    public void update(ByteBuffer buf) {
        int l1 = (int) (lag & 0xff);
        int l2 = (int) ((lag >>> 8) & 0xff);
        int l3 = (int) ((lag >>> 16) & 0xff);
        int l4 = (int) ((lag >>> 24) & 0xff);
        int l5 = (int) ((lag >>> 32) & 0xff);

        /*
         * Main method to build buckets.
         */
        while (buf.hasRemaining()) {
            int l0 = buf.get() & 0xff;
            count++;
            /*
            * handle checksum
            */
            if(count >= windowLength) {
                switch (checkSumLength) {
                    case 1: {
                        checksum[0] = sMapping(1, l0, l1, checksum[0]);
                        break;
                    }
                    // The same chain as the default loop, unrolled for three entries: each entry
                    // is mixed from the entry just updated before it.
                    case 3: {
                        checksum[0] = sMapping(1, l0, l1, checksum[0]);
                        checksum[1] = bMapping(checksum[0], l0, l1, checksum[1]);
                        checksum[2] = bMapping(checksum[1], l0, l1, checksum[2]);
                        break;
                    }
                    default: {
                        checksum[0] = sMapping(1, l0, l1, checksum[0]);
                        for (int k = 1; k < checksum.length; k++) {
                            checksum[k] = bMapping(checksum[k - 1], l0, l1, checksum[k]);
                        }
                        break;
                    }
                }
                aBucket[sMapping(49, l0, l1, l2)]++;
                aBucket[sMapping(12, l0, l1, l3)]++;
                aBucket[sMapping(178, l0, l2, l3)]++;
                aBucket[sMapping(166, l0, l2, l4)]++;
                aBucket[sMapping(84, l0, l1, l4)]++;
                aBucket[sMapping(230, l0, l3, l4)]++;
                aBucket[sMapping(197, l0, l1, l5)]++;
                aBucket[sMapping(181, l0, l2, l5)]++;
                aBucket[sMapping(80, l0, l3, l5)]++;
                aBucket[sMapping(142, l0, l4, l5)]++;
            }
            /*
             * shift hashes
             */
            l5 = l4;
            l4 = l3;
            l3 = l2;
            l2 = l1;
            l1 = l0;
        }
        // Each part is widened to long before shifting; an int shift by 32 would act as a shift by
        // 0 and merge l5 into l1's byte.
        lag = (((long) l5) << 32) | (((long) l4) << 24) | (((long) l3) << 16) | (((long) l2) << 8) | l1;
    }

    @Override
    protected int[] getLag() {
        // Index 0 is the newest previous byte and index 4 the oldest.
        return new int[]{(int) (lag & 0xff), (int) ((lag >>> 8) & 0xff), (int) ((lag >>> 16) & 0xff), (int) ((lag >>> 24) & 0xff), (int) ((lag >>> 32) & 0xff)};
    }
}

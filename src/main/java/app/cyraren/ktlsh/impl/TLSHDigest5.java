/*
 * Feeds the shared checksum and buckets with a five-byte window: each new byte is hashed with the
 * four bytes before it. Those four bytes survive between update calls, packed into one int. The
 * first four bytes after creation or reset only fill the window.
 */
package app.cyraren.ktlsh.impl;

import java.nio.ByteBuffer;

public final class TLSHDigest5 extends AbstractTLSHDigest {

    public static final int WINDOW_LENGTH = 5;

    /**
     * Holds l1 in the low byte up to l4 in the high byte; l1 is the newest.
     */
    private int lag;

    public TLSHDigest5(int bucketCount, int checkSumLength) {
        super(WINDOW_LENGTH, bucketCount, checkSumLength);
    }

    @Override
    public void update(ByteBuffer buf) {
        int l1 = lag & 0xff;
        int l2 = (lag >>> 8) & 0xff;
        int l3 = (lag >>> 16) & 0xff;
        int l4 = (lag >>> 24) & 0xff;

        /*
         * Main method to build buckets.
         */
        while (buf.hasRemaining()) {
            int l0 = buf.get() & 0xff;
            // Counting first makes the fifth byte, with count 5, the first to be hashed.
            count++;
            /*
            * handle checksum
            */
            if(count >= windowLength) {
                // Each checksum byte after the first is salted with the byte before it, so a
                // change ripples down the chain; cases 1 and 3 are the default loop unrolled.
                switch (checkSumLength) {
                    case 1: {
                        checksum[0] = sMapping(1, l0, l1, checksum[0]);
                        break;
                    }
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
                // One bucket per pair of earlier bytes: 6 pairs from the 4 previous bytes.
                aBucket[sMapping(49, l0, l1, l2)]++;
                aBucket[sMapping(12, l0, l1, l3)]++;
                aBucket[sMapping(178, l0, l2, l3)]++;
                aBucket[sMapping(166, l0, l2, l4)]++;
                aBucket[sMapping(84, l0, l1, l4)]++;
                aBucket[sMapping(230, l0, l3, l4)]++;
            }
            /*
             * shift hashes
             */
            l4 = l3;
            l3 = l2;
            l2 = l1;
            l1 = l0;
        }
        // Saving the window lets the next update call continue across the boundary, as if the
        // bytes had come in one call.
        lag = (l4 << 24) | (l3 << 16) | (l2 << 8) | l1;
    }

    @Override
    protected int[] getLag() {
        return new int[]{lag & 0xff, (lag >>> 8) & 0xff, (lag >>> 16) & 0xff, (lag >>> 24) & 0xff};
    }
}

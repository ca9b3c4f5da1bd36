/*
 * Window-five digest with a one-byte checksum. The first four bytes only fill lag. Every later
 * byte updates the checksum and six buckets, one for each pair of the four previous bytes combined
 * with the current one.
 */
package app.cyraren.ktlsh.impl;

import java.nio.ByteBuffer;

public final class TLSHDigest5c1 extends AbstractTLSHDigest {

    private static final int WINDOW_LENGTH = 5;

    private int lag;

    public TLSHDigest5c1(int bucketCount) {
        super(WINDOW_LENGTH, bucketCount, 1);
    }

    @Override
    public void update(ByteBuffer buf) {
        /*
         * while ring buffer isn't filled then fill it without operations.
         */
        while(count < windowLength - 1 && buf.hasRemaining()) {
            int l0 = buf.get() & 0xff;
            count++;
            lag <<= 8;
            lag |= l0;
            // Returning here keeps an exhausted buffer from reaching the unpacking below; later
            // calls carry on from count.
            if(!buf.hasRemaining()) {
                return;
            }
        }
        int l1 = lag & 0xff;
        int l2 = (lag >>> 8) & 0xff;
        int l3 = (lag >>> 16) & 0xff;
        int l4 = (lag >>> 24) & 0xff;

        /*
         * Main method to build buckets.
         */
        while (buf.hasRemaining()) {
            int l0 = buf.get() & 0xff;
            count++;
            /*
             * handle checksum
             */
            checksum[0] = sMapping(1, l0, l1, checksum[0]);
            /*
             * handle buckets
             */
            aBucket[sMapping(49, l0, l1, l2)]++;
            aBucket[sMapping(12, l0, l1, l3)]++;
            aBucket[sMapping(178, l0, l2, l3)]++;
            aBucket[sMapping(166, l0, l2, l4)]++;
            aBucket[sMapping(84, l0, l1, l4)]++;
            aBucket[sMapping(230, l0, l3, l4)]++;
            /*
             * shift hashes
             */
            l4 = l3;
            l3 = l2;
            l2 = l1;
            l1 = l0;
        }
        // Four bytes fill the whole int, so the oldest byte lands in the top byte.
        lag = (l4 << 24) | (l3 << 16) | (l2 << 8) | l1;
    }

    @Override
    protected int[] getLag() {
        return new int[]{lag & 0xff, (lag >>> 8) & 0xff, (lag >>> 16) & 0xff, (lag >>> 24) & 0xff};
    }
}

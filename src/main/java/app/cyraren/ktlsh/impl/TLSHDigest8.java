/*
 * Window-eight variant of the sliding-window digest. Once eight bytes are counted, each byte
 * updates the checksum chain and 21 buckets, one per pair of the seven previous bytes, each
 * combined with the current byte. The seven previous bytes sit in the low 56 bits of a long
 * between update calls, and getLag exposes them to the shared base class newest first.
 */
package app.cyraren.ktlsh.impl;

import java.nio.ByteBuffer;

public final class TLSHDigest8 extends AbstractTLSHDigest {

    public static final int WINDOW_LENGTH = 8;

    /**
     * Seven bytes use 56 bits; the top byte stays zero.
     */
    private long lag;

    public TLSHDigest8(int bucketCount, int checkSumLength) {
        super(WINDOW_LENGTH, bucketCount, checkSumLength);
    }

    @Override
    public void update(ByteBuffer buf) {
        int l1 = (int) (lag & 0xff);
        int l2 = (int) ((lag >>> 8) & 0xff);
        int l3 = (int) ((lag >>> 16) & 0xff);
        int l4 = (int) ((lag >>> 24) & 0xff);
        int l5 = (int) ((lag >>> 32) & 0xff);
        int l6 = (int) ((lag >>> 40) & 0xff);
        int l7 = (int) ((lag >>> 48) & 0xff);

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
                    case 3: {
                        checksum[0] = sMapping(1, l0, l1, checksum[0]);
                        checksum[1] = bMapping(checksum[0], l0, l1, checksum[1]);
                        checksum[2] = bMapping(checksum[1], l0, l1, checksum[2]);
                        break;
                    }
                    default: {
                        // checksum[0] mixes in a fixed 1 in place of an earlier entry; each later
                        // entry chains from its predecessor's freshly updated value.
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
                aBucket[sMapping(200, l0, l1, l6)]++;
                aBucket[sMapping(253, l0, l2, l6)]++;
                aBucket[sMapping(101, l0, l3, l6)]++;
                aBucket[sMapping(18, l0, l4, l6)]++;
                aBucket[sMapping(222, l0, l5, l6)]++;
                // Six more pairs with l7, the oldest byte, bring the total to 21, which covers
                // every pair of the seven previous bytes.
                aBucket[sMapping(237, l0, l1, l7)]++;
                aBucket[sMapping(214, l0, l2, l7)]++;
                aBucket[sMapping(227, l0, l3, l7)]++;
                aBucket[sMapping(22, l0, l4, l7)]++;
                aBucket[sMapping(175, l0, l5, l7)]++;
                aBucket[sMapping(5, l0, l6, l7)]++;
            }
            /*
             * shift hashes
             */
            l7 = l6;
            l6 = l5;
            l5 = l4;
            l4 = l3;
            l3 = l2;
            l2 = l1;
            l1 = l0;
        }
        // Packed with the newest byte lowest, matching the unpacking at the top of update and the
        // order getLag returns.
        lag = (((long) l7) << 48) | (((long) l6) << 40) | (((long) l5) << 32) | (((long) l4) << 24) | (((long) l3) << 16) | (((long) l2) << 8) | l1;
    }

    @Override
    protected int[] getLag() {
        // The order is l1 through l7, newest to oldest.
        return new int[]{(int) (lag & 0xff), (int) ((lag >>> 8) & 0xff), (int) ((lag >>> 16) & 0xff), (int) ((lag >>> 24) & 0xff), (int) ((lag >>> 32) & 0xff), (int) ((lag >>> 40) & 0xff), (int) ((lag >>> 48) & 0xff)};
    }

}

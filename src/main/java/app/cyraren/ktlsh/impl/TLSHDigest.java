/*
 * Defines a byte-fed digest whose single-byte and array update forms wrap their input in a
 * ByteBuffer and pass it to update(ByteBuffer). The of factories pick an implementation by window
 * length.
 */
package app.cyraren.ktlsh.impl;

import java.nio.ByteBuffer;

public interface TLSHDigest {

    default void update(byte b) {
        // flip sets position 0 and limit 1 so the byte just written is readable; without it the
        // buffer would have nothing remaining.
        update(ByteBuffer.allocate(1).put(b).flip());
    }

    default void update(byte[] buf) {
        update(ByteBuffer.wrap(buf));
    }

    default void update(byte[] buf, int offset, int length) {
        update(ByteBuffer.wrap(buf, offset, length));
    }

    void update(ByteBuffer buf);

    void reset();

    TLSH digest();

    public static TLSHDigest of() {
        // Window 5, 128 buckets and checksum length 1 take the dedicated TLSHDigest5c1 branch
        // below.
        return of(5, 128, 1);
    }

    public static TLSHDigest of(int windowLength, int bucketCount, int checkSumLength) {
        switch (windowLength) {
            case 4: {
                return new TLSHDigest4(bucketCount, checkSumLength);
            }
            case 5: {
                if (1 == checkSumLength) {
                    return new TLSHDigest5c1(bucketCount);
                } else {
                    return new TLSHDigest5(bucketCount, checkSumLength);
                }
            }
            case 6: {
                return new TLSHDigest6(bucketCount, checkSumLength);
            }
            case 7: {
                return new TLSHDigest7(bucketCount, checkSumLength);
            }
            case 8: {
                return new TLSHDigest8(bucketCount, checkSumLength);
            }
            default: {
                // Only window lengths 4 to 8 are accepted; bucketCount and checkSumLength are
                // passed on unchecked here.
                throw new IllegalArgumentException();
            }
        }
    }
}

/*
 * Registers 21 MessageDigest services: the plain "TLSH" one plus 20 named variants. Each request
 * creates a fresh SPI around a new TLSHDigest of the service's configuration. The SPI forwards
 * bytes to that digest and, on digest, returns the TLSH bytes and resets for the next message.
 */
package app.cyraren.ktlsh.spi;

import app.cyraren.ktlsh.impl.TLSHDigest;
import java.security.MessageDigestSpi;
import java.security.Provider;

/**
 * Offers the TLSH digests as MessageDigest algorithms: "TLSH" (window 5, 128 buckets, 1-byte
 * checksum) and "TLSH-W-B-C" for window W 4..8, B 128 or 256 buckets and a C of 1 or 3 checksum
 * bytes. A digest's bytes are those that the TLSH text form spells after "T1".
 */
public final class KProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public KProvider() {
        super("KProvider", "1.0", "TLSH message digests");
        // Same configuration as the TLSH-5-128-1 variant, under its own name.
        putService(new DigestService(this, "TLSH", 5, 128, 1));
        for (int windowLength = 4; windowLength <= 8; windowLength++) {
            for (int bucketCount : new int[]{128, 256}) {
                for (int checkSumLength : new int[]{1, 3}) {
                    // E.g. window 6, 256 buckets and 3 checksum bytes give "TLSH-6-256-3".
                    String algorithm = "TLSH-" + windowLength + "-" + bucketCount + "-" + checkSumLength;
                    putService(new DigestService(this, algorithm, windowLength, bucketCount, checkSumLength));
                }
            }
        }
    }

    /**
     * Creates its digests itself, so the impl package needs no opening to reflection.
     */
    private static final class DigestService extends Service {

        private final int windowLength;
        private final int bucketCount;
        private final int checkSumLength;

        DigestService(Provider provider, String algorithm, int windowLength, int bucketCount, int checkSumLength) {
            // The Service constructor needs a class name; newInstance below is overridden and
            // never uses it to load a class.
            super(provider, "MessageDigest", algorithm, TLSHMessageDigestSpi.class.getName(), null, null);
            this.windowLength = windowLength;
            this.bucketCount = bucketCount;
            this.checkSumLength = checkSumLength;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            // A new digest per call keeps MessageDigest instances from sharing state;
            // constructorParameter is ignored.
            TLSHDigest digest = TLSHDigest.of(windowLength, bucketCount, checkSumLength);
            // Checksum bytes, one length byte, one ratio byte and bucketCount / 4 body bytes: 1 +
            // 2 + 32 = 35 for "TLSH", and 3 + 2 + 64 = 69 for 256 buckets with 3 checksum bytes.
            return new TLSHMessageDigestSpi(digest, checkSumLength + 2 + bucketCount / 4);
        }
    }

    private static final class TLSHMessageDigestSpi extends MessageDigestSpi {

        private final TLSHDigest digest;
        private final int digestLength;

        TLSHMessageDigestSpi(TLSHDigest digest, int digestLength) {
            this.digest = digest;
            this.digestLength = digestLength;
        }

        @Override
        protected int engineGetDigestLength() {
            return digestLength;
        }

        @Override
        protected void engineUpdate(byte input) {
            digest.update(input);
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int len) {
            digest.update(input, offset, len);
        }

        @Override
        protected byte[] engineDigest() {
            byte[] bytes = digest.digest().getBytes();
            // Resetting leaves the engine ready for a new message, as MessageDigest expects after
            // digest.
            digest.reset();
            return bytes;
        }

        @Override
        protected void engineReset() {
            digest.reset();
        }
    }
}

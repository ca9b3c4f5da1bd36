package app.cyraren.ktlsh;

import app.cyraren.ktlsh.impl.TLSH;

/**
 * Works on the digest bytes that the provider's TLSH message digests return.
 */
public final class TLSHUtil {

    /**
     * Not instantiable; every member is static.
     */
    private TLSHUtil() {
    }

    /**
     * The TLSH text form: "T1" and the upper-case hex of the digest.
     */
    public static String hexEncoded(byte[] digest) {
        return TLSH.of(digest).toString();
    }

    /**
     * The TLSH distance of two digests of the same configuration, with or without the length part.
     *
     * @throws IllegalArgumentException when the digests come from different configurations
     */
    public static int score(byte[] digest1, byte[] digest2, boolean lengthDiff) {
        // Throws IllegalArgumentException when the checksum or body lengths differ, e.g. a 35-byte
        // "TLSH" digest against a 69-byte "TLSH-5-256-3" one.
        return TLSH.of(digest1).score(TLSH.of(digest2), lengthDiff);
    }
}

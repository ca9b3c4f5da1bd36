/*
 * Drives TLSHDigest directly, without the provider. Text forms for six configurations and for the
 * no-argument default must equal fixed strings. Feeding the same bytes in pieces, or after reset,
 * must not change the result. Too few bytes, too uniform input or a window of 3 must throw.
 */
package app.cyraren.ktlsh.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import org.junit.jupiter.api.Test;

/**
 * Reference figures from tlsh-reference.md: R1000 is 1000 bytes of new Random(1), R600 and R50 its
 * first 600 and 50 bytes.
 */
class TLSHDigestTest {

    static final byte[] R1000 = new byte[1000];

    static {
        new Random(1).nextBytes(R1000);
    }

    /**
     * One update with all the bytes, then the text form; the digest object is not reset.
     */
    static String digest(TLSHDigest digest, byte[] bytes) {
        digest.update(bytes);
        return digest.digest().toString();
    }

    @Test
    void digestsEqualTheReference() {
        Map<String, String> r1000 = Map.of(
            "4-128-1", "T13111C9B33A1B2F134641F18E2C6952080E40E860CD8925A2E297A5A17FC63C45450526",
            "5-256-1", "T19811C873DBE61871D4CA5F422D0F078C627726D50F4746437099A7552D1689300F2F17E3742A2F23C989F5623CE0231C5D81EC80CDD81093F187BA423EC93540C00B37",
            "5-128-3", "T19849111165E7752A2F23C999F5663CE0625C5D81EC94CD985093F197BA527E893540C40B26",
            "6-256-3", "T185A96111FA72FB654861C8EF6F41180F021C623B96F81E4A9683759DE7653B19D7304A5F079325263B13C945F92A38D482395F51E858864511A6F056F6153D597510844B27",
            "7-128-3", "T190B572115DD335227B63C550E52B3DD096257F52F558464A1192F066FA742C59F410C4EB23",
            "8-256-1", "T147115D37B649AC72C8DF6F00284D074CBB3F51E88E4354D2A46CCB7AB709DB3D4D2F02A73966676349C8F53B7ED08A712E17F64C458A3091D0A5FA642A6EF55082EB17");
        r1000.forEach((config, expected) -> {
            // A key such as "5-256-1" becomes window 5, 256 buckets and a 1-byte checksum.
            int[] c = Arrays.stream(config.split("-")).mapToInt(Integer::parseInt).toArray();
            assertEquals(expected, digest(TLSHDigest.of(c[0], c[1], c[2]), R1000), config);
        });

        // The no-argument digest gives the same string as the provider's "TLSH" service.
        assertEquals("T1981165E7752A2F23C999F5663CE0625C5D81EC94CD985093F197BA527E893540C40B26", digest(TLSHDigest.of(), R1000));
        // 50 bytes, the fewest that give a digest.
        assertEquals("T1289002598D290262D41B5209640851595E408256480140075499DDC4512612C2848661",
            digest(TLSHDigest.of(), Arrays.copyOf(R1000, 50)));
    }

    @Test
    void piecesAndResetGiveTheSameDigest() {
        byte[] r600 = Arrays.copyOf(R1000, 600);
        for (int windowLength = 4; windowLength <= 8; windowLength++) {
            for (int checkSumLength : new int[]{1, 3}) {
                String config = windowLength + "-" + checkSumLength;
                TLSHDigest digest = TLSHDigest.of(windowLength, 128, checkSumLength);
                // Split points at 1, 3, 4 and 504 make windows straddle update calls and mix the
                // byte, array, buffer and copied-array overloads.
                digest.update(R1000[0]);
                digest.update(R1000, 1, 2);
                digest.update(R1000[3]);
                digest.update(ByteBuffer.wrap(R1000, 4, 500));
                digest.update(Arrays.copyOfRange(R1000, 504, 1000));
                assertEquals(digest(TLSHDigest.of(windowLength, 128, checkSumLength), R1000), digest.digest().toString(), config);

                // After reset the same object must match a fresh one, so nothing of the 1000 bytes
                // fed before may survive.
                digest.reset();
                assertEquals(digest(TLSHDigest.of(windowLength, 128, checkSumLength), r600), digest(digest, r600), config);
            }
        }
    }

    @Test
    void noDigestForTooLittleOrTooPlainInputOrAnUnknownWindow() {
        byte[] a1000 = new byte[1000];
        Arrays.fill(a1000, (byte) 'a');
        // 49 bytes, one under the minimum.
        assertThrows(IllegalStateException.class, () -> digest(TLSHDigest.of(), Arrays.copyOf(R1000, 49)));
        // The same 50 bytes that give a default digest fail with window 4.
        assertThrows(IllegalStateException.class, () -> digest(TLSHDigest.of(4, 128, 1), Arrays.copyOf(R1000, 50)));
        // Every window of identical bytes is the same, so only a fixed few buckets ever grow.
        assertThrows(IllegalStateException.class, () -> digest(TLSHDigest.of(8, 256, 3), a1000));
        assertThrows(IllegalArgumentException.class, () -> TLSHDigest.of(3, 128, 1));
    }
}

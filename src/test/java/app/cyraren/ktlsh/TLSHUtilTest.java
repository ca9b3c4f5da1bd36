/*
 * Checks the public path end to end under the default and TLSH-5-256-3 configurations. Provider
 * digests of a seeded random input, a copy with zeroed bytes and the input's first 600 bytes must
 * give fixed text forms and scores. Scoring a digest of one configuration against the other must
 * throw.
 */
package app.cyraren.ktlsh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;
import java.util.Random;
import java.util.ServiceLoader;
import org.junit.jupiter.api.Test;

/**
 * Reference figures from tlsh-reference.md: R1000Z is R1000 with bytes 100 to 109 set to 0.
 */
class TLSHUtilTest {

    @Test
    void textFormsAndScoresOfProviderDigestsEqualTheReference() throws Exception {
        Provider provider = ServiceLoader.load(Provider.class).stream().map(ServiceLoader.Provider::get)
            .filter(p -> p.getName().equals("KProvider")).findFirst().orElseThrow();
        byte[] r1000 = new byte[1000];
        // A fixed seed gives the same bytes, and so the same expected strings, on every run.
        new Random(1).nextBytes(r1000);
        byte[] r1000z = r1000.clone();
        Arrays.fill(r1000z, 100, 110, (byte) 0);
        byte[] r600 = Arrays.copyOf(r1000, 600);

        MessageDigest tlsh = MessageDigest.getInstance("TLSH", provider);
        // One instance serves all three inputs because each digest call resets it.
        byte[] a = tlsh.digest(r1000);
        byte[] z = tlsh.digest(r1000z);
        byte[] b = tlsh.digest(r600);
        assertEquals("T1981165E7752A2F23C999F5663CE0625C5D81EC94CD985093F197BA527E893540C40B26", TLSHUtil.hexEncoded(a));
        assertEquals("T1791165E775262E23CD99F5B23CD0525C5D81EC94CD995093F197BA527D897540C00B26", TLSHUtil.hexEncoded(z));
        assertEquals("T1D5F0B7C1B92A1F23810CF5FB38B4B30C4E12DC50CF1550C3F14766502F826680C01B0A", TLSHUtil.hexEncoded(b));
        // Equal lengths give equal L-values, so the length part adds 0 and both scores agree.
        assertEquals(13, TLSHUtil.score(a, z, true));
        assertEquals(13, TLSHUtil.score(a, z, false));
        // 1000 and 600 bytes give L-values 17 and 15; a gap of 2 costs 2 * 12 = 24, which is the
        // 154 - 130 difference.
        assertEquals(154, TLSHUtil.score(a, b, true));
        assertEquals(130, TLSHUtil.score(a, b, false));
        assertEquals(0, TLSHUtil.score(a, a, true));

        MessageDigest tlsh5 = MessageDigest.getInstance("TLSH-5-256-3", provider);
        byte[] a5 = tlsh5.digest(r1000);
        byte[] z5 = tlsh5.digest(r1000z);
        byte[] b5 = tlsh5.digest(r600);
        assertEquals("T179A14011C873DB96287198FA5F422D0F068C627722D50FC74543B089A7552E1685300F2F1BE374262F23CD89F5B23CD0131C1D81EC80CDD81093F187FA527D893540C00B36",
            TLSHUtil.hexEncoded(z5));
        assertEquals(35, TLSHUtil.score(a5, z5, true));
        assertEquals(240, TLSHUtil.score(a5, b5, true));
        assertEquals(216, TLSHUtil.score(a5, b5, false));
        // The default digest has a 32-byte body and the other a 64-byte one.
        assertThrows(IllegalArgumentException.class, () -> TLSHUtil.score(a, a5, true));
    }
}

/*
 * Checks the provider as loaded through ServiceLoader. MessageDigest output must be the TLSH text
 * form without "T1", the reported length must match the bytes, and a reused instance must digest
 * like a fresh one.
 */
package app.cyraren.ktlsh.spi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import java.util.ServiceLoader;
import org.junit.jupiter.api.Test;

class KProviderTest {

    @Test
    void messageDigestsOfTheLoadedProviderGiveTheReferenceBytes() throws Exception {
        // Filtering on type() before get() instantiates only the matching provider.
        Provider provider = ServiceLoader.load(Provider.class).stream()
            .filter(p -> p.type() == KProvider.class).findFirst().orElseThrow().get();
        byte[] r1000 = new byte[1000];
        new Random(1).nextBytes(r1000);

        MessageDigest tlsh = MessageDigest.getInstance("TLSH", provider);
        tlsh.update(r1000);
        // The same hex that TLSHUtil.hexEncoded prints after "T1" for this input.
        assertEquals("981165E7752A2F23C999F5663CE0625C5D81EC94CD985093F197BA527E893540C40B26",
            HexFormat.of().withUpperCase().formatHex(tlsh.digest()));

        MessageDigest tlsh8 = MessageDigest.getInstance("TLSH-8-256-3", provider);
        tlsh8.update(r1000);
        byte[] bytes = tlsh8.digest();
        // 69 bytes: 3 checksum bytes, 2 more bytes, and 64 body bytes for 256 buckets.
        assertEquals(tlsh8.getDigestLength(), bytes.length);
        assertEquals("47A4B0115D37B649AC72C8DF6F00284D074CBB3F51E88E4354D2A46CCB7AB709DB3D4D2F02A73966676349C8F53B7ED08A712E17F64C458A3091D0A5FA642A6EF55082EB17",
            HexFormat.of().withUpperCase().formatHex(bytes));

        byte[] r600 = Arrays.copyOf(r1000, 600);
        // tlsh8 was reset by the digest call above, so it must now match a fresh instance.
        tlsh8.update(r600);
        assertArrayEquals(MessageDigest.getInstance("TLSH-8-256-3", provider).digest(r600), tlsh8.digest());
    }
}

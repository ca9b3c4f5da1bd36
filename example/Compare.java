/*
 * Computes the provider's default TLSH digest of the two files named by the first two arguments,
 * then prints each digest's text form beside its path, and their distance with the length part
 * counted.
 */
import app.cyraren.ktlsh.TLSHUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.ServiceLoader;

/**
 * Prints the TLSH text form of two files and their score: the smaller, the more alike.
 */
public class Compare {

    public static void main(String[] args) throws Exception {
        Provider provider = ServiceLoader.load(Provider.class).stream().map(ServiceLoader.Provider::get)
            .filter(p -> p.getName().equals("KProvider")).findFirst().orElseThrow();
        MessageDigest tlsh = MessageDigest.getInstance("TLSH", provider);
        // MessageDigest.digest resets the instance, so the same one can hash the second file.
        byte[] first = tlsh.digest(Files.readAllBytes(Path.of(args[0])));
        byte[] second = tlsh.digest(Files.readAllBytes(Path.of(args[1])));
        System.out.println(TLSHUtil.hexEncoded(first) + "  " + args[0]);
        System.out.println(TLSHUtil.hexEncoded(second) + "  " + args[1]);
        System.out.println("score: " + TLSHUtil.score(first, second, true));
    }
}

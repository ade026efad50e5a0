/*
 * Installs the provider and runs one service from the command line. The type picks a branch, each
 * branch asks the JCA for that algorithm from this provider object only, and the result is
 * printed. The Mac and Cipher branches first make a fresh key with the KeyGenerator of the same
 * name, so they succeed only for names registered under both types. Any failure is caught and
 * reported below.
 */
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import com.ibm.crypto.hdwrCCA.provider.IBMJCECCA;

/**
 * Adds the provider (after the JDK's own) and runs one of its services on the given input:
 *   java -cp <jar and libraries> examples/RunService.java TYPE ALGORITHM [INPUT]
 * TYPE is MessageDigest, KeyGenerator, Mac, Cipher or KeyPairGenerator. Prints the result in hex,
 * or the exception and the place in the provider where the job stopped.
 */
public class RunService {

    public static void main(String[] args) throws Exception {
        Provider p = new IBMJCECCA();
        Security.addProvider(p);
        // Fewer than two arguments throw here, outside the try, so no provider frame is printed.
        String type = args[0], alg = args[1];
        // A missing INPUT gives zero bytes; "abc" gives the three bytes 61 62 63 in hex.
        byte[] input = (args.length > 2 ? args[2] : "").getBytes("UTF-8");
        HexFormat hex = HexFormat.of();
        try {
            switch (type) {
                case "MessageDigest":
                    System.out.println(hex.formatHex(MessageDigest.getInstance(alg, p).digest(input)));
                    break;
                case "KeyGenerator":
                    System.out.println(hex.formatHex(KeyGenerator.getInstance(alg, p).generateKey().getEncoded()));
                    break;
                case "Mac": {
                    SecretKey key = KeyGenerator.getInstance(alg, p).generateKey();
                    Mac mac = Mac.getInstance(alg, p);
                    mac.init(key);
                    System.out.println(hex.formatHex(mac.doFinal(input)));
                    break;
                }
                case "Cipher": {
                    SecretKey key = KeyGenerator.getInstance(alg, p).generateKey();
                    Cipher cipher = Cipher.getInstance(alg, p);
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    System.out.println(hex.formatHex(cipher.doFinal(input)));
                    break;
                }
                case "KeyPairGenerator":
                    // Prints the public key's toString, not hex.
                    System.out.println(KeyPairGenerator.getInstance(alg, p).generateKeyPair().getPublic());
                    break;
                default:
                    System.out.println("unknown service type " + type);
            }
        } catch (Throwable t) {
            System.out.println("stopped: " + t);
            // For t and then each cause in turn, prints the first frame whose class name begins
            // with the provider's package prefix and moves on to the next cause; a throwable with
            // no such frame prints nothing.
            for (Throwable c = t; c != null; c = c.getCause()) {
                for (StackTraceElement e : c.getStackTrace()) {
                    if (e.getClassName().startsWith("com.ibm.crypto.hdwrCCA.")) {
                        System.out.println("  at " + e + (c == t ? "" : " (cause: " + c + ")"));
                        break;
                    }
                }
            }
        }
    }
}

import com.bribeno.esec.crypto.BasicEncryptor;
import com.bribeno.esec.crypto.CipherText;
import com.bribeno.esec.crypto.GeneralizedMac;

/**
 * Encrypts and decrypts a string with BasicEncryptor, then signs and validates a GeneralizedMac.
 * Run from the project root after "mvn package":
 *   java --add-exports java.base/com.sun.crypto.provider=ALL-UNNAMED \
 *        -Dlog4j.configuration=file:sample.properties -cp "target/esec-1.0.jar:target/lib/*" examples/EsecExample.java
 */
public class EsecExample
{
    public static void main(String[] args) throws Exception
    {
        // The library overwrites keys and clear text after use, so each call gets a fresh array.
        BasicEncryptor encryptor = new BasicEncryptor();
        CipherText cipherText = encryptor.encrypt("attack at dawn".toCharArray(), "0123456789abcdef".toCharArray(), 128);
        System.out.println("Cipher text: " + cipherText);
        System.out.println("Decrypted: " + encryptor.decrypt(cipherText, "0123456789abcdef".toCharArray(), 128));

        GeneralizedMac mac = new GeneralizedMac();
        mac.setAttribute("account", "12345");
        mac.setAttribute("amount", Integer.valueOf(250));
        mac.signMac("mac secret".toCharArray());
        System.out.println("MAC valid with the right key: " + mac.validateMac("mac secret".toCharArray()));
        System.out.println("MAC valid with a wrong key: " + mac.validateMac("guess".toCharArray()));
    }
}

package com.bribeno.esec.crypto.pki;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keystores made once per test JVM with the JDK's keytool, as the README shows. Store passwords
 * are "changeit"; key passwords are "keypass" (in PKCS12, the store password).
 */
public class Keystores
{
    public static final String PWD = "changeit";
    public static final String KEY_PWD = "keypass";

    private static File dir = null;

    /** The folder holding: rsa.jks (alias rsa, 2048 bits), single.jks (alias only), multi.jks
     * (one and two), leaf.jks (leaf signed by ca, and ca trusted), cacerts.jks (ca trusted),
     * peer.jks (the leaf certificate trusted), expired.jks, soon.jks (5 days left), weak.jks
     * (512 bits), rsa.p12 (alias rsa) and young.jks (its only entry signed by an expired CA). */
    public static synchronized File dir() throws Exception
    {
        if (dir == null)
        {
            File d = Files.createTempDirectory("keystores").toFile();
            genkey(d, "rsa.jks", "rsa", "365", "-keysize", "2048");
            genkey(d, "single.jks", "only", "365");
            genkey(d, "multi.jks", "one", "365");
            genkey(d, "multi.jks", "two", "365");
            genkey(d, "expired.jks", "expired", "30", "-startdate", "-400d");
            genkey(d, "soon.jks", "soon", "5");
            genkey(d, "weak.jks", "weak", "365", "-keysize", "512");
            keytool(d, "-genkeypair", "-alias", "rsa", "-keyalg", "RSA", "-dname", "CN=rsa", "-validity", "365",
                "-keystore", "rsa.p12", "-storetype", "PKCS12", "-storepass", PWD);

            genkey(d, "ca.jks", "ca", "365", "-ext", "bc:c");
            genkey(d, "leaf.jks", "leaf", "365");
            sign(d, "ca", "leaf");
            keytool(d, "-importcert", "-noprompt", "-alias", "ca", "-keystore", "cacerts.jks", "-storetype", "JKS",
                "-storepass", PWD, "-file", "ca.cer");
            keytool(d, "-importcert", "-noprompt", "-alias", "leafcert", "-keystore", "peer.jks", "-storetype", "JKS",
                "-storepass", PWD, "-file", "leaf.cer");

            genkey(d, "oldca.jks", "oldca", "1", "-startdate", "-10d", "-ext", "bc:c");
            genkey(d, "young.jks", "young", "365");
            sign(d, "oldca", "young");
            keytool(d, "-delete", "-alias", "oldca", "-keystore", "young.jks", "-storepass", PWD);
            dir = d;
        }
        return dir;
    }

    public static String path(String name) throws Exception
    {
        return new File(dir(), name).getPath();
    }

    private static void genkey(File d, String store, String alias, String days, String... extra) throws Exception
    {
        List<String> args = new ArrayList<String>(Arrays.asList("-genkeypair", "-alias", alias, "-keyalg", "RSA",
            "-dname", "CN=" + alias + ", O=Example", "-validity", days, "-keystore", store, "-storetype", "JKS",
            "-storepass", PWD, "-keypass", KEY_PWD));
        args.addAll(Arrays.asList(extra));
        keytool(d, args.toArray(new String[0]));
    }

    /** Has the CA key in ca.jks sign the key in alias.jks, whose store then holds the CA
     * certificate and the signed chain; leaves ca.cer and alias.cer in the folder. */
    private static void sign(File d, String ca, String alias) throws Exception
    {
        keytool(d, "-exportcert", "-alias", ca, "-keystore", ca + ".jks", "-storepass", PWD, "-file", ca + ".cer");
        keytool(d, "-importcert", "-noprompt", "-alias", ca, "-keystore", alias + ".jks", "-storepass", PWD,
            "-file", ca + ".cer");
        keytool(d, "-certreq", "-alias", alias, "-keystore", alias + ".jks", "-storepass", PWD, "-keypass", KEY_PWD,
            "-file", alias + ".csr");
        keytool(d, "-gencert", "-alias", ca, "-keystore", ca + ".jks", "-storepass", PWD, "-keypass", KEY_PWD,
            "-infile", alias + ".csr", "-outfile", alias + ".cer", "-validity", "365");
        keytool(d, "-importcert", "-alias", alias, "-keystore", alias + ".jks", "-storepass", PWD, "-keypass", KEY_PWD,
            "-file", alias + ".cer");
    }

    private static void keytool(File d, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        cmd.addAll(Arrays.asList(args));
        File log = new File(d, "keytool.log");
        Process p = new ProcessBuilder(cmd).directory(d).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        if (p.waitFor() != 0)
        {
            throw new IllegalStateException("keytool " + args[0] + " failed: " + new String(Files.readAllBytes(log.toPath())));
        }
    }
}

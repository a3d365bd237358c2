package com.bribeno.esec.pvt;

import java.util.StringTokenizer;

/**
 * Contains methods for reporting the version string from the Manifest of the JAR file.
 */
public class EsecVersion
{
    public final static transient String RCS_ID = "$Id: EsecVersion.java,v 1.1 2013/09/12 15:59:21 devuser Exp $";

    private static final long serialVersionUID = 20051031L;

    /**
     * Main method which ignores its arguments and prints out the version currently in effect.
     */
    public static void main(String parm[])
    {
        String version = EsecVersion.class.getPackage().getImplementationVersion();
        if (null == version)
        {
            // not run from the jar, as in getVersion
            version = "No Version;No Version;No Version";
        }

        // Needs all three fields to be present; a missing field makes nextToken throw
        // NoSuchElementException.
        StringTokenizer st = new StringTokenizer(version, ";");
        System.out.println("ESEC version: " + st.nextToken() + ", JDK version: " + st.nextToken() + ", Build date: "
            + st.nextToken());

        System.exit(0);
    }

    public static String getVersion()
    {
        String version = EsecVersion.class.getPackage().getImplementationVersion();
        if (null == version)
        {
            // The trailing ';' does not matter; the only token is "No Version".
            version = "No Version;";
        }
        StringTokenizer st = new StringTokenizer(version, ";");

        // Returns only the first field, the version.
        return st.nextToken();
    }
}

package com.bribeno.esec.crypto;

import com.bribeno.esec.EsecConfig;
import com.bribeno.esec.crypto.pvt.EsecLogger;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The EntropySource class is an abstraction for setting the underlying
 * mechanism for adding entropy, and for retrieving random bytes.
 * <p>
 * <b><i>Entropy Sources</i></b>
 * <p>
 * The HIGHEST entropy source reads its bytes from the file "/dev/random".
 * <p>
 * The HIGH entropy source reads its bytes from the file "/dev/urandom".
 * <p>
 * The MEDIUM entropy source seeds a SHA1PRNG pseudo-random number generator
 * with a digest of system values. The bytes generated are PSEUDO-RANDOM.
 * <p>
 * The TEST entropy source seeds a SHA1PRNG pseudo-random number generator
 * with bytes read from a test entropy file included in the JAR.
 * <p>
 * When the file of a file-based source does not exist or is not readable, a
 * SHA1PRNG seeded with a digest of system values is used instead.
 */
public class EntropySource
{
   /** RCS version string for variable */
   public static final transient String RCS_ID =
      "$Id: EntropySource.java,v 1.1 2013/08/30 15:04:54 jdev Exp $";

   private final static long serialVersionUID = 20051031L;

   /* Set factory defaults */

   // Level constants for creating an EntropySource instance
   //  WARNING!!! These levels are directly related to the entropyGrade
   //  variable; changing one without changing the other will break the
   //  code!
   /** Constant for specifying the HIGHEST entropy source */
   public final static int HIGHEST_ENTROPY_SRC = 1;
   /** Constant for specifying the HIGH entropy source */
   public final static int HIGH_ENTROPY_SRC = 2;
   /** Constant for specifying the MEDIUM (more user friendly) entropy source */
   public final static int MEDIUM_ENTROPY_SRC = 3;
   /**
    * Constant for specifying the TEST entropy source. Seeds the pseudo-random
    * number generator from the test entropy file.
    */
   public final static int TEST_ENTROPY_SRC = 4;

   /** The default size in bytes of the bytes read at object creation */
   public final static int DFLT_POOL = 512;

   // Initialize constants used by ESEC
   private static transient String dflt_md_alg      = null;
   private static transient String dflt_entropy_grade = null;
   private static transient         String dflt_poolSize = null;

   private File randFile = null;

   // The buffer whose length sets the pool size
   private byte [] randBuffer = null;

   // Default entropy grade, set from the configured entropy grade
   private static int level = ( -1 );
   private static int poolsize_dflt = 0;
   private int entropyGrade = ( -1 );

   // Used for file-based entropy grades
   private DataInput entropySrc = null;
   private FileInputStream fis  = null;

   // Used for MEDIUM and TEST entropy, and when the entropy file is unusable
   private SecureRandom sprng  = null;
   private boolean      file_is_valid = true;

   // Name of test entropy file included in JAR, used for the MEDIUM and
   //  TEST entropy grades.
   private static String testFile = "com/bribeno/esec/crypto/test_entropy";

   // Logger instance for this class
   private static Logger elog = EsecLogger.getLogger(EntropySource.class);

   static {
      // Fill constants and initialize variables

      // Initialize properties from resource bundle
      initProperties();

      // Set entropy grade value
      String ent_grade = dflt_entropy_grade;
      if (ent_grade.equals("highest")) {
         level = HIGHEST_ENTROPY_SRC;
      } else if (ent_grade.equals("medium")) {
         level = MEDIUM_ENTROPY_SRC;
      } else if (ent_grade.equals("test")) {
         level = TEST_ENTROPY_SRC;
      } else {
         // Higher level not specified so assume HIGH entropy
         level = HIGH_ENTROPY_SRC;
      }
   }

//-----------------------------------------------------------------------------
   // CONSTRUCTORS
   //
   // NOTE: Seeding of the pseudo-random number generator is synchronized on
   // the Class rather than on an object.

   /**
    * Default constructor. The configured defaults are used for the pool size
    * and entropy level.
    */
   public EntropySource() {

      init(poolsize_dflt, level);

   } // end of EntropySource - default constuctor

//-----------------------------------------------------------------------------

   /**
    * Creates a default entropy source object, with the only variable specified
    * the pool size. The entropy level is the configured default.
    *
    * @param     poolSize The size in bytes of the byte pool used by the
    *                entropy source.
    */
   public EntropySource(int poolSize) {

      init(poolSize, level);

   } // end of EntropySource - constructor 1

//-----------------------------------------------------------------------------

   /**
    * Creates an entropy source object, with the pool size and entropy level specified
    * in arguments. The entropy source is based on the value of the entropyGrade
    * argument.
    *
    * @param     poolSize The size in bytes of the byte pool used by the
    *                entropy source.
    *
    * @param     entropyGrade The entropy level of the source, one of HIGHEST_ENTROPY_SRC,
    *            HIGH_ENTROPY_SRC, MEDIUM_ENTROPY_SRC or TEST_ENTROPY_SRC.
    */
   public EntropySource(int poolSize, int entropyGrade) {

      init(poolSize, entropyGrade);

   } // end of EntropySource - constructor 2

//-----------------------------------------------------------------------------
   /**
    * Returns an array of bytes from the entropy source with the number
    * equal to the pool size specified at object instantiation.
    *
    * @return    The requested bytes from the entropy source
    */
   public byte [] getBytes()
   throws RuntimeException {

      return getBytes(randBuffer.length);

   } // end of getBytes 1

//-----------------------------------------------------------------------------
   /**
    * Returns an array of random bytes from the entropy source
    * @param     count The count of bytes to return, less than or equal
    *               to the pool size.
    * @return    The requested bytes from the entropy source
    * @throws    RuntimeException When the number of bytes requested
    *               is larger than the pool size specified at instantiation.
    */
   public byte [] getBytes(int count)
   throws RuntimeException {

      if (count > randBuffer.length) {
         throw(new RuntimeException(
            "Cannot request a number of bytes larger than the pool size " +
            "set at time of instantiation. Pool size is " +
            randBuffer.length + " bytes, requested " +
            "number of bytes is " + count + "."));
      }

      byte [] buf = new byte[ count ];

      if (file_is_valid) {

         // MEDIUM and TEST use the seeded secureRandom instance; the other
         //  grades read from the file.
         try {

            if (entropyGrade == MEDIUM_ENTROPY_SRC ||
                entropyGrade == TEST_ENTROPY_SRC) {
               // Use secureRandom instance instead of file
               try {
                  sprng.nextBytes(buf);
               }
               catch (Exception e) {
                  throw(new RuntimeException(
                     "Caught Exception reading test entropy file; error: " +
                     e.toString()));
               }
            } else { // Read real file

               // The stream is closed after every read; open it again
               if (fis == null) {
                  fis = new FileInputStream(randFile);
                  entropySrc = new DataInputStream(fis);
               }

               // Read bytes into buffer
               entropySrc.readFully(buf);

            } // created with HIGH or HIGHEST entropy

         } // try get entropy

         catch(EOFException e)
         {
            String file_name = null;
            if (randFile != null) {
               file_name = randFile.getAbsolutePath();
            } else {
               file_name = "test entropy file";
            }

            throw(new RuntimeException("Caught EOFException reading " +
                                       file_name + "; error: " +
                                       e.toString()));
         } // end catch(EOFException)

         catch(IOException e)
         {
            throw(new RuntimeException("Caught IOException reading bytes. " +
                  e.toString()));
         }

         finally
         {
            // Close stream/file if still open. CLOSING AFTER EVERY READ
            // (Note, entropyGrade value can't change); the next read reopens it
            if (fis!=null) {
               try {
                  fis.close();
                  fis = null;
               }
               catch(IOException e)
               {
                  throw(new RuntimeException("Caught IOException closing "
                        + "FileInputStream: " + e.toString()));
               }
            }
         } // finally

      } else { // File not found



         // Seed the pseudo-random byte generator
         try {

            //  Seed if necessary
            if (sprng==null) {
               synchronized(EntropySource.class) {
                  byte [] seed = getPseudoSeed();
                  sprng = SecureRandom.getInstance("SHA1PRNG");
                  sprng.setSeed(seed);
               } // synch on class
            } // seed random

         } catch (Exception f) {
            elog.error("SecureRandom error, msg: " + f.toString());
            throw(new RuntimeException("Caught Exception using "
               + "SecureRandom, msg: " + f.toString()));
         } // Seed PRNG


         sprng.nextBytes(buf);

      } // file not found

      // Return a copy of the buffer
      byte [] sbuf = new byte[ buf.length ];

      // Copy buffer
      System.arraycopy(buf, 0, sbuf, 0, sbuf.length);

      return sbuf;

   } // end of getBytes

//-----------------------------------------------------------------------------
   /**
    * Inits an entropy source object, gets the "source" of the entropy.
    *
    * @param     poolSize The size in bytes of the byte pool used by the
    *                entropy source.
    * @param     level     The entropy source level: one of <i>HIGHEST_ENTROPY_SRC</i>,
    *            <i>HIGH_ENTROPY_SRC</i>, <i>MEDIUM_ENTROPY_SRC</i> or
    *            <i>TEST_ENTROPY_SRC</i>.
    */
   private void init(int poolSize, int level) {

      InputStream inStream = null;

   switch (level) {

      case HIGHEST_ENTROPY_SRC:
         randFile = new File( "/dev/random" );
         elog.debug("Using HIGHEST entropy source.");
         break;

      case MEDIUM_ENTROPY_SRC:
         inStream = getClass().getClassLoader().getResourceAsStream( testFile );
         elog.debug("Using MEDIUM entropy source.");
         break;

      case TEST_ENTROPY_SRC:
         inStream = getClass().getClassLoader().getResourceAsStream( testFile );
         elog.debug("Using TEST entropy source.");
         break;

      case HIGH_ENTROPY_SRC:
         randFile = new File( "/dev/urandom" );
         elog.debug("Using HIGH entropy source.");
         break;

      default:
         throw(new RuntimeException("Programmer error: Invalid entropy "
            + "grade specified: " + level));

   } // end switch
   entropyGrade = level;

   if (inStream == null) {

      // Handle a file-based entropy source
      boolean file_error = false;

      // Try to create the file object based on the randFile global
      try {

         if (randFile.exists() && randFile.canRead())
         {
            if (fis == null)
            {
               fis = new FileInputStream(randFile);
               entropySrc = new DataInputStream(fis);
            }

         } else {
            file_error = true;
         }
      } catch (FileNotFoundException e) {
         file_error = true;
      }

      if (file_error) {

         String filename = randFile.getName();

         // Set warning message if not Windows OS
         if (System.getProperty( "os.name" ).toLowerCase().indexOf("windows")
              == (-1)) {
            elog.warn("File " + filename + " not found or not readable. "
               + "Using alternative method to gather entropy.");
         }

         // Seed PRNG later in read method
         file_is_valid = false;

      }

   } else { // Handle MEDIUM or TEST entropy source. Seed the PRNG now

      byte [] seed_buf = null;
      seed_buf = new byte[ poolSize ];  // poolSize must be > 0

      try {

         // Get pseudorandom seed for medium entropy source
         if (entropyGrade == MEDIUM_ENTROPY_SRC) {

            seed_buf = getPseudoSeed();

         } else {

            // Create input stream based on TEST entropy source
            entropySrc = new DataInputStream( inStream );

            // Read file, ensure all bytes are read
            entropySrc.readFully(seed_buf);

         }

         // TEST or MEDIUM entropy source; seed PRNG
         if (sprng==null) {
            synchronized(EntropySource.class) {
               sprng = SecureRandom.getInstance("SHA1PRNG");

               sprng.setSeed(seed_buf);
            } // synch on class
         } // seed random

      } // read and seed

      catch(Exception e) {
         if (entropyGrade == TEST_ENTROPY_SRC) {
            elog.error("Problem with ESEC jar: the test entropy file is " +
               "missing, msg: " + e.toString());
         } else {
            elog.error("Problem seeding PRNG for MEDIUM entropy", e);
         }

         throw(new RuntimeException("Caught Exception while seeding "
               + "pseudo-random number generator for entropy grade "
               + entropyGrade + ". msg: " + e.toString()));

      }

      finally {
         ////////////////////////////////////////////////////////
         // Close after read bytes
         ////////////////////////////////////////////////////////
         try {
            elog.debug("Close inStream.");
            inStream.close();
         }
         catch(IOException e) {
            throw(new RuntimeException("Caught IOException while closing " +
                                       "inStream: " + e.toString()));
         }

      } // finally read test file
   } // end if HIGH, HIGHEST, TEST or MEDIUM

   // Initialize our buffer
   randBuffer = new byte[ poolSize ]; // poolSize must be > 0

   } // end of init

//-----------------------------------------------------------------------------
   /**
    * Generates a pseudo random seed from a message digest of system values.
    *
    * @return    The digest bytes to be used as a seed
    */
   private byte [] getPseudoSeed() {
      MessageDigest digestInstance = null;
      byte [] digest = null;

      // Obtain the message digest instance
      try {
         digestInstance = MessageDigest.getInstance(dflt_md_alg);

      } catch (NoSuchAlgorithmException e) {
         throw(new RuntimeException("Algorithm " + dflt_md_alg
            + " does not exist. " + e.toString()));

      }

      // Clear message digestInstance before use
      digestInstance.reset();


      ///////////////////////////////////////
      // 1 - The current time in milliseconds
      digestInstance.update(ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array());


      /////////////////////////////////////////
      // 2,3 - The name and value of every java
      //       property.
      Properties props = System.getProperties();

      Enumeration e = props.propertyNames();

      while (e.hasMoreElements()) {

         String key = (String)e.nextElement();
         try {

            byte [] byte_key = key.getBytes("UTF8");
            digestInstance.update(byte_key);

            byte_key = props.getProperty(key).getBytes("UTF8");
            digestInstance.update(byte_key);
         }
         catch(Exception f) {
            digestInstance.update((byte)(f.hashCode()));
         }
      }

      /////////////////////////////////////////
      // 4 - Hash of the local machine/network
      try {

         byte [] lh = InetAddress.getLocalHost().toString().getBytes("UTF8");
         digestInstance.update(lh);

      } catch (Exception f) {

         digestInstance.update((byte)(f.hashCode()));
      }

      /////////////////////////////////////////
      // 5- Names of the files in the user's
      //    temporary directory
      try {

         File tmp_file = new File(props.getProperty("java.io.tmpdir"));
         String [] file_names = tmp_file.list();

         for (int i=0; i < file_names.length; i++)
         {
            digestInstance.update(file_names[i].getBytes("UTF8"));
         }

      } catch (Exception f) {

         digestInstance.update((byte)(f.hashCode()));
      }

      /////////////////////////////////////////
      // 6,7 - Amounts of total and free memory
      Runtime rt = Runtime.getRuntime();
      digestInstance.update(ByteBuffer.allocate(8).putLong(rt.totalMemory()).array());
      digestInstance.update(ByteBuffer.allocate(8).putLong(rt.freeMemory()).array());

      // Generate digest
      digest = digestInstance.digest();

      return (digest);


   } // end of getPseudoSeed

//-----------------------------------------------------------------------------
   /**
    * Initializes the message digest algorithm, the entropy pool size and the
    * entropy grade from the ESEC configuration. An empty pool size uses
    * DFLT_POOL.
    *
    * @throws    ExceptionInInitializerError When a property is missing.
    */
   private static void initProperties() throws ExceptionInInitializerError
   {
     try {

        // Initialize message digest from properties file
        dflt_md_alg   = EsecConfig.getString("esec.MD.algorithm");

        // Retrieve entropy pool size
        dflt_poolSize = EsecConfig.getString("esec.entropy.poolsize");

        if (!"".equals(dflt_poolSize.trim())) {
           poolsize_dflt = (new Integer( dflt_poolSize )).intValue();
        } else {
           poolsize_dflt = DFLT_POOL;
        }

        // Retrieve entropy grade
        dflt_entropy_grade  = EsecConfig.getString("esec.entropy.grade");

      } catch (MissingResourceException e) {
         StringBuffer msg = new StringBuffer("Error initializing ");
         msg.append("properties. Check configuration file for the ");
         msg.append("properties 'esec.MD.algorithm' or");
         msg.append("'esec.entropy.grade'. Caught ");

         throw(new ExceptionInInitializerError(msg.toString() +
                         e.getClass().getName() + "; error was: " +
                         e.getMessage()));
      }
   } // end of initProperties()

} // end of public class EntropySource

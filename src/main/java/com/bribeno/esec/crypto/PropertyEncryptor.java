package com.bribeno.esec.crypto;

import com.bribeno.esec.crypto.pvt.EsecLogger;
import com.bribeno.esec.exception.BasicRuntimeException;
import com.bribeno.esec.pvt.EsecVersion;
import com.bribeno.esec.util.DataValidationException;
import com.bribeno.esec.util.GenericDataValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;

/**
 * Encrypts property values in a property (config) file, and reads property
 * files containing encrypted values.
 *
 * <p>
 * An encrypted value is stored as the marker "{v", the ESEC version, the marker
 * ":base64_encoded_value}" and the encrypted text. getProperty() returns the
 * stored text after the marker; getSensitiveProperty() returns the decrypted value.
 *
 * <p>
 * PropertyEncryptor takes as input a property (config) file and one of
 * 
 * <ul>
 * <li> --listnames to list property names in the file
 * <li> --sensitive to encrypt values of property names that have the suffix '.sensitive' and 
 * <li> --propnames to generate encrypted property values for the indicated property names.
 * </ul>
 * 
 * <p>
 * CALLING FORMAT, one of the following, depending on your choice
 * 
 * <ul>
 * <li> PropertyEncryptor <config file name> --listnames [does not expand property values]
 * <li> PropertyEncryptor <config file name> (same as --sensitive)
 * <li> PropertyEncryptor <config file name> --sensitive
 * <li> PropertyEncryptor <config file name> --propnames <list of property names>
 * </ul>
 * 
 * <p>
 * Except with --listnames, the whole file is written to stdout, with the
 * selected property values encrypted.
 */
public class PropertyEncryptor
{
   private static char [] delim = null;

   // For REQUIRED propNames in a --propname run; tracks how user's argument is
   // handled ("not" | "found").  The [0] index corresponds to the
   // user's requested NAMES of properties to encrypt.  The [1] index tracks
   // whether an argument was satisfied.
   private static String [][] propNames = null;


   // When true, just do encryptions for propNames in file marked as sensitive properties
   private static boolean doSensitive = false;
   // When true, just do encryptions for propNames ARGUMENTS listed on command line
   private static boolean doPropNames = false;
   // When true, list property names in config file
   private static boolean doList = false;

   // Filename or abs. path of properties file passed on command line
   private static String fileName = "";

   // Property file to be read
   private static File userFile = null;

   // Program messages
   private static final String MSG1  = "Property file not found: ";
   private static final String MSG2  = "Property file not readable: ";
   private static final String USAGE = ("PropertyEncryptor <config file name> "
      + "[{--listnames | --sensitive | --propnames <prop name> ...}]");

   // Markers of an encrypted property value
   private static final String ENC_TAG1 = "{v";
   private static final String ENC_TAG2 = ":base64_encoded_value}";
   private static final String ENC_TAG3 = "    (has encrypted property)";

   // Printable ASCII characters allowed in file and property names
   private final static String legalChars = "[\\x20\\x21\\x23-\\x26\\x28-\\x3B\\x3D\\x3F-\\x7A\\x7C\\x7E]{1,}";

   // Logger instance for this class
   private static Logger elog = EsecLogger.getLogger(PropertyEncryptor.class);

   private LinkedHashMap<String,String> cfgMap = null;


   /** Command line entry point */
   public static void main(String[] args) {

      // Check passed arguments
      check_args(args);

      // Echo passed file name if debugging
      if (elog.isDebugEnabled()) {
         elog.debug("Reading file: " + fileName);
      }

      // Read config file into Hashmap
      LinkedHashMap<String,String> order = readFile(userFile);

      // Encrypt requested values from hashmap
      LinkedHashMap<String,String> cfgMap = manageMap(order);

      // Write the properties to stdout
      // (not when only listing property names)
      if (!doList) {
         writeFile(cfgMap);
   }

   } // end (args), static context main

   public PropertyEncryptor(String fileName) {

      // Get (abs. path) property file handle; stop the world or report now
      try {
         userFile = new File(fileName);
         if (!userFile.exists()) {
            System.err.println(MSG1 + userFile.getPath());
            System.exit(1);
         }

         if (!userFile.canRead()) {
            System.err.println(MSG2 + userFile.getPath());
            System.exit(1);
         }

      } catch (Exception f) {
         throw(new MissingResourceException( f.getMessage(), PropertyEncryptor.fileName, ""));
      }

      cfgMap = readFile(userFile);
   }

   /**
    * Gets the value stored in the specified property
    * @param current_key The name of the property
    * @return String containing value of property <i>current_key</i>. Returns
    *         <i>null</i> if the property is not found. Wraps getProperty( current_key, null).
    */
   public String getProperty(String current_key) {

      return getProperty(current_key, null);

   } // end of getProperty

   //-----------------------------------------------------------------------------
   /**
    * Gets a property of a given name.
    * @param current_key The name of the property. Returns <i>dfltVal</i> if
    *             the property is not found.
    * @param dfltVal The value to return if the property does not exist.
    * @return A String containing the value of the property <i>current_key</i>.
    */
   public String getProperty(String current_key, String dfltVal) {

      if (elog.isDebugEnabled()) {
         elog.debug("getProperty, looking for key: " + current_key);
      }

      String current_value = getProp(current_key, false);

      if (current_value == null) {
         current_value = dfltVal;
      }

      return current_value;

   } // end getProperty, non-sensitive properties

   //-----------------------------------------------------------------------------
   /**
    * Returns the value of the sensitive property with the name 'name'.
    * @param name The name of the property to be returned.
    * @return The value of the given sensitive property. Returns <i>null</i>
    *         if the property does not exist.
    */
   public String getSensitiveProperty(String name) {

      return getSensitiveProperty(name, null);

   } // end of getSensitiveProperty

   //-----------------------------------------------------------------------------
   /**
    * Returns the value of the sensitive property with the name 'current_key'.
    * @param current_key The name of the property to be returned. Returns
    *             <i>dfltVal</i> if the property does not exist.
    * @param dfltVal The value to return if the property does not exist.
    * @return The value of the given sensitive property.
    */
   public String getSensitiveProperty(String current_key, String dfltVal) {

      if (elog.isDebugEnabled()) {
         elog.debug("Looking for key: " + current_key);
      }

      String current_value = getProp(current_key, true);

      if (current_value == null) {
         current_value = dfltVal;
      }

      return current_value;

   } // end getSensitiveProperty, sensitive propertie(s)

//-----------------------------------------------------------------------------
   private static void check_args(String [] args) {

      // Usage
      if (args.length==0) {
         usage();
         System.exit(2);
      }

      // Extract name of config file to be READ
      fileName = args[0];

      // Check file name for validity, then get (abs. path) property file
      // handle; stop the world or report now
      try {
         doValidate(fileName);

         userFile = new File(fileName);
         if (!userFile.exists()) {
            throw new RuntimeException( MSG1 + fileName);
         }

         if (!userFile.canRead()) {
            throw new RuntimeException( MSG2 + fileName);
         }
      } catch( DataValidationException e) {
         elog.error("Validation failure on passed file name: " + fileName);
         throw new RuntimeException("Validation failure on file name : " + fileName);

      } catch (Exception f) {
         throw(new MissingResourceException( f.getMessage(), fileName, ""));
      }

      int listArgs = args.length;

      // The second argument selects the option; without one, --sensitive is the default
      if ((listArgs == 2)) {
         if (!args[1].equals("--sensitive")) {
            if (!args[1].equals("--propnames")) {
               if (!args[1].equals("--listnames")) {
                  usage();
               } else {
                  doList = true;
               }
            } else {
               usage();   // --propnames needs at least one name
            }
         } else if (args[1].equals("--sensitive")) {
            doSensitive = true;
         }
      } else if (listArgs >= 3) {
         if (!args[1].equals("--propnames")) {
            usage();
         } else {
            doPropNames = true;

            // Load array of property names to be encrypted
            int size = args.length - 2;
            propNames = new String [size][2];

            for (int i=0; i < size ; i++) {

               String prop = args[ (i+2) ];

               // Validate the args before storing them
               try {

                  doValidate(prop);

               } catch( DataValidationException e) {

                  elog.error("Validation failure on passed property "
                     + " name: " + prop);
                  throw(new RuntimeException("Validation failure on passed "
                     + "property name: " + prop));

               } // end catch()

               propNames[i][0] = prop;
            }
         } // end ELSE
      } else {
         doSensitive = true;  // use default
      }

   } // end check_args

//-----------------------------------------------------------------------------

   /**
    * The <i>usage()</i> method prints usage instructions to <i>stdout</i>
    * and exits.
    */
   private static void usage() {

      System.out.println("Usage:");
      System.out.println(USAGE);

      System.exit(4);

   } // end of usage()

//-----------------------------------------------------------------------------
   /**
    * Validates a file name or a property name passed on the command line.
    */
   private static void doValidate(String name)
   throws DataValidationException {

      GenericDataValidator av = new GenericDataValidator( legalChars);

      av.validate(name);

      return;

   } // end of doValidate()

//-----------------------------------------------------------------------------
   /**
    * Read name-value pairs into an ordered name-->value map.
    */
   private static LinkedHashMap<String,String> readFile(File uFile)
   throws BasicRuntimeException {

      int lineNumber = 0;
      BufferedReader bufReader = null;
      FileReader fRead = null;
      String line = null;
      String key = "";
      String value = "";

      // note: can't use a sorted map; the order and the comment lines of the
      // user's config file must be preserved
      LinkedHashMap<String,String> propMap = new LinkedHashMap<String,String>();

      try {

         int comment = 0;
         int typeChar = 0;
         int delimIndex = 0;
         delim = new char[ getFileLength(uFile) ];

         fRead = new FileReader( uFile);
         bufReader = new BufferedReader( fRead);

         while ((line = bufReader.readLine()) != null) {
            
            if ((line.length() <= 1) || (!Character.isLetterOrDigit(line.charAt(0)))) {
               // Blank, comment and other non-property lines are kept under a
               //  generated "*n*" key so they are written back unchanged
               Integer sKey = new Integer(comment++);

               propMap.put("*" + sKey.toString() + "*", line);

            } else {             // If not null or a comment, store keypair

               // Step counter for error reporting
               lineNumber++;

               // Pick out the record's delimiter; will allow spaces in the name
               delimIndex =  getDelimIndex(line);

               lineNumber++;

               // Did we find any delimiter in the line??
               if (delimIndex != (-1) ) {

                  // Get key & value; if white space between split byte lop it off
                  key   = line.substring(0,delimIndex).trim();
                  value = line.substring(delimIndex + 1).trim() ;

                  // Remember the delimiter char for writing the line back; a
                  //  repeated key keeps its first place, and so its first delimiter
                  if (!propMap.containsKey(key)) {
                     delim[ typeChar++ ] = line.charAt(delimIndex);
                  }

                  lineNumber++;

                  propMap.put(key, value);
               }
            }
         }
      } catch(Exception e) {
         elog.error("Caught exception (step=" + lineNumber + "): "
                    + e.getMessage());
         throw(new BasicRuntimeException(e.toString()));
      } finally {

         // Close reader(s)
         if (bufReader!=null) {
            try {
               bufReader.close();
            }
            catch (IOException e) {} // ignore it
         }
         if (fRead!=null) {
            try {
               fRead.close();
            }
            catch (IOException e) {} // ignore it
         }
      } // end finally
      return propMap;

   } // end readFile

// ----------------------------------------------------------------------------

   /** Stores encrypted String property values into a map.
    * @param propMap  Map of the lines read from the config file
    */
   private static LinkedHashMap<String,String> manageMap(LinkedHashMap<String,String> propMap)
   throws BasicRuntimeException {

      String currKey;
      String currVal;
      String version = EsecVersion.getVersion();

      try {
         // Loop through config file
         for (Map.Entry pair : propMap.entrySet()) {

            currKey = (String)pair.getKey();
            currVal = (String)pair.getValue();

            CryptoUtil fc = new CryptoUtil();

            // Check for <X>.sensitive property name here
            if (doSensitive) {
               // ONLY DO REAL PROPERTIES
               if (!currKey.startsWith("*") && currKey.toLowerCase().endsWith(".sensitive")) {
                  if (!currVal.contains(ENC_TAG2)) {
                     String cryptLine = fc.encryptChars( currVal.toCharArray(), buildKey() );
                     propMap.put( currKey, ENC_TAG1 + version + ENC_TAG2 + cryptLine );
                     if (elog.isDebugEnabled()) {
                        elog.debug("Encrypted property for key: " + currKey);
                     }
                  } else {
                     System.err.println("WARNING: Property for " + currKey
                                        + " is already encrypted.");
                  }
               }
            } else if (!doPropNames) {
               if (doList) {
                  if (currKey.startsWith("*")) {
                     System.out.println(currVal);
                  } else {
                     if (currVal.contains(ENC_TAG2)) {
                        System.out.println(currKey + ENC_TAG3);
                     } else {
                        System.out.println(currKey);
                     }
                  }
               } else {
                  usage();
                  System.exit(5);
               }

            } else { // Encrypt arg properties

               // Check current property name vs. args
               boolean check = false;

               if (currKey.startsWith("*")) {
                  check = false; // skip blanks and comments
               } else {
                  for (int j=0; j < propNames.length ; j++) {
                     // If indexed name matches current one, do next step
                     if (currKey.equals( propNames[j][0] )) {

                        // If there are multiple occurrences...
                        if (propNames[j][1]!=null) {
                           if (propNames[j][1].equals("not")) {
                              propNames[j][1] = "found";
                              check = true;
                           }
                        } else {
                           propNames[j][1] = "found";
                           check = true;
                        }
                     } else {
                        if (propNames[j][1]==null) {
                           propNames[j][1] = "not";
                        }
                     }
                  } // end FOR
               } // end ELSE

               if (check) {  // Only encrypt command line args; do NOT double-encrypt!!!
                  if (!currVal.contains(ENC_TAG2)) {
                     String cryptLine = fc.encryptChars( currVal.toCharArray(), buildKey() );
                     propMap.put(currKey, ENC_TAG1 + version + ENC_TAG2 + cryptLine);
                     if (elog.isDebugEnabled()) {
                        elog.debug("Encrypted value for property name: " + currKey);
                     }
                  } else {
                     System.err.println("WARNING: Property for " + currKey
                                        + " is already encrypted.");
                  }
               }
            } 
         } // end for pairs

         // Inform user of missing args
         if (doPropNames) {

            for (int k=0; k < propNames.length; k++) {
               if (!"found".equals(propNames[k][1])) {
                  System.err.println("WARNING: The passed property name \""
                        + propNames[k][0] + "\" " + "does "
                        + "not exist in this property file.");
               }
            }
         }

         return propMap;

      } catch(Exception e) {
         elog.error("Caught exception: " + e.getMessage());
         throw(new BasicRuntimeException(e.toString()));
      }

   } // end manageMap

   // ----------------------------------------------------------------------------

   /** Writes the keypairs and the other lines of the config file to stdout.
    * @param props  Map of keypairs read in from config file
    */
   private static void writeFile(LinkedHashMap<String,String> props) {

      int line = 0;

      for (String key : props.keySet()) {

         key = key.trim();
         String value = props.get(key);
         value = value.trim();

         if (key.startsWith("*")) {
            System.out.println(value);
         } else {
            System.out.println(key + delim[line] + value);
            line++;
         }
      }
   }
   //-----------------------------------------------------------------------------
   // Helper methods
   //-----------------------------------------------------------------------------

   private String getProp(String current_key, boolean sensitive)
   throws BasicRuntimeException {

      String currKey = "";
      String currVal = "";
      Iterator it  = null;
      Map.Entry pairs = null; // key->value pair
      String encChars = null;   // holds encrypted chars as a string
      String result = null;  // property to return to user
      CryptoUtil fc = new CryptoUtil();
      byte [] buildKey = buildKey();

      try {
         it = cfgMap.entrySet().iterator();
         while (it.hasNext() ) {
            pairs = (Map.Entry)it.next();
            currKey = (String)pairs.getKey();
            currVal = (String)pairs.getValue();

            if (currKey.equals( current_key ) ) {

               // Extract encrypted property from value string
               if (currVal.contains(ENC_TAG2)) {

                  encChars = currVal.substring(((currVal.indexOf('}',0) + 1)), currVal.length());

                  if (sensitive) {
                     result = fc.decryptString(encChars, buildKey);
                  } else {
                     result = encChars;
                  }

               } else { // No encryption marker
                  result = currVal;
               }

               break;
            }
         }

      } catch(Exception e) {
         elog.error("Caught exception: " + e.getMessage());
         throw(new BasicRuntimeException(e.toString()));
      }

      return result;
   } // end getProp

   /** Builds the encryption key from two program messages. */
   private static byte [] buildKey() {

      byte [] builtbuf = new byte[16];  // 16 bytes = 128 bits

      String vStr = (MSG1.substring(1,17));
      String useStr = (USAGE.substring(2,18));


      // Take one step and do an exclusive OR on each char in two strings

      for (int i=0; i < 16; i++) {
         builtbuf[i] = (byte) (vStr.charAt(i) ^ useStr.charAt(i));
      }

      return builtbuf;

   } // end buildKey

   // ----------------------------------------------------------------------------
   // Detect the delimiter used to separate name/value pairs; can be any of '=', ':' ' '

   private static int getDelimIndex( String lineRead) {

      int delimIndex = 0;

      // Prefer '=' when it is not right of the encryption marker
      delimIndex = lineRead.indexOf('=');
      if (delimIndex != (-1)) {
         if (lineRead.contains(ENC_TAG2)) {
            if (delimIndex > lineRead.indexOf( ENC_TAG2 )) {
               delimIndex = (-1);
            }
         }
      }
      // Otherwise use ':' when it is not the start of the encryption marker
      if (delimIndex == (-1)) {
         delimIndex = lineRead.indexOf(':');
         if (delimIndex != (-1)) {
            if (lineRead.contains(ENC_TAG2)) {
               if (delimIndex == lineRead.indexOf( ENC_TAG2 )) {
                  delimIndex = (-1);
               }
            }
         }
      }

      // Otherwise use ' '
      if (delimIndex == (-1)) {
         delimIndex = lineRead.indexOf(' ');
         if (delimIndex == (-1)) {
            System.err.println("ERROR: Unknown delimiter between the "
               + "property name and property value. Delimiters supported "
               + "are '=', ':' and ' ' (space).");

         } // end IF

      } // end IF
      return delimIndex;

   } // end getDelimIndex

  // ----------------------------------------------------------------------------
  /** Returns number of rows/lines rather than content length of file */
  private static int getFileLength(File inFile) {

    int lineCount = 0;

    BufferedReader reader = null;
    FileReader fReader = null;
    String line = null;

    try {
      // 1. read the file line by line
      fReader = new FileReader( inFile );
      reader = new BufferedReader( fReader );

      while ((line = reader.readLine()) != null) {
        lineCount++;
      }
    }
    catch (Exception e) {
        throw( new RuntimeException("Could not read input file: "
                   + e.toString()));
    }
    finally {
      // Close reader(s)
      if (reader!=null) {
        try {
          reader.close();
        }
        catch (IOException e) {
          System.out.println("Caught IOException: " + e.toString());
        }
      }
      if (fReader!=null) {
        try {
          fReader.close();
        }
        catch (IOException e) {
          System.out.println("Caught IOException: " + e.toString());
        }
      }

    } // end finally

    return lineCount;

  } // end getFileLength

} // end class

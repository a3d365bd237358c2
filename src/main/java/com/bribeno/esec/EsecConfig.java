package com.bribeno.esec;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Configuration file support for ESEC. 
 *
 */
public class EsecConfig {
	public final static transient String RCS_ID = "$Id: EsecConfig.java,v 1.2 2013/09/04 17:03:43 jdoe Exp $";
    private final static long serialVersionUID = 20051031;
    
    private static final String defaultCfgName = "com.bribeno.esec.defaults";
    private static final String esecCfgName = "esec.cfg";
    
    private static PropertyResourceBundle defCfg = null;
    protected static PropertyResourceBundle userCfg = null;

    static {
    	// Load the defaults
    	defCfg = (PropertyResourceBundle)ResourceBundle.getBundle(defaultCfgName);
    	// Now try to load the user's config
    	String fileName = System.getProperty(esecCfgName);
    	// An unset or empty esec.cfg property means there is no user file, and the defaults then
    	// also serve as the user config.
    	if (fileName != null && !fileName.equals("")) {
    		FileInputStream fis = null;
    		try {
    			fis = new FileInputStream(fileName);
    			userCfg = new PropertyResourceBundle(fis);
    		} 
    		catch (IOException ioe) {
    			// This is thrown from the static initializer, so a missing or unreadable user file
    			// stops the class from initializing at all.
    			throw new MissingResourceException(ioe.getMessage(),fileName,"");
    		}
    		finally {
    			if (fis != null) {
    				try {
    					// The bundle has already read the whole stream, so a failed close loses
    					// nothing.
    					fis.close();
    				}
    				catch (IOException ioe) {
    					// nothing to do...
    				}
    			}
    		}
    	}
    	else {
    		// no user config, so default to the main one...
    		userCfg = defCfg;
    	}
    }
    
    /**
     * Returns an enumeration of all of the keys...
     * @return the keys, or null if no defaults are loaded
     */
    public static Enumeration<String> getKeys() {
        Enumeration<String> rc = null;
        if (defCfg != null) {
            final Enumeration userCfgKeys = userCfg.getKeys();
        	final Enumeration defCfgKeys = defCfg.getKeys();
            // User keys come first, then the default keys the user file lacks, so each key appears
            // once. temp holds the next key to return and is null once both are used up.
            rc = new Enumeration<String>() {
                String temp = null;
                { nextElement(); } // fill temp with the first key before any call
                
                public boolean hasMoreElements() {
                    // temp is only null once the keys are used up; this call then leaves it null.
                    if (temp == null) {
                        nextElement();
                    }
                    return (temp != null);
                }
                
                public String nextElement() {
                    String rc = temp;
                    if (userCfgKeys.hasMoreElements()) {
                        temp = (String)userCfgKeys.nextElement();
                    } 
                    else {
                        temp = null;
                    }
                    
                    // When the user config is the defaults bundle itself, every default key is
                    // skipped here.
                    while (temp == null && defCfgKeys.hasMoreElements()) {
                        temp = (String)defCfgKeys.nextElement();
                        try {
                            userCfg.getString(temp);
                            temp = null; // user does have a value for this key
                        }
                        catch (MissingResourceException ignore) {
                            // This is OK. User doesn't have the key, use the default
                        }
                    }
                    return rc;                    
                }
            };        	
        }
        return rc;
    }
    
    /**
     * Returns the value of the specified key. If no value is set for this key
     * in the ESEC configuration file, a default value is returned. If no value
     * is found for the key, an exception is thrown.
     * @param key The key 
     * @return The value for the key
     * @throws MissingResourceException If key is not found
     */
    public static String getString(String key) throws MissingResourceException {
        String rc = null;
        // First, try the user's config file
        try {
            rc = userCfg.getString(key);
        }
        catch (MissingResourceException mre) {
            // swallow this, it just means they aren't overriding a value
        }
        // This is only reached when the user file lacks the key, because a missing key throws
        // rather than returning null.
        if (rc == null) {
            // They aren't using this key, just go with the regular config file...
            rc = defCfg.getString(key); // this throws MissingResourceException if the key isn't found
        }
        return rc;
    }

    /**
     * Returns the value of the specified key. If no value is set for this key
     * in the ESEC configuration file, a default value is returned. If no value
     * is found for the key, the supplied default value is returned.
     * @param key The key 
     * @param dflt The default value to use if no value is found
     * @return The value for the key
     */
    public static String getString(String key,String dflt) {
        String rc = null;
        // First, try the user's config file
        try {
            rc = userCfg.getString(key);
        }
        catch (MissingResourceException mre) {
            // swallow this, it just means they aren't overriding a value
        }
        // dflt is used only when neither file has the key; a null dflt comes back as null.
        if (rc == null) {
            // They aren't using this key, just go with the regular config file...
            try {
                rc = defCfg.getString(key);
            }
            catch (MissingResourceException mre) {
                // Looks like there's no value at all, just go with the original.
                rc = dflt;
            }
        }
        return rc;
    }
    
    /**
     *  Prints every key and its value.
     */
    public static void main(String[] args) {
        Enumeration<String> iter = getKeys(); 
        while (iter.hasMoreElements()) {
            String key = iter.nextElement();
            // Values come from the user file where it overrides a default.
            System.out.println(key + "=" + getString(key));
        }
    }
}

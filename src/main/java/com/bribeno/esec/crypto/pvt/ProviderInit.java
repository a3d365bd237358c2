package com.bribeno.esec.crypto.pvt;

import java.security.Provider;
import java.security.Security;

import org.apache.log4j.Logger;

/**
 * ProviderInit - helper method for installing JCE providers
 * 
 * Don't allow direct instantiation
 *
 */

public class ProviderInit
{

	public static final transient String RCS_ID = 
		"$Id: ProviderInit.java,v 1.1 2013/08/30 15:04:03 devuser Exp $";

	
	private static final long serialVersionUID = 20051031L;

	private static Logger elog = EsecLogger.getLogger(com.bribeno.esec.crypto.pvt.ProviderInit.class);	
	
	private ProviderInit()
	{
	}
	

	/**
	 * addProvider -- Adds and installs a JCE provider.
	 * 
	 * Short names for common providers are supported:
	 * 	  "SunJCE", "CryptixCrypto", "Cryptix", "IAIK", "ABA", "BC" (for Bouncy Castle), or "SunJSSE"
	 * 
	 * Other providers require a fully-qualified class name.
	 * 
	 * @exception Error if loading the JCE Provider fails with an Error
	 * @return String the providerName that was loaded or null if not successful
	 */
	public static String addProvider( String name_ )
	{		
		String providerName = name_;
		Class providerClass = null;
		Provider provider = null;
		int rank = 0;

		try {

			// Fully Qualified Name supplied
			if ( providerName.indexOf('.') != -1 ) {
				providerClass = Class.forName( providerName );
				providerName = providerName.substring(providerName.lastIndexOf(".")+1,providerName.length());

			// Otherwise use what we know about the different providers
			} else if ( providerName.equalsIgnoreCase( "SunJCE" ) ) {
				providerClass = Class.forName( "com.sun.crypto.provider.SunJCE" );
			} else if ( providerName.equalsIgnoreCase( "CryptixCrypto" ) ) {
				providerClass = Class.forName( "cryptix.jce.provider.CryptixCrypto" );
			} else if ( providerName.equalsIgnoreCase( "Cryptix" ) ) {
				providerName = "CryptixCrypto";
				providerClass = Class.forName( "cryptix.jce.provider.CryptixCrypto" );
			} else if ( providerName.equalsIgnoreCase( "ABA" ) ) {
				providerClass = Class.forName( "au.net.aba.crypto.provider.ABAProvider" );
			} else if ( providerName.equalsIgnoreCase( "IAIK" ) ) {
				providerClass = Class.forName( "iaik.security.provider.IAIK" );
			} else if ( providerName.equalsIgnoreCase( "BC" ) ) {
				providerClass = Class.forName( "org.bouncycastle.jce.provider.BouncyCastleProvider" );
			} else if ( providerName.equalsIgnoreCase( "SunJSSE" ) ) {
				providerClass = Class.forName( "com.sun.net.ssl.internal.ssl.Provider" );
			} else {
				elog.warn("Short name of algorithm provider for requested crypto provider is not known." + " "
						  + "Use the fully qualified class name instead."+ " "
						  + "Supported short names are: SunJCE, CryptixCrypto, ABA, IAIK, and BC.");
				// An unknown short name returns null without trying to load a class.
				return null;
			}
			
			// Needs a public no-argument constructor. A class that is not a Provider throws
			// ClassCastException, which is not caught here.
			provider = (Provider) providerClass.newInstance();
			
			// Security.addProvider returns -1 when a provider with that name is already installed;
			// that case still counts as success.
			rank = Security.addProvider(provider);
			
			if (rank == -1) {
				elog.debug("Tried to install provider " + providerName + ", already installed.");
			} else {
				elog.info("Installed provider " + providerName + " at rank " + rank + ".");
			}

			elog.info("Successfully loaded provider "+ provider.getName());
			return providerName;
		} catch (ClassNotFoundException e) {
			String errorString = "";
			errorString = "Unable to load JCE provider: "+ e.toString()+ " , "+
				"Class cannot be found; check CLASSPATH.";
			elog.error(errorString,e);
		} catch (InstantiationException e) {
			String errorString = "";
			errorString = "Unable to load JCE provider: "+ e.toString()+ " , "+
				"Class cannot be instantiated.";
			elog.error(errorString,e);
		} catch (IllegalAccessException e) {
			String errorString = "";
			errorString = "Unable to load JCE provider: "+ e.toString()+ " , "+
				"You do not have permissions to load and set this provider.";
			elog.error(errorString,e);
		} catch (Error e) {
			String errorString = "";
			errorString = "Unable to load JCE provider" + e.toString();
			elog.fatal(errorString,e);
			throw new Error(errorString, e);
		}
		
		return null;
	}

}

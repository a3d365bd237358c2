package com.bribeno.esec.crypto.pvt;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * EsecLogger - Get a Log4J logger with the appropriate logger name hierarchy
 * 
 * EsecLogger cannot generally be used to configure log4j
 * itself, because in some cases a log4j.properties file may
 * already be loaded.  In such cases, the log4j.properties file
 * overrides any configurations you make here.
 * 
 * If the "com.bribeno.esec" logger does not exist yet,
 * EsecLogger adds a console appender with the following output pattern:
 * 
 *   %-5p %d{ISO8601} (%l) - %m%n
 *   
 *   ..for usage, see main method.
 * 
 */
public class EsecLogger
{

	public static final transient String RCS_ID = 
		"$Id: EsecLogger.java,v 1.1 2013/08/30 15:03:55 devuser Exp $";

	
	private static final long serialVersionUID = 20051031L;

	
	private EsecLogger()
	{
	}
	
	
	/**
	 * Adds a console appender to the "com.bribeno.esec" logger; classes under that package inherit it.
	 */
	private synchronized static void initialize()
	{
		// another thread may have added it since the caller's check
		if ( LogManager.exists(EsecLoggerName) != null ) {
			return;
		}

		// Format: %-5p %d{ISO8601} (%l) - %m%n
		PatternLayout layout = new PatternLayout("%-5p %d{ISO8601} (%l) - %m%n");
		
		// Add a Console Appender
		ConsoleAppender appender = new ConsoleAppender(layout);
		appender.setName(EsecAppenderName);

		Logger log = Logger.getLogger(EsecLoggerName);
		log.addAppender(appender);
	}


	public static Logger getLogger( Class<?> theClass_ )
	{
		// exists returns null until the "com.bribeno.esec" logger itself has been created. initialize
		// creates it, so the appender is added only on the first call. If a log4j configuration
		// already defines that logger, no appender is added at all.
		if ( LogManager.exists(EsecLoggerName) == null ) {
			EsecLogger.initialize();
		}

		return Logger.getLogger( theClass_ );
	}


	public static final String EsecLoggerName 	 = "com.bribeno.esec";
	public static final String EsecAppenderName  = "esec";	
	/**
	 * initialize repeats this pattern as a literal, so change both together.
	 */
	public static final String EsecPattern 	 = "%-5p %d{ISO8601} (%l) - %m%n";


	/**
	 * Test out some logging configuration stuff.
	 */
	public static void main(String[] args)
	{
		Logger logger = EsecLogger.getLogger(EsecLogger.class);
		
		for (int i=0; i<5; i++) {
			logger.error("logger test 1");
		}
		
		// The second round shows whether a loaded properties file replaces or adds to the console
		// appender.
		PropertyConfigurator.configure("sample.properties");
		logger = EsecLogger.getLogger(EsecLogger.class);
		
		for (int i=0; i<5; i++) {
			logger.error("logger test 2");
		}
	}

}

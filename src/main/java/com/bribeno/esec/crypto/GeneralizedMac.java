package com.bribeno.esec.crypto;

import com.bribeno.esec.EsecConfig;
import com.bribeno.esec.crypto.pvt.EsecLogger;
import com.bribeno.esec.crypto.pvt.ProviderInit;
import com.bribeno.esec.crypto.pvt.SecrecyUtils;
import com.bribeno.esec.crypto.pvt.XmlUtils;
import com.bribeno.esec.exception.BasicRuntimeException;
import com.bribeno.esec.exception.NoSuchKeyException;
import com.bribeno.esec.exception.XmlValidationException;
import com.bribeno.esec.pvt.EsecVersion;
import com.bribeno.esec.util.BASE64Decoder;
import com.bribeno.esec.util.BASE64Encoder;
import com.bribeno.esec.util.SerializableCloneable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * A message authentication code computed over a set of named attributes,
 * using a configurable MAC algorithm and security provider. Once the MAC has
 * been signed the object is frozen and no further attributes may be added.
 * The object can be transported either as a serialized, BASE64 encoded String
 * or as an XML String.
 * 
 */
public class GeneralizedMac implements Serializable {
	/**
	 * RCS identification string.
	 * 
	 */
	static final transient String RCS_ID = "$Id: GeneralizedMac.java,v 1.3 2015/04/02 18:29:08 jsmith Exp $";

	/**
	 * The serial version UID for this object.
	 * 
	 */
	private static final long serialVersionUID = 20051031L;

	/**
	 * The table in which the attributes of this MAC will be stored.
	 * 
	 */
	private HashMap<String, Object> attributeTable;

	/**
	 * The table in which the names of the attributes of this MAC are stored.
	 * 
	 */
	private Vector<String> attributeNames = null;

	/**
	 * The value which is a flag to indicate whether this MAC is frozen, or
	 * not. Once it is frozen attributes may no longer be added to it.
	 * 
	 */
	private boolean frozen = false;

	/**
	 * Keeps the bytes of the MAC digest for this Mac, if it is frozen.
	 * 
	 */
	private byte[] macBytes = null;

	/**
	 * The variable that holds the name of this Mac.
	 * 
	 */
	private String name = null;

	/**
	 * The variable that holds the version of this Mac. By default it is same as the ESEC version.
	 * 
	 */
	private String version = null;

	/**
	 * Which provider to use for message authentication code generation and
	 * verification.
	 * 
	 */
	private String macProvider = null;

	/**
	 * Which algorithm to use for message authentication code generation and
	 * verification.
	 * 
	 */
	private String macAlgorithm = null;

	/**
	 * The XML schema file which defines the structure and data types for this object.
	 * 
	 */
	private static final String XSD_FILE = "GeneralizedMac_v02_00.xsd";

	/**
	 * The classes a serialized GeneralizedMac may hold besides GeneralizedMac
	 * itself and SerializableCloneable attributes; createFromString reads no
	 * other class.
	 * 
	 */
	private static final List<String> SERIALIZED_TYPES = Arrays.asList(
			"java.util.HashMap", "java.util.Vector", "[Ljava.lang.Object;",
			"[B", "java.lang.Number", "java.lang.Integer", "java.lang.Float",
			"java.lang.Short", "java.lang.Long", "java.lang.Double",
			"java.lang.Byte", "java.lang.Boolean", "java.math.BigInteger",
			"java.math.BigDecimal");

	/**
	 * The Log4j object at the logger level for this class. This is used for
	 * logging in DEBUG or other enabled levels.
	 * 
	 */

	private static Logger elog = EsecLogger.getLogger(GeneralizedMac.class);

	/**
	 * The platform dependent line separator.
	 * 
	 */
	private static String NL = System.getProperty("line.separator", "\n");

	/**
	 * Object used to return a failure string via the equals() operation.
	 * 
	 */
	public String failureReason = null;

	/**
	 * The GeneralizedMac interface constructor.  Allow user to specify type of
	 * algorithm to be used (optional).
	 * 
	 * @param startAlgorithm
	 *            null or a string specifying the MAC algorithm to use, i.e,
	 *            "HmacMD5"
	 * @param startProvider
	 *            null or a string specifying the MAC provider to use, i.e.,
	 *            "SunJCE"
	 * 
	 */
	public GeneralizedMac(String startAlgorithm, String startProvider) {
		attributeTable = new HashMap<String, Object>();
		attributeNames = new Vector<String>();
		frozen = false;
		setName(getClass().getName());
		String defaultProvider = startProvider;
		if (null == startAlgorithm) {
			macAlgorithm = EsecConfig.getString("esec.mac.algorithm");
		} else {
			macAlgorithm = startAlgorithm;
		}
		if (null == defaultProvider) {
			defaultProvider = EsecConfig.getString("esec.mac.provider");
		}
		// register the provider
		String pname = ProviderInit.addProvider(defaultProvider);
		if (null != pname) {
			macProvider = pname;
		} else {
			macProvider = defaultProvider;
		}
		version = EsecVersion.getVersion();
	}

	/**
	 * The GeneralizedMac interface constructor.  Use this constructor if you
	 * want the default MAc algorithm and provider to be used.
	 * 
	 */
	public GeneralizedMac() {
		this(null, null);
	}

	/**
	 * The GeneralizedMac interface constructor. Use this constructor if you
	 * want to use a non-default algorithm with the default provider.
	 * 
	 * @param startAlgorithm
	 *            null or a string specifying the MAC algorithm to use
	 * 
	 */
	public GeneralizedMac(String startAlgorithm) {
		this(startAlgorithm, null);
	}

	/**
	 * Create a GeneralizedMac from a serialized object, encoded in a String.
	 * The String passed to this method must have been generated by a call to
	 * getSerializedEncodedString(), see the documentation there.
	 * 
	 * @param encodedString
	 * @return the deserialized GeneralizedMac
	 * @exception com.bribeno.esec.crypto.BasicEncryptionException
	 *                when the passed String is null
	 * @exception java.io.IOException
	 *                problem reading the object
	 * @exception java.lang.ClassNotFoundException
	 *                problem reading the object
	 * @see #getSerializedEncodedString
	 * @see com.bribeno.esec.util.BASE64Decoder#decodeBuffer
	 * @see #getXmlString
	 * 
	 */
	public static GeneralizedMac createFromString(String encodedString)
			throws IOException, ClassNotFoundException,
			BasicEncryptionException, StreamCorruptedException {
		GeneralizedMac retval = null;
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		String emsg;
		// Arg check first.
		if (null == encodedString) {
			elog.debug("Null input string.");
			emsg = "createFromString:  passed String is null.";
			throw new BasicEncryptionException(emsg);
		}
		// decode the passed String
		byte[] decodedBytes = null;
		decodedBytes = BASE64Decoder.decodeBuffer(encodedString);
		try {
			bais = new ByteArrayInputStream(decodedBytes);
			ois = new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					Class<?> clz = super.resolveClass(desc);
					if (!GeneralizedMac.class.isAssignableFrom(clz)
							&& !SerializableCloneable.class.isAssignableFrom(clz)
							&& !SERIALIZED_TYPES.contains(clz.getName())) {
						throw new InvalidClassException(clz.getName(),
								"not allowed in a GeneralizedMac");
					}
					return clz;
				}
			};
			// read the object
			retval = (GeneralizedMac) ois.readObject();
		} catch (ClassNotFoundException cnfe) {
			elog.debug("Class not found exception.");
			throw new ClassNotFoundException("Rethrowing exception: "
					+ cnfe.getClass().getName() + "; message: "
					+ cnfe.getMessage());
		} catch (StreamCorruptedException sce) {
			elog.debug("Stream corrupted exception.");
			throw new StreamCorruptedException("Rethrowing exception: "
					+ sce.getClass().getName() + "; message: " + sce.getMessage());
		} catch (IOException ioe) {
			elog.debug("IO exception.");
			throw new IOException("Rethrowing exception: "
					+ ioe.getClass().getName() + "; message: " + ioe.getMessage()
					+ "; an IO exception occurred.");
		} finally { // cleanup
			if (null != ois) {
				try {
					ois.close();
				} catch (IOException e) {
					elog.debug("IO exception, closing object input stream.");
				}
			}
			if (null != bais) {
				try {
					bais.close();
				} catch (IOException e) {
					elog.debug("IO exception, closing byte array input stream.");
				}
			}
		}
		// Make sure that the provider is in the VM.
		ProviderInit.addProvider(retval.getMacProvider());
		// done
		return retval;
	} // createFromString method

	/**
	 * Create a GeneralizedMac from an XML String. The String passed to this
	 * method must have been generated by a call to getXmlString(), see the
	 * documentation there. The extracted mac will be frozen.
	 * 
	 * @param xmlString
	 *            the GeneralizedMac object
	 * @param xpath
	 *            the XPath within the xmlString at which to find the
	 *            GeneralizedMAC object
	 * @return the extracted GeneralizedMac
	 * @exception com.bribeno.esec.crypto.BasicEncryptionException
	 *                when a passed String is null
	 * @exception NoSuchMethodException
	 *                when a reflection fails
	 * @exception IllegalAccessException
	 *                when a reflection fails
	 * @exception NoSuchAlgorithmException
	 *                when the GeneralizedMac does not support an algorithm
	 * @see #getSerializedEncodedString
	 * @see com.bribeno.esec.util.BASE64Decoder#decodeBuffer
	 * @see #getXmlString
	 * 
	 */
	public static GeneralizedMac createFromXmlString(String xmlString,
			String xpath) throws XmlValidationException,
			BasicEncryptionException, NoSuchMethodException,
			IllegalAccessException, NoSuchAlgorithmException,
			NotSerializableException, InvocationTargetException,
			CloneNotSupportedException {
		String emsg;
		// Arg check first.
		if (null == xmlString) {
			elog.debug("XML string is null.");
			emsg = "createFromXmlString:  passed XML String is null.";
			throw new BasicEncryptionException(emsg);
		}
		if (null == xpath) {
			elog.debug("XPATH string is null.");
			emsg = "createFromXmlString:  passed XPath String is null.";
			throw new BasicEncryptionException(emsg);
		}

		// validate/extract MAC node.
		Node macNode = null;
		macNode = XmlUtils.doXmlValidation(XmlUtils.getNodeString(xmlString,
				xpath, "GeneralizedMacInfo"), XSD_FILE, "GeneralizedMacInfo",
				GeneralizedMac.class);

		// extract the MAC
		GeneralizedMac retval = null;
		retval = doExtraction(macNode, null);

		// Make sure that the provider is in the VM.
		ProviderInit.addProvider(retval.getMacProvider());

		// Lock it
		retval.freezeMac();

		// done
		return retval;
	} // createFromXmlString method

	/**
	 * Return a String representation of this object.
	 * 
	 * @return a String representation of this object.
	 * 
	 */
	public String toString() {
		String NL = System.getProperty("line.separator", this.NL);
		StringBuffer bufsb = new StringBuffer();
		bufsb.append("\tGeneralized MAC: ");
		bufsb.append(getName()).append(NL);
		bufsb.append("\tMAC length: ").append(getMacLength()).append(NL);
		bufsb.append("\tAlgorithm: ").append(getMacAlgorithm()).append(NL);
		bufsb.append("\tProvider: ").append(getMacProvider()).append(NL);
		bufsb.append("\tState: ");
		if (isMacFrozen()) {
			bufsb.append("frozen");
		} else {
			bufsb.append("not frozen");
		}
		bufsb.append(NL);
		bufsb.append("\tAttributes: " + attributeTable.toString()).append(NL);
		if (isMacFrozen()) {
			bufsb.append("\tMessage digest (BASE64 encoded): ").append(
					BASE64Encoder.encode(getMac())).append(NL);
		}
		return bufsb.toString();
	} // toString method

	/**
	 * Assign a name to the MAC.
	 * 
	 * @param startName
	 *            the name of the MAC
	 * 
	 */
	public void setName(String startName) {
		name = startName;
	}

	/**
	 * Inform users of this object whether it has been "frozen" (whether a
	 * message digest has been created for it yet, etc).
	 * 
	 * @return true if this MAC has been "frozen," false if not.
	 * @see #signMac
	 * 
	 */
	public final boolean isMacFrozen() {
		return frozen;
	}

	/**
	 * Take note of the fact that this GeneralizedMac should now be considered "locked"
	 * and no more attributes added.  This is usually the result of setting the
	 * attributes and thus the digest for those attributes.
	 * 
	 */
	protected final void freezeMac() {
		frozen = true;
	}

	/**
	 * This method will attempt to save an attribute with the passed name in the
	 * internal hashtable. If the object is already frozen then a
	 * ReadOnlyMacException will be thrown. If the passed attrName is null, then
	 * the NullPointerException will be thrown. The Object is copied before it
	 * is installed in the attribute table. The following types are copied
	 * directly:
	 * <p>
	 * <ul>
	 * <li>java.lang.String
	 * <li>java.lang.Integer
	 * <li>java.lang.Float
	 * <li>java.lang.Short
	 * <li>java.lang.Long
	 * <li>java.lang.Double
	 * <li>java.lang.Byte
	 * <li>java.math.BigInteger
	 * <li>java.math.BigDecimal
	 * <li>java.lang.Boolean
	 * </ul>
	 * <p>
	 * Any other object must be serializable and support the cloneable
	 * interface or an exception will be thrown.
	 * 
	 * @param attrName
	 *            the name of the attribute
	 * @param attrValue
	 *            the attribute value
	 * @exception NoSuchMethodException
	 *                when the object has no public clone method
	 * @exception IllegalAccessException
	 *                attempting to read the object's clone method
	 * @exception java.io.NotSerializableException
	 *                when the object is not serializable
	 * @exception InvocationTargetException
	 *                attempting to call the object's clone method
	 * @exception CloneNotSupportedException
	 *                when the object is not cloneable
	 * @exception ReadOnlyMacException
	 *                when attempting to alter a frozen GeneralizedMac object
	 * @exception FrozenObjectAttributeException
	 *                when attempting to reset an existing attribute
	 * @exception NullPointerException
	 *                if attrName is null
	 * 
	 */
	public void setAttribute(String attrName, Object attrValue)
			throws ReadOnlyMacException, NoSuchMethodException,
			IllegalAccessException, NotSerializableException,
			InvocationTargetException, CloneNotSupportedException,
			FrozenObjectAttributeException {

		final String CLZ_METHOD_NAME = "clone";
		Method getClone = null;
		Object clonedObj = null;

		String emsg;
		// first arg check
		if (null == attrName) {
			elog.debug("attrName is null.");
			emsg = "GeneralizedMac.setAttribute():  null attribute name "
					+ "encountered";
			throw new NullPointerException(emsg);
		}

		// Second: see if MAC is read-only
		if (true == isMacFrozen()) {
			elog.debug("MAC is already frozen.");
			emsg = "Programming error: MAC " + getName()
					+ " has been 'signed' " + "and thus is read-only.";
			String emsg2 = "Programming error: attempt to change read-only object; object "
					+ "type name is '" + getClass().getName() + "', "
					+ "object name is '" + getName() + "'.";
			throw new ReadOnlyMacException(emsg, emsg2);
		}

		// Third: see if attribute has already been set.
		if (attributeTable.containsKey(attrName) == true) {
			elog.debug("Attribute already exists.");
			StringBuffer emsg2 = new StringBuffer();
			emsg2.append(getClass().getName()).append(": ");
			emsg2.append("Attribute ").append(attrName).append(
					" already set; may not be " + "reset. ");
			emsg2.append("Attempt to reset it to: ").append(String.valueOf(attrValue));
			String logemsg2 = "GeneralizedMac: " + "Attribute named '"
					+ attrName + " already set; may not be reset.";
			throw new FrozenObjectAttributeException(emsg2.toString(),
					logemsg2);
		}

		// attribute name ok. Now check the object type. Use a standard copying
		// mechanism if the object is:
		//
		// String
		// int
		// float
		// short
		// long
		// double
		// byte
		// big integer
		// big decimal
		// boolean
		//
		if (attrValue == null) {
			attributeTable.put(attrName, null);
		} else if (attrValue instanceof String) {
			String value = (String) attrValue;
			attributeTable.put(attrName, value);
		} else if ((attrValue instanceof Serializable) == true) {
			if (attrValue instanceof Integer) {
				attributeTable.put(attrName, new Integer(((Integer) attrValue)
						.intValue()));
			} else if (attrValue instanceof Float) {
				attributeTable.put(attrName, new Float(((Float) attrValue)
						.floatValue()));
			} else if (attrValue instanceof Short) {
				attributeTable.put(attrName, new Short(((Short) attrValue)
						.shortValue()));
			} else if (attrValue instanceof Long) {
				attributeTable.put(attrName, new Long(((Long) attrValue)
						.longValue()));
			} else if (attrValue instanceof Double) {
				attributeTable.put(attrName, new Double(((Double) attrValue)
						.doubleValue()));
			} else if (attrValue instanceof Byte) {
				attributeTable.put(attrName, new Byte(((Byte) attrValue)
						.byteValue()));
			} else if (attrValue instanceof BigInteger) {
				attributeTable.put(attrName, new BigInteger(attrValue
						.toString()));
			} else if (attrValue instanceof BigDecimal) {
				attributeTable.put(attrName, new BigDecimal(attrValue
						.toString()));
			} else if (attrValue instanceof Boolean) {
				attributeTable.put(attrName, attrValue);
			} else {
				// attribute other than one of the special cases noted above.
				// Use the clone() method if it supports that- otherwise throw
				// an exception.
				if ((attrValue instanceof Cloneable) == true) {
					try {
						getClone = attrValue.getClass().getMethod(
								CLZ_METHOD_NAME, null);
						clonedObj = getClone.invoke(attrValue, null);
						attributeTable.put(attrName, clonedObj);
					} catch (NoSuchMethodException nsme) {
						elog.debug("No such method exception.");
						throw new NoSuchMethodException(
								"Rethrowing exception: "
										+ nsme.getClass().getName()
										+ "; message: " + nsme.getMessage()
										+ "; .");
					} catch (IllegalAccessException iae) {
						elog.debug("Illegal access exception.");
						throw new IllegalAccessException(
								"Rethrowing exception: "
										+ iae.getClass().getName()
										+ "; message: " + iae.getMessage()
										+ "; an IO exception occurred.");
					} catch (InvocationTargetException ite) {
						elog.debug("Invocation target exception.");
						throw new InvocationTargetException(ite,
								"Rethrowing exception: "
										+ ite.getClass().getName()
										+ "; message: " + ite.getMessage()
										+ "; an IO exception occurred.");
					}
				} else { // not cloneable
					elog.debug("Clone not supported.");
					throw new CloneNotSupportedException(attrValue.getClass()
							.getName());
				}
			}
		} else { // not serializable
			elog.debug("Object is not serializable.");
			throw new NotSerializableException(attrValue.getClass().getName());
		}
		attributeNames.addElement(attrName);
	}

	/**
	 * Get the name of the MAC. Users may assign a name to the MAC if they wish
	 * via the setName operation. By default the name will be the full path name
	 * of the class name of the object along with the HEX value of its hash
	 * code.
	 * 
	 * @return the name of the MAC.
	 * 
	 */
	public final String getName() {
		if (null != name) {
			return name;
		} else {
			String retval = getClass().getName() + "@"
					+ Integer.toHexString(System.identityHashCode(this));
			return retval;
		}
	}

	/**
	 * Get the reason a compare operation has failed. This is an operation that
	 * may be used if the equals() operation returns false, and only then.
	 * 
	 * @return a string indicating the reason that the compare failed.
	 * 
	 */
	public final String getFailureReason() {
		return failureReason;
	}

	/**
	 * Retrieve the value of an object bound to the provided attribute name.
	 * Returns null if the value is null.  Note that in the case where the
	 * value of a named attribute is null, that said attribute had "null"
	 * passed to it in an invocation of setAttribute().
	 * 
	 * @param attrName
	 *            the name of the attribute
	 * @return null or an object indexed
	 * @exception NoSuchKeyException
	 *                if the index is not found in the internal hashtable
	 * @exception NullPointerException
	 *                if the passed parameter is null
	 * 
	 */
	public final Object getAttributeByName(String attrName)
			throws NoSuchKeyException {
		String emsg;
		// first arg check
		if (null == attrName) {
			elog.debug("attrName is null.");
			emsg = "GeneralizedMac.getAttributeByName():  null attribute name "
					+ "encountered";
			throw new NullPointerException(emsg);
		}
		if (attributeTable.containsKey(attrName)) {
			return attributeTable.get(attrName);
		} else {
			elog.debug("No such key.");
			emsg = getClass().getName() + ".getAttributeByName(): " + attrName
					+ " -- Not found in table.";
			String emsg2 = "Internal error: " + attrName
					+ " -- Not found in table.";
			throw new NoSuchKeyException(emsg, emsg2);
		}
	} // getAttributeByName method

	/**
	 * Returns an array containing the set of attribute names for this Mac.
	 * 
	 * @return an array containing the set of attribute names for this Mac.
	 * 
	 */
	public final String[] getAttributeNames() throws BasicRuntimeException {
		int numNames = attributeNames.size();
		String retvals[] = null;

		if (0 == numNames) {
			elog.debug("No attributes set.");
			throw new BasicRuntimeException(
					"getAttributeNames error: no attributes were set.");
		}
		retvals = new String[numNames];
		for (int i = 0; i < numNames; i++) {
			retvals[i] = attributeNames.elementAt(i);
		}
		return retvals;
	}

	/**
	 * Create a String representation of this object. This method may be used
	 * (only) on a frozen object; for an object which is not frozen an empty
	 * String is returned. The object is serialized, encoded in Base64, and
	 * converted to a String. When this object is received the form should be
	 * deserialized via createFromString().
	 * 
	 * @return a String representation of this object.
	 * @exception java.io.IOException
	 * @see #getXmlString
	 * @see #createFromString
	 * 
	 */
	public final String getSerializedEncodedString() throws IOException {
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		String encodedString = null;

		// If this object is not frozen then do not use this method.
		if (false == isMacFrozen()) {
			return "";
		}

		// serialize the object
		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(this);
			oos.flush();
			// get the bytes to return
			byte[] objbytes = bos.toByteArray();
			encodedString = BASE64Encoder.encode(objbytes);
		} catch (IOException ioe) {
			elog.debug("IO exception.");
			throw new IOException("Rethrowing exception: "
					+ ioe.getClass().getName() + "; message: " + ioe.getMessage()
					+ "; an IO exception occurred.");
		} finally { // cleanup
			if (null != oos) {
				try {
					oos.close();
				} catch (IOException e) {
					elog.debug("IO exception closing object output strean.");
				}
			}
			if (null != bos) {
				try {
					bos.close();
				} catch (IOException e) {
					elog.debug("IO exception closing buffered output strean.");
				}
			}
		}
		// done
		return encodedString;
	} // getSerializedEncodedString method

	/**
	 * Return an XML representation of this object. An exception will be
	 * thrown if the object is not frozen.
	 * 
	 * @return a String representation of this object.
	 * @exception NoSuchKeyException
	 *                when an attribute lookup fails
	 * @exception BasicEncryptionException
	 *                when the Mac is not frozen
	 * @see #getSerializedEncodedString
	 * 
	 */
	public final String getXmlString() throws NoSuchKeyException,
			BasicEncryptionException {

		StringBuffer retStringbuf = null;
		String attrString = null;

		// If this object is not frozen then do not use this method.
		if (false == isMacFrozen()) {
			String invalidEmsg = "getXmlString(): "
					+ "Attempting to build an XML String with a MAC that "
					+ "is not frozen.";
			elog.debug("Building an XML String with a MAC that is not "
					+ "frozen.");
			throw new BasicEncryptionException(invalidEmsg);
		}

		// build up the XML String.
		retStringbuf = new StringBuffer();

		// Add attribute info to String buffer.
		attrString = buildAttributeString();
		if (elog.isDebugEnabled()) {
			StringBuffer debugStringsb = new StringBuffer();
			debugStringsb.append("attrString is:").append(NL);
			debugStringsb.append(attrString).append(NL);
			elog.debug(debugStringsb.toString());
		}

		// The central data:
		retStringbuf.append("<GeneralizedMacInfo>");
		retStringbuf.append("<GeneralizedMacData>");
		retStringbuf.append("<ESECVersion>").append(version).append(
				"</ESECVersion>");
		retStringbuf.append("<MACName>").append(getName());
		retStringbuf.append("</MACName>");

		// add attribute info to the return String.
		retStringbuf.append("<Attributes>").append(attrString);
		retStringbuf.append("</Attributes>");

		// add the MAC bytes
		retStringbuf.append("<MessageAuthenticationCode>");
		retStringbuf.append(BASE64Encoder.encode(getMac()));
		retStringbuf.append("</MessageAuthenticationCode>");

		retStringbuf.append("</GeneralizedMacData>");

		// algorithm info (so that we can remake it in original form if need be)
		retStringbuf.append("<AlgorithmInfo>");
		retStringbuf.append("<MACAlgorithm>");
		retStringbuf.append(getMacAlgorithm());
		retStringbuf.append("</MACAlgorithm>");
		retStringbuf.append("<AlgorithmProvider>");
		retStringbuf.append(getMacProvider());
		retStringbuf.append("</AlgorithmProvider>");
		retStringbuf.append("</AlgorithmInfo>");

		// done: return it
		retStringbuf.append("</GeneralizedMacInfo>");
		return retStringbuf.toString();
	}

	/**
	 * Return the name of the encoding scheme used by this object.
	 * 
	 * @return the encoding scheme used by this object.
	 * @see #getSerializedEncodedString
	 * 
	 */
	public final String getEncodingScheme() {
		return "BASE64";
	}

	/**
	 * Return a String that describes the underlying algorithm (SHA1, MD5 etc)
	 * is which is used in this implementation.
	 * 
	 * @return a description of the algodrithm used
	 * 
	 */
	public final String getMacAlgorithm() {
		return macAlgorithm;
	}

	/**
	 * Return length in bytes for the Mac. Return 0 if no Mac has been set.
	 * 
	 * @return the length
	 * 
	 */
	public final int getMacLength() {
		if (null != macBytes) {
			return macBytes.length;
		} else {
			return 0;
		}
	}

	/**
	 * Return a String that describes the underlying security provider which is
	 * used in this implementation.
	 * 
	 * @return a description of the algorithm provider used
	 * 
	 */
	public final String getMacProvider() {
		return macProvider;
	}

	/**
	 * Return a hashcode for this object, built from the first four bytes of
	 * the MAC (message digest), or from the attributes if it is not signed.
	 * 
	 * @return the hash code for this object
	 * 
	 */
	public final int hashCode() {
		// based upon the MacBytes; equals compares the attributes of unsigned MACs
		if (null == macBytes) {
			return attributeTable.hashCode();
		}
		return ((macBytes[0] << 24) | (macBytes[1] << 16)
				| (macBytes[2] << 8) | (macBytes[3]));
	}

	/**
	 * Method to compare this MAC with another object. The objects must be of
	 * the same class. If both objects have MAC bytes, the MAC bytes are
	 * compared; objects with identical MAC values are equal even if their
	 * names or attributes differ. If neither object has MAC bytes, the
	 * algorithms and attribute tables are compared instead. If only one has
	 * MAC bytes the objects are not equal. The details of the failure to match
	 * can be found after getting a negative result through the use of the
	 * getFailureReason() method.
	 * 
	 * @return true if this object is equivalent to the passed object
	 * 
	 * 
	 */
	public final boolean equals(Object inObj) {
		GeneralizedMac inMac = null;

		// arg checking. If inObj is null then return false, can't compare an
		// object with null, it can't equal null.
		if (null == inObj) {
			failureReason = "The passed MAC object is null.";
			return false;
		}
		// First: Make sure that the two objects are of the same class type.
		if (false == getClass().getName().equals(inObj.getClass().getName())) {
			failureReason = "The two objects have different classes.";
			return false;
		}
		inMac = (GeneralizedMac) inObj;

		// Now make sure that both objects define MACs (messages digests)
		if ((null == macBytes) || (null == inMac.macBytes)) {
			if (macBytes != inMac.macBytes) {
				if (null == macBytes) {
					failureReason = "The calculated MAC is null.";
				} else {
					failureReason = "The passed MAC is null.";
				}
				return false;
			}
			// Neither MAC is set: compare the algorithms and attributes.
			boolean same = false;
			if (macAlgorithm.equals(inMac.macAlgorithm)) {
				same = true;
			}
			if (same) {
				same = attributeTable.equals(inMac.attributeTable);
				if (!same) {
					failureReason = "The two attributeTables are not equal.";
				}
			} else {
				failureReason = "The two MACs are not using the same algorithms.";
			}
			return same;
		} else { // Both are non-null, compare.
			// If the length of the MAC is not the same for both return false
			if (macBytes.length != inMac.macBytes.length) {
				failureReason = "The MACs are different lengths.";
				return false;
			}
			// If the hashcode for the passed object differs from the hashcode
			// for this object return false.
			if (hashCode() != inMac.hashCode()) {
				failureReason = "The hash codes for the MACs are different.";
				return false;
			}
			// At this point the lengths and hash codes are the same, so check
			// each byte.
			//
			// Prevent timing attacks: don't allow fast-exits, but actually
			// compare every byte
			int iorR = 0;
			for (int i = 0; i < macBytes.length; i++) {
				iorR |= macBytes[i] ^ inMac.macBytes[i];
			}
			if (iorR != 0) {
				failureReason = "The MACs are different.";
				return false;
			}
		}
		failureReason = "Identical class and MACs.";
		return true;
	} // equals method

	/**
	 * Create a message digest using the passed char array as the key over the
	 * values of the named attributes. The attribute names are used to key into
	 * the internal hashtable to retrieve the attribute values. Duplicate
	 * attribute values will be included if they are within this array - i.e.
	 * any attribute included may be included more than once.
	 * 
	 * @param chars
	 *            the passed char array
	 * @param attrNames
	 *            the array of names of the attributes
	 * @return created digest
	 * @exception com.bribeno.esec.crypto.BasicEncryptionException
	 * @exception NoSuchKeyException
	 *                when an attribute lookup fails
	 * @see #setAttribute
	 * @see #getAttributeByName
	 * @see #signMac(byte[])
	 * @see #signMac(char [])
	 * @see #validateMac(char [])
	 * @see #validateMac(byte[])
	 * 
	 */
	protected byte[] computeMac(char[] chars, String[] attrNames)
			throws NoSuchKeyException, BasicEncryptionException {

		byte[] retval = null;
		String key = "";

		for (int i = 0; i < chars.length; i++) {
			key = key + chars[i];
		}
		try {
			retval = computeMac(key.getBytes("UTF8"), attrNames);
		} catch (UnsupportedEncodingException uee) {
			elog.debug("Unsupported encoding exception.");
			throw new BasicRuntimeException(
					"Should not happen; UTF-8 encoding not supported in JDK");
		}
		return retval;
	}

	/**
	 * Create a message digest using the passed key over the values of the
	 * named attributes. The attribute names are used to key into the internal
	 * hashtable to retrieve the attribute values. Duplicate attribute values
	 * will be included if they are within this array - i.e. any attribute
	 * included may be included more than once.
	 * 
	 * @param secretKey
	 *            the passed key
	 * @param attrNames
	 *            the array of names of the attributes
	 * @return created digest
	 * @exception com.bribeno.esec.crypto.BasicEncryptionException
	 * @exception NoSuchKeyException
	 *                when an attribute lookup fails
	 * @see #setAttribute
	 * @see #getAttributeByName
	 * @see #signMac(byte[])
	 * @see #signMac(char [])
	 * @see #validateMac(char [])
	 * @see #validateMac(byte[])
	 * 
	 */
	protected byte[] computeMac(byte[] secretKey, String[] attrNames)
			throws NoSuchKeyException, BasicEncryptionException {
		SecretKeySpec keyspec = null;
		String attrvalString = "";
		byte[] attrbytes = null;
		byte[] macRetValBytes = null;
		try {
			keyspec = new SecretKeySpec(secretKey, 0, secretKey.length,
					macAlgorithm);
			// ensure that provider has been added
			ProviderInit.addProvider(macProvider);
			// get the attribute values and String them (to ensure portability)
			for (int i = 0; i < attrNames.length; i++) {
				attrvalString = attrvalString
						+ getAttributeByName(attrNames[i]);
			}
			attrbytes = attrvalString.getBytes("UTF8");
			Mac macObj = Mac.getInstance(macAlgorithm, macProvider);
			macObj.init(keyspec);
			macRetValBytes = macObj.doFinal(attrbytes);
		} catch (NoSuchAlgorithmException nsae) {
			elog.debug("No such algorithm exception.");
			throw new BasicEncryptionException(new StringBuilder()
					.append("Rethrowing exception: ")
					.append(nsae.getClass().getName()).append("; message: ")
					.append(nsae.getMessage()).append("; probable cause is ")
					.append("macAlgorithm has not been given proper ")
					.append("permissions.").toString());
		} catch (NoSuchProviderException nspe) {
			elog.debug("No such provider exception.");
			throw new BasicEncryptionException(new StringBuilder()
					.append("Rethrowing exception: ")
					.append(nspe.getClass().getName()).append("; message: ")
					.append(nspe.getMessage())
					.append("; probable cause is that ")
					.append("MAC provider has not been configured, ")
					.append("or does not exist.").toString());
		} catch (InvalidKeyException ike) {
			elog.debug("Invalid key exception.");
			throw new BasicEncryptionException("Rethrowing exception: "
					+ ike.getClass().getName() + "; message: "
					+ ike.getMessage() + "; an invalid key was provided.");
		} catch (IllegalStateException ise) {
			elog.debug("Illegal state exception.");
			throw new BasicEncryptionException(new StringBuilder().append(
					"Rethrowing exception: ").append(ise.getClass().getName()).append(
					"; message: ").append(ise.getMessage()).append(
					"; error encrypting the ").append("embedded host.")
					.toString());
		} catch (UnsupportedEncodingException uee) {
			elog.debug("Unsupported encoding exception.");
			throw new BasicRuntimeException(
					"Should not happen; UTF-8 encoding not supported in JDK");
		} catch (NoSuchKeyException idne) {
			elog.debug("No such key exception.");
			throw new NoSuchKeyException("Rethrowing exception: " + idne.getClass().getName()
				    + "; message: " + idne.getMessage() + "; no such key");
			
		}
		// return the digest.
		return macRetValBytes;
	}

	/**
	 * Sign the message - compute the Mac (message digest) for the message.
	 * 
	 * @param secretKey
	 *            The key that is used in conjunction with the message to
	 *            compute the MAC.
	 * @return the message authentication code (MAC)
	 * @exception com.bribeno.esec.crypto.BasicEncryptionException
	 * @exception ReadOnlyMacException
	 *                when attempting to alter a frozen GeneralizedMac object
	 * @exception NoSuchKeyException
	 *                when an attribute lookup fails
	 * @see #setAttribute
	 * @see #getAttributeByName
	 * @see #computeMac(byte[], String[])
	 * @see #computeMac(char [], String[])
	 * @see #validateMac(char [])
	 * @see #validateMac(byte[])
	 * 
	 */
	public final byte[] signMac(char[] secretKey) throws NoSuchKeyException,
			com.bribeno.esec.crypto.ReadOnlyMacException,
			com.bribeno.esec.crypto.BasicEncryptionException {
		String key = "";

		for (int i = 0; i < secretKey.length; i++) {
			key = key + secretKey[i];
		}
		byte[] macBytes = null;
		try {
			macBytes = signMac(key.getBytes("UTF8"));
		} catch (UnsupportedEncodingException uee) {
			elog.debug("Unsupported encoding exception.");
			throw new BasicRuntimeException(
					"Should not happen; UTF-8 encoding not supported in JDK");
		}
		return macBytes;
	}

	/**
	 * Sign the message - compute the Mac (message digest) for the message.
	 * The passed key is overwritten afterwards.
	 * 
	 * @param secretKey
	 *            The key that is used in conjunction with the message to
	 *            compute the MAC.
	 * @return the message authentication code (MAC)
	 * @exception com.bribeno.esec.crypto.BasicEncryptionException
	 * @exception ReadOnlyMacException
	 *                when attempting to alter a frozen GeneralizedMac object
	 * @exception NoSuchKeyException
	 *                when an attribute lookup fails
	 * @see #setAttribute
	 * @see #getAttributeByName
	 * @see #computeMac(byte[], String[])
	 * @see #computeMac(char [], String[])
	 * @see #validateMac(char [])
	 * @see #validateMac(byte[])
	 * 
	 */
	public final byte[] signMac(byte[] secretKey) throws NoSuchKeyException, ReadOnlyMacException, BasicEncryptionException {
		byte[] mac = getMac();
		byte[] retval = null;
		String emsg;

		// check for a null array. This catches a common programming error
		// (which could lead to far-off and hard-to-find null pointer exceptions).
		if (null == secretKey) {
		    elog.debug("secretKey byte array is null.");
		    emsg = "Program error: signMac() trying to use null value for secretkey.";
		    throw new BasicEncryptionException(emsg);
		}

		try {
			// now check for multiple calls on the mac
			if (null != mac) {
			    elog.debug("signMac was called more than once.");
			    emsg = "Program error: signMac() called more than once.";
			    throw new BasicEncryptionException(emsg);
			}
			// compute the mac over all of the attributes of this object
			retval = computeMac(secretKey, getAttributeNames());
			// lock the mac
			setMac(retval);
		} catch (ReadOnlyMacException fome) {
			elog.debug("Read only MAC exception.");
			throw new ReadOnlyMacException(
					"Programming error: MAC " + getName()
							+ " has been 'signed' " + "and thus is read-only.",
					"Programming error: attempt to change read-only object; "
							+ "object class name is '" + getClass().getName()
							+ "', object name is '" + getName() + "'.");
		} catch (NoSuchKeyException idne) {
			elog.debug("No such key exception.");
			throw new NoSuchKeyException("Rethrowing exception: "
					+ idne.getClass().getName() + "; message: "
					+ idne.getMessage() + "; no such key");
		} finally {
			SecrecyUtils.overwriteSecret(secretKey);
		}
		// return the digest.
		return retval;
	}

	/**
	 * Validate the message - compute the message digest for the message and
	 * compare it with the stored one. This parallels signMac(), but returns a
	 * boolean result.
	 * 
	 * @param secretKey
	 *            the key passed
	 * 
	 * @exception NoSuchKeyException
	 *                when an attribute lookup fails
	 * @exception BasicRuntimeException
	 *                when the key is null or no attributes are set
	 * @exception BasicEncryptionException
	 * 
	 * @return true if the Mac attributes are valid, false if invalid
	 * @see #setAttribute
	 * @see #getAttributeByName
	 * @see #computeMac(byte[], String[])
	 * @see #computeMac(char [], String[])
	 * @see #signMac(byte[])
	 * @see #signMac(char [])
	 * 
	 */
	public final boolean validateMac(char[] secretKey)
			throws NoSuchKeyException, BasicRuntimeException,
			BasicEncryptionException {
		// check for a null array. This catches a common programming error
		// (which could lead to far-off and hard-to-find null pointer
		// exceptions).
		if (null == secretKey) {
			elog.debug("secret char array is null.");
			throw new BasicRuntimeException(
					"Program error: validateMac (secret) trying to use "
							+ "null value for the secret.");
		}

		String key = "";
		for (int i = 0; i < secretKey.length; i++) {
			key = key + secretKey[i];
		}
		byte[] secretKeyBytes = null;
		try {
			secretKeyBytes = key.getBytes("UTF8");
		} catch (UnsupportedEncodingException uee) {
			elog.debug("Unsupported encoding exception.");
			throw new BasicRuntimeException(
					"Should not happen; UTF-8 encoding not supported in JDK");
		}
		return validateMac(secretKeyBytes);
	}

	/**
	 * Validate the message - compute the message digest for the message and
	 * compare it with the stored one. This parallels signMac(), but returns a
	 * boolean result. The passed key is overwritten afterwards.
	 * 
	 * @param secretKey  the key to be used to create the Mac
	 * 
	 * @exception NoSuchKeyException
	 *                when an attribute lookup fails
	 * @exception BasicRuntimeException
	 *                when the key is null or no attributes are set
	 * @exception BasicEncryptionException
	 * 
	 * @return true if the Mac attributes are valid, false if invalid
	 * @see #setAttribute
	 * @see #getAttributeByName
	 * @see #computeMac(byte[], String[])
	 * @see #computeMac(char [], String[])
	 * @see #signMac(byte[])
	 * @see #signMac(char [])
	 * 
	 */
	public final boolean validateMac(byte[] secretKey) throws NoSuchKeyException, BasicRuntimeException,
			BasicEncryptionException {
		// check for a null array. This catches a common programming error
		// (which could lead to far-off and hard-to-find null pointer
		// exceptions).
		if (null == secretKey) {
			elog.debug("secretKey byte array is null.");
			throw new BasicRuntimeException(
					"Program error: validateMac(secretkey) trying to use "
							+ "null value for the secretkey.");
		}

		// set up the fields
		boolean retval = false;
		byte[] computedMac = null;
		byte[] passedMac = null;
		String[] attrNames = null;

		try {
			attrNames = getAttributeNames();
			passedMac = getMac();
			// If the passed MAC is null then this is a cause for alarm
			if (null == passedMac) {
				elog.debug("validateMac called on unsigned MAC.");
				throw new BasicEncryptionException(
						"Program error: validateMac() called on unsigned "
								+ "MAC, there is no MAC available for "
								+ "comparison");
			}
			computedMac = computeMac(secretKey, attrNames);
			// Now compare the passed value with the one just computed.
			//
			// Prevent timing attacks: don't allow fast-exits, but actually
			// compare every byte
			retval = MessageDigest.isEqual(computedMac, passedMac);
		} catch (BasicEncryptionException idne) {
			elog.debug("Basic encryption exception.");
			throw new BasicEncryptionException("Rethrowing exception: "
					+ idne.getClass().getName() + "; message: "
					+ idne.getMessage());
		} catch (BasicRuntimeException e) {
			elog.debug("Basic runtime exception.");
			throw new BasicRuntimeException("Rethrowing exception: "
					+ e.getClass().getName() + "; message: " + e.getMessage());
		} catch (NoSuchKeyException ndi) {
			elog.debug("No such key exception.");
			throw new NoSuchKeyException("Rethrowing exception: "
					+ ndi.getClass().getName() + "; message: "
					+ ndi.getMessage());
		} finally {
			SecrecyUtils.overwriteSecret(secretKey);
		}
		// return the results
		return retval;
	}

	/**
	 * Set the message digest (MAC) for this object and freeze it. The digest
	 * may only be set while the object is not frozen.
	 * 
	 * @param startDigest
	 *            the MAC to set
	 * @exception ReadOnlyMacException
	 *                when attempting to alter a frozen GeneralizedMac object
	 * @see #getMac
	 * 
	 */
	protected final void setMac(byte[] startDigest) throws ReadOnlyMacException {
		if (true == isMacFrozen()) {
			elog.debug("Attempt to change a read-only MAC \"" + getName() + "\"");
			String emsg = "Programming error: MAC " + getName()
					+ " has been 'signed' " + "and thus is read-only.";
			String emsg2 = "Programming error: attempt to change read-only "
					+ "object; object class name is '" + getClass().getName()
					+ "', object name is '" + getName() + "'.";
			throw new ReadOnlyMacException(emsg, emsg2);
		}
		// allocate the bytes for the saved digest and save it
		macBytes = new byte[startDigest.length];
		System.arraycopy(startDigest, 0, macBytes, 0, startDigest.length);
		// immediately freeze the MAC to make it read-only.
		freezeMac();
	}

	/**
	 * Get the message digest (MAC) for this object. They are only available if
	 * the object has been signed, i.e. the isMacFrozen() method will return
	 * true with this object.
	 * @return A newly allocated byte array which contains a copy of the mac.
	 * Changes to the array will not be reflected in any way.
	 * 
	 */
	public final byte[] getMac() {
		// return null if the object is not frozen
		byte[] macCopy;
		if (isMacFrozen() == false) {
			return null;
		} else if (null == macBytes) {
			return null;
		} else {
			// Make a new copy for returning
			macCopy = new byte[macBytes.length];
			System.arraycopy(macBytes, 0, macCopy, 0, macBytes.length);
			return macCopy;
		}
	}

	/**
	 * Extract and set up the value of a GeneralizedMac from an XML document node
	 * tree. Recursively descend down the element nodes and load the object
	 * with the data of each recognized node as it is encountered. The passed
	 * node is the GeneralizedMacInfo node, e.g.:
	 * 
	 * <pre>
	 * &lt;GeneralizedMacInfo&gt;
	 * </pre>
	 * 
	 * If null is passed as the Mac, a new object is created and populated.
	 * 
	 * @param arg
	 *            the node to get information from
	 * @param inputMac
	 *            the Mac to add information to
	 * @return a GeneralizedMac object populated with the new node's data
	 * @exception BasicEncryptionException
	 *                thrown by operation on root node
	 * @exception NoSuchMethodException
	 *                when a reflection fails
	 * @exception IllegalAccessException
	 *                when a reflection fails
	 * @exception NoSuchAlgorithmException
	 *                when the MAC algorithm is not supported
	 * @exception NotSerializableException
	 *                when convertToAttribute fails
	 * @exception InvocationTargetException
	 *                when convertToAttribute fails
	 * @exception CloneNotSupportedException
	 *                when convertToAttribute fails
	 * @see #getXmlString
	 * @see #createFromXmlString(String, String)
	 * 
	 */
	private static GeneralizedMac doExtraction(Node arg, GeneralizedMac inputMac)
			throws BasicEncryptionException, NoSuchMethodException,
			IllegalAccessException, NotSerializableException,
			NoSuchAlgorithmException, InvocationTargetException,
			CloneNotSupportedException {

		// The GeneralizedMac object which is used to receive from all
		// of the nodes processed.
		GeneralizedMac macObj = inputMac;
		if (null == macObj) {
			macObj = new GeneralizedMac();
		}

		// Get the node type, which will be the general type (ELEMENT_NODE,
		// TEXT_NODE, etc). Only element nodes carry data of interest.
		short nodeType = arg.getNodeType();
		// The first child holds the text value of the current node, if any.
		Node currLeaf = arg.getFirstChild();

		if (currLeaf != null) {
			String currLeafStr = currLeaf.getNodeValue();
			if (null != currLeafStr) {
				// Works by matching the node name of an element node;
				// other node types are ignored.
				switch (nodeType) {
				case Node.ELEMENT_NODE:
					String nodeName = arg.getNodeName();

					// get the version number
					if (nodeName.equals("ESECVersion") == true) {
						macObj.version = currLeafStr;
						if (elog.isDebugEnabled()) {
							elog.debug("MAC version is " + macObj.version);
						}
					}

					// get the MAC name
					else if (nodeName.equals("MACName") == true) {
						macObj.name = currLeafStr;
						if (elog.isDebugEnabled()) {
							elog.debug("MAC name is " + macObj.name);
						}
					}

					// Have the attributes node, parse it into the attribute
					// values with the proper type info.
					else if (nodeName.equals("Attributes") == true) {
						parseAttributes(currLeafStr, macObj);
					}

					// The message digest has been found. Decode it from the
					// BASE64. The object will be in the form of a byte array.
					else if (nodeName.equals("MessageAuthenticationCode") == true) {
						macObj.macBytes = BASE64Decoder.decodeBuffer(currLeafStr);
						if (elog.isDebugEnabled()) {
							elog.debug("passed MAC is " + macObj.macBytes);
						}
					}

					// The MAC algorithm information, (either HmacSHA1 or HmacMD5).
					else if (nodeName.equals("MACAlgorithm") == true) {
						String algorithmName = currLeafStr.toLowerCase();
						if (algorithmName.equals("hmacsha1")) {
							macObj.macAlgorithm = "HmacSHA1";
						} else if (algorithmName.equals("hmacmd5")) {
							macObj.macAlgorithm = "HmacMD5";
						} else {
							elog.debug("MAC algorithm \"" + algorithmName + "\" is not supported.");
							throw new NoSuchAlgorithmException(
									"MAC algorithm "
											+ algorithmName
											+ " is not supported. Must use either"
											+ " HmacSHA1 or HmacMD5.");
						}

						if (elog.isDebugEnabled()) {
							elog.debug("MAC algorithm is " + macObj.macAlgorithm);
						}
					}

					// The MAC provider; "default" means the configured provider
					else if (nodeName.equals("AlgorithmProvider") == true) {
						macObj.macProvider = currLeafStr;
						if (macObj.macProvider.equals("default") == true) {
							String varVal = "esec.mac.provider";
							macObj.macProvider = EsecConfig.getString(varVal);
							if (null == macObj.macProvider) {
								macObj.macProvider = "SunJCE";
							}
						}
						if (elog.isDebugEnabled()) {
							elog.debug("using MAC provider \"" + macObj.macProvider + "\"");
						}
					}
				} // switch nodeType ...
			} // if currLeafStr != null...
		} // if currLeaf != null ...

		// Recursively process the child element nodes.
		Node nextnode = arg.getFirstChild();
		while (nextnode != null) {
			if (nextnode.getNodeType() == Node.ELEMENT_NODE) {
				macObj = doExtraction(nextnode, macObj);
			}
			nextnode = nextnode.getNextSibling();
		} // while

		return macObj;
	} // doExtraction method

	/**
	 * Build an attributes String information for passing back in XML form. This
	 * operation iterates over the attributesNames array of this class, creating
	 * an entry of the form name=value;type for each attribute. The entries are
	 * separated by ", " and enclosed in braces. String values are BASE64
	 * encoded. The attributes remain in the order in which they were set.
	 * 
	 * @return a String of name-value pairs describing the attributes of this
	 *         Mac.
	 * @exception NoSuchKeyException
	 *                when an attribute lookup fails
	 * @exception BasicRuntimeException
	 * @see #getXmlString
	 * 
	 */
	private String buildAttributeString() throws NoSuchKeyException,
			BasicRuntimeException {
		StringBuffer attributeStringbuf = new StringBuffer();
		Object value = null;
		String[] names = null;
		String type = null;
		int i = 0;
		// The key (Name) and the value. A comma delineates these elements.
		attributeStringbuf.append("{");
		names = getAttributeNames();
		try {
			for (i = 0; i < names.length; i++) {
				value = getAttributeByName(names[i]);
				// convert object type to String; a null value has the type "null"
				type = (null == value) ? "null" : getType(value.getClass().getName());
				// Convert the name and type to string for later
				// reconversion
				attributeStringbuf.append(names[i]).append("=");
				if (type.equals("String")) {
					// convert the String Base64 encoded, to survive
					// multiple encoding/decoding
					attributeStringbuf.append(BASE64Encoder
							.encode(((String) value).getBytes("UTF8")));
				} else {
					attributeStringbuf.append(value);
				}
				attributeStringbuf.append(";");
				attributeStringbuf.append(type).append(", ");
			}
		} catch (NoSuchKeyException idne) {
			elog.debug("No such key exception.");
			String emsg = getClass().getName() + ".buildAttributeString(): "
					+ names[i] + " -- Not found in table.";
			String emsg2 = "Internal error: " + names[i]
					+ " -- Not found in table.";
			throw new NoSuchKeyException(emsg, emsg2);
		} catch (UnsupportedEncodingException uee) {
			elog.debug("Unsupported encoding exception.");
			throw new BasicRuntimeException(
					"Should not happen; UTF-8 encoding not supported in JDK");
		}
		attributeStringbuf.setLength(attributeStringbuf.length() - 2);
		attributeStringbuf.append('}');

		return attributeStringbuf.toString();
	}

	/*
	 * Get the simple type name from a fully qualified class name, e.g.
	 * java.lang.Integer becomes Integer.
	 * 
	 * @param fullyQualifiedClassName
	 *            the name of the class to return a type for.
	 * 
	 * @return the type of the object; this is a name only (like "String" or
	 *         "Integer").
	 * 
	 */
	private String getType(String fullyQualifiedClassName) {
		String retval = null;
		int lastDotIndex = fullyQualifiedClassName.lastIndexOf(".");
		retval = fullyQualifiedClassName.substring(lastDotIndex + 1,
				fullyQualifiedClassName.length());
		return retval;
	}

	/**
	 * Parse the passed string into name-value pairs and load the passed Mac
	 * with those values. The format is described in buildAttributeString.
	 * 
	 * @param attrString
	 *            the attribute String to parse
	 * @param priorMac
	 *            the GeneralizedMac to add attributes to
	 * @exception NoSuchMethodException
	 *                when a reflection fails
	 * @exception IllegalAccessException
	 *                when a reflection fails
	 * @exception NotSerializableException
	 *                when a reflection fails
	 * @exception BasicRuntimeException
	 *                when the string cannot be parsed correctly
	 * @exception InvocationTargetException
	 *                when a reflection fails
	 * @exception CloneNotSupportedException
	 *                when a reflection fails
	 * @see #getXmlString
	 * 
	 */
	private static void parseAttributes(String attrString,
			GeneralizedMac priorMac) throws NoSuchMethodException,
			IllegalAccessException, NotSerializableException,
			InvocationTargetException, CloneNotSupportedException {

		StringBuffer constructBuf = new StringBuffer(attrString);
		// Take the text between the first { and the last }. This works
		// properly if the attribute info is _not_ tampered with.
		int startOfStringIndex = constructBuf.toString().indexOf('{') + 1;
		int endOfStringIndex = constructBuf.toString().lastIndexOf('}');
		String tmpStr = constructBuf.toString().substring(startOfStringIndex,
				endOfStringIndex);
		// Find the leftmost comma in the string, then break out the triplet
		// before it. Update the string and then proceed again. If there are
		// no commas in the string then just convert it as is.
		int firstCommaIndex = tmpStr.indexOf(',');
		int currCommaIndex = firstCommaIndex;
		int stIndex = 0;
		String oneAttr = null;
		try {
			if (firstCommaIndex == -1) {
				if (elog.isDebugEnabled()) {
					elog.debug("Only one attribute triplet: " + tmpStr);
				}
				getComponents(tmpStr, priorMac);
			} else {
				while (currCommaIndex < endOfStringIndex) {
					oneAttr = tmpStr.substring(stIndex, currCommaIndex);
					getComponents(oneAttr, priorMac);
					// now get the next segment, starting after the current comma
					tmpStr = tmpStr.substring((currCommaIndex + 1), tmpStr.length());
					// skip the blank which follows each comma
					stIndex = 1;
					// get the next index of the next comma
					currCommaIndex = tmpStr.indexOf(',');
					if (currCommaIndex < 0) {
						currCommaIndex = endOfStringIndex;
					}
				}
				// the last triplet is not followed by a comma
				oneAttr = tmpStr.substring(stIndex, tmpStr.length());
				getComponents(oneAttr, priorMac);
				if (elog.isDebugEnabled()) {
					elog.debug("Multiple attribute triplets: " + tmpStr);
				}
			}
		} catch (StringIndexOutOfBoundsException siob) {
			elog.debug("String index out of bound exception.");
			throw new BasicRuntimeException(
					"Caught StringIndexOutOfBoundException while "
							+ "parsing the attribute String, possible cause "
							+ "is that the attribute String was incorrectly "
							+ "edited while in the XML String.");
		}
	} // parseAttributes method

	private static void getComponents(String oneAttr, GeneralizedMac priorMac)
			throws NoSuchMethodException, NoSuchMethodException,
			IllegalAccessException, NotSerializableException,
			InvocationTargetException, CloneNotSupportedException {
		// This format assumes that there is one = and one ; in the data items.
		int equalsIndex = oneAttr.indexOf('=');
		int semiIndex = oneAttr.indexOf(';');
		String value = null;
		// Assuming format name=value;type
		String name = oneAttr.substring(0, equalsIndex);
		String valueStr = oneAttr.substring((equalsIndex + 1), semiIndex);
		String type = oneAttr.substring((semiIndex + 1), oneAttr.length());
		if (type.equals("String")) {
			byte[] bytes = BASE64Decoder.decodeBuffer(valueStr);
			value = new String(bytes, StandardCharsets.UTF_8);
		} else {
			value = valueStr;
		}
		if (elog.isDebugEnabled()) {
			elog.debug("Convert name=" + name + " value= " + value + " and type=" + type
					+ " to an attribute.");
		}
		convertToAttribute(name, value, type, priorMac);
	}

	/**
	 * Convert a name, value and type into an attribute of the passed Mac.
	 * This is used to rebuild the attributes which exist at the originating
	 * system at the destination.
	 * 
	 * @param name
	 *            the name of the attribute to convert
	 * @param valueString
	 *            the value of the attribute to convert
	 * @param type
	 *            the type of the attribute to convert
	 * @param priorMac
	 *            the GeneralizedMac to add this attribute to
	 * @exception NoSuchMethodException
	 *                when a reflection fails
	 * @exception IllegalAccessException
	 *                when a reflection fails
	 * @exception NotSerializableException
	 *                when a reflection fails
	 * @exception InvocationTargetException
	 *                when a reflection fails
	 * @exception CloneNotSupportedException
	 *                when a reflection fails
	 * @see #getXmlString
	 * @see #createFromXmlString(String, String)
	 * 
	 */
	private static void convertToAttribute(String name, String valueString,
			String type, GeneralizedMac priorMac) throws NoSuchMethodException,
			IllegalAccessException, NotSerializableException,
			InvocationTargetException, CloneNotSupportedException {

		Object value = null;

		if (elog.isDebugEnabled()) {
			StringBuffer debugStringsb = new StringBuffer();
			debugStringsb.append("Attribute: ");
			debugStringsb.append("name=").append(name).append(" ");
			debugStringsb.append("value=").append(valueString).append(" ");
			debugStringsb.append("type=").append(type);
			elog.debug(debugStringsb.toString());
		}

		String lcType = type.toLowerCase();
		// convert to object by comparing the type String against known
		// types and creating the proper type object.
		if (lcType.equals("string") == true) {
			value = valueString;
		} else if (lcType.equals("int32") == true) {
			value = new Integer(valueString);
		} else if (lcType.equals("int") == true) {
			value = new Integer(valueString);
		} else if (lcType.equals("integer") == true) {
			value = new Integer(valueString);
		} else if (lcType.equals("float") == true) {
			value = new Float(valueString);
		} else if (lcType.equals("single") == true) {
			value = new Float(valueString);
		} else if (lcType.equals("long") == true) {
			value = new Long(valueString);
		} else if (lcType.equals("int64") == true) {
			value = new Long(valueString);
		} else if (lcType.equals("short") == true) {
			value = new Short(valueString);
		} else if (lcType.equals("int16") == true) {
			value = new Short(valueString);
		} else if (lcType.equals("double") == true) {
			value = new Double(valueString);
		} else if (lcType.equals("biginteger") == true) {
			value = new BigInteger(valueString);
		} else if (lcType.equals("bigdecimal") == true) {
			value = new BigDecimal(valueString);
		} else if (lcType.equals("byte") == true) {
			value = new Byte(valueString);
		} else if (lcType.equals("sbyte") == true) {
			value = new Byte(valueString);
		} else if (lcType.equals("boolean") == true) {
			value = Boolean.valueOf(valueString);
		} else if (lcType.equals("bool") == true) {
			value = Boolean.valueOf(valueString);
		} else if (lcType.equals("null") == true) {
			/* fall through to null value assignment */
		} else {
			// There is no known class for this type of attribute
			elog.debug("Attribute " + name + " is of type " + lcType
					+ " which is not supported.");
			throw new BasicRuntimeException(
					"The attribute named \"" + name + "\" has the type of \""
							+ lcType + "\" which is not supported.");
		}
		// attempt to add the attribute to the passed-in Mac.
		try {
			if (elog.isDebugEnabled()) {
				elog.debug("setting attribute " + name);
			}
			priorMac.setAttribute(name, value);
		} catch (ReadOnlyMacException fome) {
			elog.debug("Read only MAC.");
			System.err.println("(convertToAttribute): ReadOnlyMacException "
					+ "should not have happened, something else must be "
					+ "wrong.");
		} catch (FrozenObjectAttributeException foae) {
			elog.debug("Frozen object attribute exception.");
			System.err.println("(convertToAttribute): FrozenObjectAttributeException "
					+ "should not have happened, something else must be wrong.");
		}
	}
} // GeneralizedMac class

package com.bribeno.esec.web.csrfguard;

import com.bribeno.esec.util.HexEncoder;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This JSP Tag displays the Token for validating CSRF attacks. It must be place
 * within an HTML form.
 * 
 * @see TokenValidator
 */
public class TokenInput extends TagSupport {
	public static final transient String RCS_ID = "$Id: TokenInput.java,v 1.1 2013/08/30 15:35:19 devuser Exp $";
	private static final long serialVersionUID = 20090428L;
	private static final String tokenName = "ESEC_CSRF_TOKEN";
	private static SecureRandom secureRandom = null;

	/**
	 * Generates a random ID.
	 * 
	 */
	private static String generateRandomId() throws NoSuchAlgorithmException {
		if (secureRandom == null) {
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
		}

		byte[] number = new byte[256 / Byte.SIZE];
		secureRandom.nextBytes(number);
		return HexEncoder.encode(number);

	}

	/**
	 * Writes the Token as a hidden input, creating a Random Token and saving it
	 * into the Session if none exists yet.
	 * 
	 * @see TokenValidator
	 */

	public int doStartTag() throws JspException {
		HttpSession session = pageContext.getSession();

		if (session == null)
			throw new JspException("No Session returned fom pageContext.");

		String random = (String) session.getAttribute(tokenName);
		if (random == null) {
			try {
				random = generateRandomId(); // generate random ID
			} catch (NoSuchAlgorithmException e) {
				pageContext.getServletContext().log(e.getLocalizedMessage(), e);
			}
			session.setAttribute(tokenName, random); // save ID to session

		}

		try {
			String inputToken = "<input type=\"hidden\" name=\"" + tokenName
					+ "\" value=\"" + random + "\"/>";
			pageContext.getOut().write(inputToken);
		} catch (IOException e) {
			pageContext.getServletContext().log(e.getLocalizedMessage(), e);
		}

		return SKIP_BODY;
	}
}

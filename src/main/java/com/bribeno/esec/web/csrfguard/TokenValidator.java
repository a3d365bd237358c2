package com.bribeno.esec.web.csrfguard;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Validates the CSRF token against the token in the session.
 * 
 * <p>
 * Note: This TAG only does the validation if it is a "POST" request or a
 * submit parameter is present.
 * </p>
 * 
 */

public class TokenValidator extends TagSupport {
	public static final transient String RCS_ID = "$Id: TokenValidator.java,v 1.1 2013/08/30 15:35:21 devuser Exp $";

	private static final long serialVersionUID = 20090428L;

	private static final String tokenName = "ESEC_CSRF_TOKEN";

	private static final String messageName = "ESEC_ERROR_MSG";

	private String _submit;

	private String _errorPage;

	// set when doStartTag forwards to the error page, so that doEndTag skips the rest of the page
	private boolean _forwarded;

	/**
	 * Sets the submit button name of the form.
	 * 
	 * <p>
	 * <strong>Note:</strong>A check is always done for the standard names:
	 * submit, Submit, SUBMIT.
	 * </p>
	 * 
	 * @param submit
	 *            The name of the submit button.
	 */
	public void setSubmit(String submit) {
		_submit = submit;
	}

	/**
	 * Gets the submit button name of the form.
	 * 
	 * @return submit The name of the submit button.
	 */
	public String getSubmit() {
		return _submit;
	}

	/**
	 * Sets the Error Page
	 * 
	 * @param errorPage
	 */
	public void setErrorPage(String errorPage) {
		_errorPage = errorPage;
	}

	/**
	 * Gets the Error Page
	 * 
	 * @return The Error Page.
	 */
	public String getErrorPage() {
		return _errorPage;
	}

	public int doStartTag() throws JspException {
		_forwarded = false;
		HttpServletRequest request = (HttpServletRequest) pageContext
				.getRequest();
		HttpSession session = pageContext.getSession();

		if (request == null || session == null)
			throw new JspException(
					"No request or Session returned fom pageContext.");

		// Only validate if it is a "POST" or the request has one of these
		// submit parameters: submit, Submit, SUBMIT,
		// or what is defined in the JSP as this.getSubmit.

		String submitName = this.getSubmit();
		if (submitName == null)
			submitName = "submit";

		if (request.getMethod().equalsIgnoreCase("POST")
				|| request.getParameter("submit") != null
				|| request.getParameter("Submit") != null
				|| request.getParameter("SUBMIT") != null
				|| request.getParameter(submitName) != null) {
			ServletContext sc = pageContext.getServletContext();

			String errorPage = this.getErrorPage();

			if (errorPage == null) {
				errorPage = sc.getInitParameter("errorPage");
				if (errorPage == null)
					throw new JspException(
							"<context-param> errorPage is not set in the web.xml ");
			}

			String sessionToken = (String) session.getAttribute(tokenName);
			String requestToken = request.getParameter(tokenName);

			if (sessionToken == null) {
				try {
					session.setAttribute(messageName,
							"Possible CSRF attack: No CSRF Token in session.");
					pageContext.forward(errorPage);
					_forwarded = true;
				} catch (Exception e) {
					pageContext.getServletContext().log(e.getMessage(), e);
					throw new JspException(
							"No CSRF Token in session; forward to error page failed.",
							e);
				}
			} else if (!sessionToken.equals(requestToken)) {
				try {
					session.setAttribute(messageName,
							"Possible CSRF attack: Mismatch of CSRF token.");
					pageContext.forward(errorPage);
					_forwarded = true;
				} catch (Exception e) {
					pageContext.getServletContext().log(e.getMessage(), e);
					throw new JspException(
							"Mismatch of CSRF token; forward to error page failed.",
							e);
				}
			}
		}

		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		return _forwarded ? SKIP_PAGE : EVAL_PAGE;
	}
}

/*
 * Tests the CSRF guard tags and ErrorMessage on Spring mock servlet objects. TokenInput writes a
 * hidden field and keeps the token in the session. TokenValidator compares a submitted field with
 * that token and forwards to an error page when they differ, and ErrorMessage prints the reason
 * the validator left. One session is shared by every page in a test, so a token written on one
 * request is seen by the next. The response field is replaced on each page call, so it must be
 * read before the next page is built.
 */
package com.bribeno.esec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bribeno.esec.web.csrfguard.TokenInput;
import com.bribeno.esec.web.csrfguard.TokenValidator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TagsTest
{
    /**
     * JUnit builds a new instance for each test, so every test starts with an empty context and
     * session.
     */
    private final MockServletContext context = new MockServletContext();
    private final MockHttpSession session = new MockHttpSession(context);

    /**
     * Assigned by page; the helpers below always read the response of the most recent page.
     */
    private MockHttpServletResponse response;

    private MockPageContext page(String method)
    {
        MockHttpServletRequest request = new MockHttpServletRequest(context, method, "/submit.jsp");
        request.setSession(session);
        response = new MockHttpServletResponse();
        return new MockPageContext(context, request, response);
    }

    private String writeToken() throws Exception
    {
        TokenInput input = new TokenInput();
        input.setPageContext(page("GET"));
        assertEquals(Tag.SKIP_BODY, input.doStartTag());
        // The tag writes straight to the response body, so the whole body is the field markup.
        return response.getContentAsString();
    }

    /** Runs the validator on a request; returns the URL it forwarded to, or null. */
    private String validate(TokenValidator validator, MockPageContext page) throws Exception
    {
        validator.setPageContext(page);
        // Because the forward URL is read before doEndTag runs, any forward has already happened
        // in doStartTag.
        assertEquals(Tag.SKIP_BODY, validator.doStartTag());
        // the rest of the page runs only if the request was not forwarded to the error page
        assertEquals(response.getForwardedUrl() == null ? Tag.EVAL_PAGE : Tag.SKIP_PAGE, validator.doEndTag());
        return response.getForwardedUrl();
    }

    private static TokenValidator validator()
    {
        TokenValidator validator = new TokenValidator();
        validator.setErrorPage("/error.jsp");
        return validator;
    }

    @Test
    public void tokenIsWrittenAsHiddenInputAndKeptInTheSession() throws Exception
    {
        String first = writeToken();
        // The token is 64 lowercase hex digits. Writing again in the same session gives the
        // identical field instead of a new token.
        assertTrue(first, first.matches("<input type=\"hidden\" name=\"ESEC_CSRF_TOKEN\" value=\"[0-9a-f]{64}\"/>"));
        assertEquals(first, writeToken());
        // The session attribute holds the bare token, which appears as the field's value.
        assertTrue(first.contains((String) session.getAttribute("ESEC_CSRF_TOKEN")));
    }

    @Test
    public void validatorPassesMatchingPostsAndForwardsOthers() throws Exception
    {
        // no token in the session yet
        assertEquals("/error.jsp", validate(validator(), page("POST")));
        // The reason is left in the session under ESEC_ERROR_MSG, where ErrorMessage later reads
        // it.
        assertEquals("Possible CSRF attack: No CSRF Token in session.", session.getAttribute("ESEC_ERROR_MSG"));

        // This puts a token in the session for the three POSTs that follow.
        writeToken();
        String token = (String) session.getAttribute("ESEC_CSRF_TOKEN");
        MockPageContext matching = page("POST");
        ((MockHttpServletRequest) matching.getRequest()).addParameter("ESEC_CSRF_TOKEN", token);
        // A matching token causes no forward, and doEndTag lets the page go on.
        assertNull(validate(validator(), matching));

        MockPageContext forged = page("POST");
        ((MockHttpServletRequest) forged.getRequest()).addParameter("ESEC_CSRF_TOKEN", "forged");
        assertEquals("/error.jsp", validate(validator(), forged));
        assertEquals("Possible CSRF attack: Mismatch of CSRF token.", session.getAttribute("ESEC_ERROR_MSG"));
    }

    @Test
    public void getRequestsAreCheckedOnlyWithASubmitParameter() throws Exception
    {
        writeToken();
        // A GET with no submit parameter is not checked, even though it carries no token.
        assertNull(validate(validator(), page("GET")));

        MockPageContext submitted = page("GET");
        ((MockHttpServletRequest) submitted.getRequest()).addParameter("Submit", "Send");
        // A parameter named Submit makes the GET checked, and it fails for lack of a token.
        assertEquals("/error.jsp", validate(validator(), submitted));

        TokenValidator custom = validator();
        // setSubmit changes which parameter name turns checking on for a GET.
        custom.setSubmit("go");
        MockPageContext go = page("GET");
        ((MockHttpServletRequest) go.getRequest()).addParameter("go", "1");
        assertEquals("/error.jsp", validate(custom, go));
    }

    @Test
    public void errorPageComesFromTheContextParamOrIsRequired() throws Exception
    {
        TokenValidator noPage = new TokenValidator();
        noPage.setPageContext(page("POST"));
        // With neither the tag's error page nor the context parameter set, doStartTag throws
        // instead of forwarding.
        assertThrows(JspException.class, noPage::doStartTag);

        // The servlet context's errorPage parameter is used when the tag sets none. The POST still
        // fails because no token was written.
        context.addInitParameter("errorPage", "/refused.jsp");
        assertEquals("/refused.jsp", validate(new TokenValidator(), page("POST")));
    }

    @Test
    public void errorMessageIsPrintedEncodedOnce() throws Exception
    {
        session.setAttribute("ESEC_ERROR_MSG", "Bad <token> & \"more\"");
        ErrorMessage message = new ErrorMessage();
        message.setPageContext(page("GET"));
        assertEquals(Tag.SKIP_BODY, message.doStartTag());
        // <, >, & and the double quote are each HTML-encoded.
        assertEquals("Bad &lt;token&gt; &amp; &quot;more&quot;", response.getContentAsString());

        // A second run on a fresh response prints fixed text, so printing also removed the message
        // from the session.
        message.setPageContext(page("GET"));
        message.doStartTag();
        assertEquals("No Error Message Available", response.getContentAsString());
    }

    /** The tag library descriptor in the jar names each tag after its class. */
    @Test
    public void descriptorRegistersTheThreeTags() throws Exception
    {
        Document tld = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(getClass().getResourceAsStream("/META-INF/esec.tld"));
        assertEquals("urn:com.bribeno.esec:tags", tld.getElementsByTagName("uri").item(0).getTextContent());
        NodeList tags = tld.getElementsByTagName("tag");
        assertEquals(3, tags.getLength());
        for (int i = 0; i < tags.getLength(); i++)
        {
            Element tag = (Element) tags.item(i);
            // Loading each tag-class by name catches a handler that moved or was renamed. The
            // check after it ties each tag's name to the class's simple name.
            Class<?> handler = Class.forName(tag.getElementsByTagName("tag-class").item(0).getTextContent());
            assertTrue(Tag.class.isAssignableFrom(handler));
            assertEquals(handler.getSimpleName(), tag.getElementsByTagName("name").item(0).getTextContent());
        }
    }
}

/*
 * Checks SafeHTMLFilter and SafeCharFilter, which swap listed characters for safe spellings. It
 * also pins down null and unusual arguments, and that input needing no change comes back as the
 * very same object.
 */
package com.bribeno.esec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FiltersTest
{
    @Test
    public void htmlFilterReplacesUnsafeCharacters()
    {
        // The no-argument filter prefixes "FILTERED:" to changed output, while the null-argument
        // one adds nothing. Control characters become numeric entities.
        assertEquals("FILTERED:a&#60;b&#62;&#10;&#13;&#27;", new SafeHTMLFilter().filter("a<b>\n\r\u001B"));
        assertEquals("x&#60;y", new SafeHTMLFilter(null).filter("x<y"));
        String plain = "nothing to do";
        // No prefix is added when nothing changed, because the input object itself is returned.
        assertSame(plain, new SafeHTMLFilter().filter(plain));
    }

    @Test
    public void logFilterAndNonAsciiCharacters()
    {
        SafeCharFilter log = new SafeCharFilter(SafeCharFilter.unsafeDefaults, SafeCharFilter.safeASCIIValues, "");
        // A newline becomes {NL} and angle brackets become braced entity names.
        assertEquals("line{NL}{&lt;}tag{&gt;}", log.filter("line\n<tag>"));
        // characters outside ASCII become their lowercase hex code
        assertEquals("caf" + "e9" + "20ac", log.filter("caf\u00e9\u20ac"));
        assertThrows(NullPointerException.class, () -> log.filter(null));
        // A character list with no matching replacements trips a Java assert, so this check
        // depends on assertions being enabled in the test JVM.
        assertThrows(AssertionError.class, () -> new SafeCharFilter(new char[] { 'a' }, new String[0]));
    }
}

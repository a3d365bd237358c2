/*
 * Tests the DataValidator classes by giving each one strings it must accept and strings it must
 * reject. validate rejects by throwing DataValidationException and otherwise returns normally. The
 * accepts and rejects helpers loop over values, so one line covers many cases. A wrongly refused
 * value surfaces as the thrown exception, and a wrongly accepted one as an assertion named after
 * that value.
 */
package com.bribeno.esec.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataValidatorsTest
{
    private static void accepts(DataValidator v, String... values) throws DataValidationException
    {
        for (String value : values)
        {
            v.validate(value);
        }
    }

    private static void rejects(DataValidator v, String... values)
    {
        for (String value : values)
        {
            // The value serves as the assertion message, so a failure names the input that was let
            // through.
            assertThrows(value, DataValidationException.class, () -> v.validate(value));
        }
    }

    @Test
    public void whiteListPatterns() throws Exception
    {
        // The pattern must match the whole value: "abcd" fails though it starts with a match, and
        // "" fails the one-or-more quantifier.
        DataValidator generic = new GenericDataValidator("[a-c]+");
        accepts(generic, "abc");
        rejects(generic, "abcd", "");
        // An empty pattern is an argument error at construction, not a validation failure.
        assertThrows(IllegalArgumentException.class, () -> new GenericDataValidator(""));

        accepts(new AlphabeticDataValidator(), "abcXYZ");
        // Only ASCII letters pass, so "é" is refused, as is the empty value.
        rejects(new AlphabeticDataValidator(), "abc1", "é", "");
        accepts(new AlphanumericDataValidator(), "7", "a1B2");
        rejects(new AlphanumericDataValidator(), "a_1", "");
        // A letter must come first, then letters or digits, which is why "1a" fails.
        accepts(new AlphabeticAlphanumericDataValidator(), "a", "a1", "ab");
        rejects(new AlphabeticAlphanumericDataValidator(), "1a");
        accepts(new DecimalDataValidator(), "0123");
        rejects(new DecimalDataValidator(), "-1", "1.5");
        accepts(new IdentifierDataValidator(), "_", "a", "my_var2");
        rejects(new IdentifierDataValidator(), "1a", "a-b");
        // Groups may be split by dashes or spaces or not at all, but a dot in place of a dash and
        // parentheses are refused.
        accepts(new TelephoneNumberDataValidator(), "1234", "555-123-4567", "5551234567", "555 1234");
        rejects(new TelephoneNumberDataValidator(), "555-123.4567", "(555) 123-4567");
        // Five digits pass alone, or with four more joined by a dash or by nothing. A plus-four
        // part of three digits fails.
        accepts(new ZIPCodeDataValidator(), "12345", "12345-6789", "123456789");
        rejects(new ZIPCodeDataValidator(), "1234", "12345-678");
    }

    @Test
    public void emailAndItsTopLevelDomain() throws Exception
    {
        EmailDataValidator email = new EmailDataValidator();
        accepts(email, "john.doe@mail.example.com", "a_b@x.co");
        // Refused cases are a host with no dot, an empty local part, a space, and a one-letter
        // top-level domain. validateTLD answers the domain question alone as a boolean.
        rejects(email, "john@localhost", "@example.com", "a b@example.com", "a@example.c");
        assertTrue(email.validateTLD("a@example.museum"));
        assertFalse(email.validateTLD("a@example.c"));
    }

    @Test
    public void ssnFormatsAndZeroFields() throws Exception
    {
        SSNDataValidator ssn = new SSNDataValidator();
        // Dashes, spaces and no separator all pass. A field that starts with zeros but is not all
        // zeros is fine.
        accepts(ssn, "123-45-6789", "123 45 6789", "123456789", "001-01-0001");
        // mixed separators, bad format, then an all-zero field in each position
        rejects(ssn, "123-45 6789", "12-345-6789", "000-12-3456", "123-00-4567", "123-45-0000", "000120000");
    }

    @Test
    public void datesInEachOrder() throws Exception
    {
        // The order of letters in the format picks the field order, whatever their case. Months
        // may be numbers, abbreviations or full names, and years may have two or four digits.
        accepts(new DateDataValidator("mdy"), "03-11-2004", "3/1/04", "Feb 29 2000", "March.9.2004");
        accepts(new DateDataValidator("DMY"), "11.03.2004", "29 feb 2004");
        accepts(new DateDataValidator("ymd"), "2004/03/11", "2004-Dec-31");
        // month range, month length, leap years (1900 not, 2000 yes), syntax, unknown month name
        rejects(new DateDataValidator("mdy"), "13-01-2004", "04-31-2004", "02-29-1900", "3-1-12345", "Sept 1 2004");
        rejects(new DateDataValidator("dmy"), "31 Jun 2004");
        // delimiter, month field and format problems are argument errors
        DateDataValidator mdy = new DateDataValidator("mdy");
        // A date with no delimiter, two different delimiters, or a format that is not a
        // day-month-year order throws IllegalArgumentException instead of DataValidationException.
        assertThrows(IllegalArgumentException.class, () -> mdy.validate("20040311"));
        assertThrows(IllegalArgumentException.class, () -> new DateDataValidator("dmy").validate("3-1.2-2004"));
        assertThrows(IllegalArgumentException.class, () -> new DateDataValidator("yyyy").validate("2004-03-11"));
    }
}

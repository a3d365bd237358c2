package com.bribeno.esec.util.pvt;

import com.bribeno.esec.util.DataValidationException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Date utility class for validation and other checks.<p>
*
* This class serves as a repository for date manipulation. This class was
* created with the intent to keep application code as simple as possible by
* compartmentalizing complicated date manipulation in this class and no where
* else.<p>
*/
public class DateUtils {

   /** revision info */
   public static final transient String RCS_ID = "$Id: DateUtils.java,v 1.1 2013/08/30 15:30:17 devuser Exp $";

   /** Version id for serialization */
   private static final long serialVersionUID = 20051031L;

   /** tests against {y}{m}{d} */
   private static final String pattern_YMD_Numeric =
      "\\d?\\d?\\d?\\d([ ./-])[0|1]?[0-9]{1}\\1\\d{1,2}";
   /** tests against {d}{m}{y} */
   private static final String pattern_DMY_Numeric =
      "\\d{1,2}([ ./-])[0|1]?[0-9]{1}\\1\\d?\\d?\\d?\\d";
   /** tests against {m}{d}{y} */
   private static final String pattern_MDY_Numeric =
      "[0|1]?[0-9]{1}([ ./-])\\d{1,2}\\1\\d?\\d?\\d?\\d";

   /** To save typing and improve readability, set a regex string value here */
   private static final String monStr = "[a-jl-pr-vyA-JL-PR-VY]{3,}";
      /*
         Note that 'k', 'q', 'w', 'x' and 'z' are excluded from the list of
         legal characters.
      */

   /** tests against {y}{m}{d} (string month) */
   private static final String pattern_YMD_String = "\\d?\\d?\\d?\\d([ ./-])"
      + monStr + "\\1\\d{1,2}";
   /** tests against {d}{m}{y} (string month) */
   private static final String pattern_DMY_String = "\\d{1,2}([ ./-])"
      + monStr + "\\1\\d?\\d?\\d?\\d";
   /** tests against {m}{d}{y} (string month) */
   private static final String pattern_MDY_String = monStr + "([ ./-])\\d{1,2}"
      + "\\1\\d?\\d?\\d?\\d";

   //-------------------------------------------------------------------------
   //  methods - public
   //-------------------------------------------------------------------------
   /**
   * validates that a date is a date as defined by:<p>
   *   valid separators are
   *    <ul>
   *       <li>dash (-)
   *       <li>period(.)
   *       <li>forward slash (/)
   *       <li>space ( )
   *    </ul>
   *
   *   valid formats are:
   *    <ul>
   *       <li>m[m]{separator}d[d]{separator}[yy]yy
   *       <li>d[d]{separator}m[m]{separator}[yy]yy
   *       <li>[yy]yy{separator}m[m]{separator}d[d]
   *    </ul>
   * <pre>
   * Examples:
   *   03-11-2004
   *   3-11-2004
   *   3-1-2004
   *   3-1-04
   *   2004.03.11
   *   04.3.1
   *   February 11 2004
   *   Mar 09 2004
   * </pre>
   * (note "m" is month, "d" is day and "y" is year) with the caveat that valid
   * days depend on valid months. e.g. 01-230-2004 is not valid.
   *
   * @param   datestr   A string representing the date in one of the formats
   *                     listed above
   * @param   format - asserts that the date format being provided is in either
   *                   DMY, MDY or YMD format. Note that the parameters are not
   *                   case sensitive as these values will be lower-cased for
   *                   the comparison. If an unknown format type is provided as
   *                   a param, this method will throw an IllegalArgumentException.
   *
   * @throws  IllegalArgumentException  Thrown if the datestr has no usable
   *                                    delimiters or month, or if the format
   *                                    is unknown.<p>
   * @throws  DataValidationException   Thrown if the datestr and/or format
   *                                    string parameter supplied to the method
   *                                    is not a valid date.<p>
   */
   public static void validateDate(String datestr, String format) throws
      IllegalArgumentException, DataValidationException {

      // A null format throws NullPointerException at the lowercase call before any check runs.
      // isValid starts true, and each stage below throws once it has been cleared.
      boolean isValid = true;
      // first and last hold the first and last index of the chosen delimiter, so the middle field
      // is always substring(first+1, last). For "2004.03.11" they are 4 and 7.
      int first = 0, last = 0;

      //lowercase the format param to normalize compare
      String formatLower = format.toLowerCase();

      // search for valid date delimiters and set delimiter positions.
      // NOTE: it is assumed that each of these delimiters are valid date
      //       delimiters. see if condition. isValid references this condition.
      //       if this condition is reached, it means that the representation of
      //       the string date is OK.
      if ((first = datestr.indexOf('-')) != -1) {
         // Dash is tried before space, slash and period, and only the first kind present is used.
         // "11 Mar/2004" has one space, so first equals last and it is rejected although it also
         // holds a slash.
         last = datestr.lastIndexOf('-');
         // Equal positions mean the delimiter occurs only once, so there is no middle field.
         if (last == -1 || last == first) {
            isValid = false;
         }
      } else if ((first = datestr.indexOf(' ')) != -1) {
         last = datestr.lastIndexOf(' ');
         if (last == -1 || last == first) {
            isValid = false;
         }
      } else if ((first = datestr.indexOf('/')) != -1) {
         last = datestr.lastIndexOf('/');
         if (last == -1 || last == first) {
            isValid = false;
         }
      } else if ((first = datestr.indexOf('.')) != -1) {
         last = datestr.lastIndexOf('.');
         if (last == -1 || last == first) {
            isValid = false;
         }
      } else {
         // No supported delimiter at all, as in "20040311".
         isValid = false;
      }

      // Delimiter problems are reported before the format is checked, so a bad date string with an
      // unknown format gives the delimiter message.
      if (!isValid) {
         throw new IllegalArgumentException("Error with delimiter in inputStr "
            +"\"" + datestr + "\".");
      }

      // define variables for tracking format and month type
      boolean isYMD = false;
      boolean isDMY = false;
      boolean isMDY = false;
      boolean monthIsNumeric = true;
      int year = 0, month = 0, day = 0;
      String monthString = null, yearString = null, dayString = null;

      // Fields are cut by delimiter position only, so extra delimiters stay inside the month
      // field. In "2004-03-11-1" first is 4 and last is 10, and the month field "03-11" then fails
      // the month check below.
      if (formatLower.equals("ymd")) {
         isYMD = true;
         yearString = datestr.substring(0, first);
         monthString = datestr.substring(first+1, last);
         dayString = datestr.substring(last+1);
      } else if (formatLower.equals("dmy")) {
         isDMY = true;
         yearString = datestr.substring(last+1);
         monthString = datestr.substring(first+1, last);
         dayString = datestr.substring(0, first);
      } else if (formatLower.equals("mdy")) {
         isMDY = true;
         yearString = datestr.substring(last+1);
         monthString = datestr.substring(0, first);
         dayString = datestr.substring(first+1, last);
      } else {
         throw new IllegalArgumentException("Invalid format provided "
            +"\"" + formatLower + "\".");
      }

      // assign month value.  if month is numeric, get parseInt;
      // if month is alphabetic, get monthStringToInt
      if (isASCIIAlphabetic(monthString)) {
         // An empty month field counts as alphabetic because the letter loop never runs, and
         // monthStringToInt then gives -1. The string patterns need at least three letters, so
         // "2004--11" ends as a syntax error (code 3).
         month = monthStringToInt(monthString);
         monthIsNumeric = false;
      } else if (isNumeric(monthString)) {
         // The numeric patterns let through month values 0 to 19, and isDateValid later rejects 0
         // and anything above 12.
         month = convertToInt(monthString);
         monthIsNumeric = true;
      } else {
         isValid = false;
      }

      if (isValid) {
         // proceed to parse
      } else {
         throw new IllegalArgumentException("Error with month in inputStr: "
            +"\"" + monthString + "\".");
      }

      // define the regex pattern and matcher.
      Pattern pattern = null;
      Matcher myMatcher = null;

      // now that we know 1) the format, and 2) the month type, get the proper
      // regex rule.
      if (isYMD) {
         // matches() must cover the whole string. The back-reference \1 forces both separators to
         // be the same character, and the year field takes one to four digits.
         if (monthIsNumeric) {
            pattern = Pattern.compile(pattern_YMD_Numeric);
         } else {
            pattern = Pattern.compile(pattern_YMD_String);
         }
      } else if (isDMY) {
         if (monthIsNumeric) {
            pattern = Pattern.compile(pattern_DMY_Numeric);
         } else {
            pattern = Pattern.compile(pattern_DMY_String);
         }
      } else if (isMDY) {
         if (monthIsNumeric) {
            pattern = Pattern.compile(pattern_MDY_Numeric);
         } else {
            pattern = Pattern.compile(pattern_MDY_String);
         }
      } else {
         throw new IllegalArgumentException("Error with date format. It does "
             + "not conform to any of the known formats.");
      }

      // declare errorCode to track which error is flagged
      int errorCode = 0;

      // now that we have a pattern and a matcher, test compliance.
      myMatcher = pattern.matcher(datestr);
      myMatcher.reset();
      boolean matchFound = false;
      if (myMatcher.matches()) {
         matchFound = true;
      }

      if (matchFound) {
         // After a match, day and year are runs of one to two and one to four digits. Only a month
         // name that monthStringToInt does not know, such as "Sept", gives -1 here. The year is
         // used as written with no century added, so "3-1-04" is checked as year 4.
         year = convertToInt(yearString);
         day = convertToInt(dayString);

         if (month == -1 || year == -1 || day == -1) {
            isValid = false;
            errorCode = 1;
         }
         if (isValid) {
            // Range and month length are checked here. 2-29-1900 fails because 1900 is not a leap
            // year, while 2-29-2000 passes.
            if (!isDateValid(month, day, year)) {
               isValid = false;
               errorCode = 2;
            }
         }
      } else {
         isValid = false;
         errorCode = 3;
      }

      if (!isValid) {
          String error = "Error in date string: ";

          switch (errorCode) {
          // Month is tested first, so only one field is named even when more than one is -1.
          case 1: if (month == -1) {
                     error += "month provided " + "\"" + monthString;
                  } else if (day == -1) {
                     error += "day provided " + "\"" + dayString;
                  } else {
                     error += "year provided " + "\"" + yearString;
                  }
                  error += "\" is not valid.";
                  break;
          case 2: error += "date provided " + "\"" + datestr + "\" is not "
                  + "a valid date.";
                  break;
          case 3: error += "either date provided " + "\"" + datestr
                  + "\" or format " + "\"" + formatLower + "\" contain a "
                  + "syntax error.";
                  break;
          }
          // Content failures use DataValidationException, while delimiter, month-field and format
          // problems above use IllegalArgumentException.
          throw new DataValidationException(error);
      }
   } //param validateDate( datestr, format)


   //-------------------------------------------------------------------------
   //  methods - utility
   //-------------------------------------------------------------------------
   /**
   * a wrapper for Integer.parseInt() which allows a failure and returns -1
   *
   * @param  number   A string representing the possible numerical int.<p>
   * @return The numerical value or -1 if the string is not numeric
   */
   private static int convertToInt(String number) {
      Integer parsed = null;
      try {
         // Empty text, null and values beyond int range all land in the catch and give -1. A
         // leading sign is accepted by the parse, so "-1" itself cannot be told apart from the
         // failure marker.
         parsed = new Integer(number);
      } catch(NumberFormatException e) {
         return -1;
      }
      return parsed;
   } //param private int convertToInt( String number)


   /**
   * Returns true if the passed string contains only ASCII alphabetical characters.
   *
   * @param  str  The string to be checked.<p>
   * @return True or false based on whether the characters are ASCII alphabetical.
   */
   private static boolean isASCIIAlphabetic(String str) {
      char myLetter;
      // An empty string returns true because the loop body never runs.
      for (int i = 0;  i < str.length();  i++) {
         myLetter = str.charAt( i);
         // This is one range from 'A' to 'z', which also admits the six characters between 'Z' and
         // 'a', such as '[' and '_'.
         if (!(myLetter >= 'A' && myLetter <= 'z')) {
           return false;
         }
      } //for ints i
      return true;
   } //param private boolean isASCIIAlphabetic( String str)


   /**
   * Returns true if the passed string contains only numeric characters.
   *
   * @param  str  The string to be checked.<p>
   * @return True or false based on whether the characters are numerals.
   */
   private static boolean isNumeric(String str) {
      // Character.isDigit accepts Unicode digits, while \d in the patterns matches only '0'-'9'.
      // An empty string returns true.
      for (int i = 0; i < str.length(); i++)
         if (!Character.isDigit(str.charAt(i)))
            return false;
      return true;
   } //param private boolean isNumeric( String str)

   /**
   * Given a string month (January, February, etc) return the correlating
   * numerical month value. -1 is returned if the month string cannot be
   * identified. The string match test passes for MMM and MMMM.
   *
   * @param   month   A string representing the month name
   * @return  An int representing the numerical month value or -1 if unknown
   */
   private static int monthStringToInt(String month) {
       int monthNum = -1;
       if (!(null == month || month.equals(""))) {
           // After lowercasing, only the exact three-letter abbreviations and full names match.
           // "Sept" or "Febr" give -1.
           month = month.toLowerCase();
           if (month.equals("jan") | month.equals("january")) {
               monthNum = 1;
           } else if (month.equals("feb") | month.equals("february")) {
               monthNum = 2;
           } else if (month.equals("mar") | month.equals("march")) {
               monthNum = 3;
           } else if (month.equals("apr") | month.equals("april")) {
               monthNum = 4;
           } else if (month.equals("may") | month.equals("may")) {
               monthNum = 5;
           } else if (month.equals("jun") | month.equals("june")) {
               monthNum = 6;
           } else if (month.equals("jul") | month.equals("july")) {
               monthNum = 7;
           } else if (month.equals("aug") | month.equals("august")) {
               monthNum = 8;
           } else if (month.equals("sep") | month.equals("september")) {
               monthNum = 9;
           } else if (month.equals("oct") | month.equals("october")) {
               monthNum = 10;
           } else if (month.equals("nov") | month.equals("november")) {
               monthNum = 11;
           } else if (month.equals("dec") | month.equals("december")) {
               monthNum = 12;
           }
       }
       return monthNum;
   } //param private int monthStringToInt( String month)


   /**
    * Determines whether the given year is a leap year. Years before 1582
    * use the plain every-fourth-year rule.
    *
    * @param year - the year, as an int
    * @return - true or false, depending on whether the year is a leap year
    */
   private static boolean isLeapYear( int year) {
       // Negative years are shifted by one before the every-fourth-year rule, so -1 counts as leap
       // and -4 does not.
       if ( year < 0) {
           return ((year + 1) % 4 == 0);
       } else if ( year < 1582) {
           // Years 0 to 1581 use every fourth year, so 1500 is a leap year here.
           return (year % 4 == 0);
       } else if ( year % 4 != 0) {
           // From 1582 the century rule applies: 1900 is not a leap year, 2000 is.
           return false;
       } else if ( year % 100 != 0) {
           return true;
       } else if ( year % 400 != 0) {
           return false;
       } else if ( year % 3200 != 0) {
           // Multiples of 3200 fall through to false, so 3200 is a common year while 2400 is a
           // leap year.
           return true;
       } else {
           return false;
       }
   } //param private boolean isLeapYear( int year)

   /**
    * Checks whether the given month, day and year form a valid date.
    *
    * @param month - number of the month
    * @param day - number of the day
    * @param year - number of the year
    *
    * @return true or false based on whether the passed args constitute a valid date
    */
   private static boolean isDateValid( int month, int day, int year){
       boolean dateOK = true;
       // Month must be 1 to 12 and day 1 to 31 before month length is checked. Months other than
       // February and the four 30-day months allow 31.
       if ( month < 1 || month > 12){
           dateOK = false;
       } else {
           if (day < 1 || day > 31) {
           dateOK = false;
           } else {
               // April, June, September and November have 30 days.
               if ( month == 4 || month == 6 || month == 9 || month == 11) {
                   if ( day > 30) {
                       dateOK = false;
                   }
               } else if ( month == 2){
                   if(isLeapYear(year)) {
                       if ( day > 29) {
                           dateOK = false;
                       }
                   } else if ( day > 28) {
                           dateOK = false;
                   }
               }
           }
       }
       return dateOK;
   } //end private boolean isDateValid( int month, int day, int year)

} // end of class DateUtils

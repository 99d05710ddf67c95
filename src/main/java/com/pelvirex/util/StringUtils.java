/*
 * Provides string helpers layered on commons-lang StringUtils, which this class extends so
 * inherited methods such as join, isWhitespace, isAsciiPrintable and abbreviate are called
 * unqualified. The core is regex splitting that can ignore delimiters inside quotes: the
 * boolean-first split overloads funnel into splitBySpecificDelimiter, then add a second delimiter
 * pass, trimming and quote stripping. The rest strip quotes, trim, shorten text, decode URLs,
 * filter non-ASCII characters and mask values.
 */
package com.pelvirex.util;

import com.pelvirex.collector.exception.MIRuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.text.StrBuilder;

public class StringUtils extends org.apache.commons.lang.StringUtils {
    
    /**
     * The lookahead requires an even number of quote characters from the delimiter to the line
     * end, so a delimiter inside a quoted section, with an odd count after it, does not match;
     * spaces around a match are consumed. Double and single quotes are counted together. Example:
     * a, "b, c", d gives a, "b, c" and d.
     */
    public static final String splitConsideringQuotesPattern = "\\s*%s\\s*(?=([^\"']*[\"'][^\"']*[\"'])*[^\"']*$)";
    
    public static String[] split(String line, String delimeter, boolean skipInQuotes) {
        if (line == null || delimeter == null)
            throw new IllegalArgumentException(String.format("Cannot split '%s' by '%s'", line, delimeter));
        // The delimiter is quoted literally, so characters such as | or . split as plain text;
        // String.split drops trailing empty strings.
        String regex = skipInQuotes ?
                String.format(splitConsideringQuotesPattern, Pattern.quote(delimeter))
                : Pattern.quote(delimeter);
        return line.split(regex);
    }

    public static String[] split(String line, boolean skipInQuotes, String additionalDelimiter) {
        String[] lines = split(line, skipInQuotes);

        if(additionalDelimiter == null || additionalDelimiter.isEmpty()) return lines;

        List<String> afterAdditionalSplitting = new ArrayList<>();

        for(String l : lines){
            // Each part is split again by additionalDelimiter as a raw regex without quote
            // awareness; e.g. a~b,c with ~ gives a, b and c.
            afterAdditionalSplitting.addAll(Arrays.asList(l.split(additionalDelimiter)));
        }
        lines = new String[afterAdditionalSplitting.size()];
        return afterAdditionalSplitting.toArray(lines);
    }

    public static String[] split(String line, boolean skipInQuotes) {
        // The default delimiter is a comma not preceded by a backslash, so an escaped \, stays
        // inside its field.
        return splitBySpecificDelimiter(line, skipInQuotes, "(?<!\\\\),");
    }

    public static String[] split(String line, boolean skipInQuotes, boolean stripQuotes, boolean trim) {
        // Splits on unescaped commas, then on ~.
        String[] lines = split(line, skipInQuotes, "~");

        if (stripQuotes || trim) {
            for (int i = 0; i < lines.length; i++) {
                // Trimming runs before stripping, so quotes hidden behind spaces are still
                // reached; only one quote character at each end is removed.
                if (trim)
                    lines[i] = lines[i].trim();
                if (stripQuotes)
                    lines[i] = lines[i].replaceAll("^[\"']|[\"']$", "");
            }
        }

        return lines;
    }

    public static String[] splitBySpecificDelimiter(String line, boolean skipInQuotes, String delimiter) {
        if (line == null)
            throw new IllegalArgumentException("Cannot split null String");
        // Unlike split(String, String, boolean), the delimiter here is used as a regex, not
        // quoted.
        String regex =  skipInQuotes ?
                String.format(splitConsideringQuotesPattern, delimiter)
                : delimiter;
        return line.split(regex);
    }

    public static List<String> stripQuotes(List<String> strList) {
        return stripQuotes(strList, true);
    }
    
    public static List<String> stripQuotes(List<String> strList, boolean surroundingOnly) {
        if (null == strList)
            return null;
        List<String> res = new ArrayList<>(strList.size());
        for (String str : strList)
            res.add(stripQuotes(str, surroundingOnly));
        return res;
    }
    
    public static String[] stripQuotes(String[] strArray) {
        return stripQuotes(strArray, true);
    }
    
    public static String[] stripQuotes(String[] strArray, boolean surroundingOnly) {
        if (null == strArray)
            return null;
        String[] output = new String[strArray.length];
        for (int i = 0; i < strArray.length; i++)
            output[i] = stripQuotes(strArray[i], surroundingOnly);
        return output;
    }
    
    public static String stripQuotes(String str) {
        return stripQuotes(str, true);
    }
    
	public static String stripQuotes(String str, boolean surroundingOnly) {
	    if (null == str)
	        return null;
	    // One leading and one trailing quote of either kind are removed independently, so 'x"
	    // becomes x; otherwise every quote character is removed.
	    if (surroundingOnly)
	        return str.replaceAll("^[\"']|[\"']$", "");
	    return str.replaceAll("[\"']", "");
	}
    
    /** Returns original array or null if it is null. */
    public static String[] trim(String[] strArray) {
        if (strArray == null)
            return null;
        // The array is changed in place; a null element throws NullPointerException.
        for (int i = 0; i < strArray.length; i++)
            strArray[i] = strArray[i].trim();
        return strArray;
    }
    
    public static List<String> trim(List<String> strList) {
        // Returns a new list, unlike the array overload; a null list throws.
        List<String> res = new ArrayList<>(strList.size());
        for (String str : strList)
            res.add(str.trim());
        return res;
    }
    
    /** Removes spaces from the beginning and end of the string. */
    public static String trimOnlySpace(String str) {
    	// Only ASCII spaces are removed; tabs and newlines stay.
    	return str.replaceAll("^ *| *$", "");
    }

    /** Trims str to size chars. */
    public static String trimToSize(String str, int chars) {
    	return org.apache.commons.lang.StringUtils.abbreviate(str, chars);
    }
    
    /** Trims str to maxLines non-blank lines or maxChars chars (whatever less). */
    public static String trimToSize(String str, int maxLines, int maxChars) {
        StrBuilder res = new StrBuilder();
        Scanner scanner = new Scanner(str);
        int linesCount = 0;
        // Collection stops after maxLines non-blank lines or once the text reaches maxChars;
        // abbreviate then cuts to maxChars with an ellipsis. Example: maxLines 2 over lines a,
        // blank, b, c keeps a and b.
        while (scanner.hasNextLine() && linesCount < maxLines && res.length() < maxChars) {
            String line = scanner.nextLine();
            if (!isWhitespace(line)) {
                // appendln adds a line separator after each line; the final trim removes the last
                // one.
                res.appendln(line);
                linesCount++;
            }
        }
        scanner.close();
        return org.apache.commons.lang.StringUtils.abbreviate(res.toString().trim(), maxChars);
    }

    public static String join(Object[] array) {
        return join(array, ", ");
    }

    public static String join(Collection<?> collection) {
        return join(collection, ", ");
    }
    
    public static String urlDecode(String url) {
        try {
            // UTF-8 is a standard charset on every JVM, so the wrapping branch is not expected to
            // run; malformed % escapes still throw IllegalArgumentException from URLDecoder.
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MIRuntimeException(e);
        }
    }
    
    /** Returns <code>true</code> if string is null, empty or consists of whitespace only characters. */
    public static boolean isNullOrWhitespace(String str) {
        return str == null || isWhitespace(str);
    }
    
    public static String unescapeHtml(String escapedStr) {
        return StringEscapeUtils.unescapeHtml(escapedStr);
    }
    
    public static boolean isAllValuesEmpty(String[] row) {
        // A null or zero-length row counts as not empty; a null element throws.
        if (row == null || row.length == 0)
            return false;
        for (String element : row) {
            if (!element.isEmpty())
                return false;
        }
        return true;
    }
    
    /**
     * Returns a string where all non-ASCII characters are replaced with 
     * {@code replacement}.<br>
     * A null, empty or whitespace-only {@code str} is returned unchanged.<br>
     * 
     * @param str - {@link String} to replace
     * @param replacement - {@link String} with this replacement
     * @return {@link String}
     */
    public static String replaceNonAsciiPrintable(String str, String replacement){
        // Strings already printable ASCII return unchanged; otherwise only characters outside
        // ASCII are replaced, so ASCII control characters survive.
        if (isNullOrWhitespace(str) || isAsciiPrintable(str))
            return str;
        return str.replaceAll("[^\\p{ASCII}]", replacement);
    }
  
    /**
     * Removes all non-ASCII characters 
     * in this {@code string}.<br>
     * 
     * @param str - {@link String}
     * @return {@link String}
     */
    public static String removeNonAsciiPrintable(String str){
        return replaceNonAsciiPrintable(str, "");
    }
    
    /**
     * Return String with stars "*"
     */
    public static String hideString(String value) {
    	return hideString(value, "*");
    }
    
    public static String hideString(String value, String hideVal) {
    	if (isNullOrWhitespace(value)) {
    		return "";
    	}
    	// '.' does not match line terminators, so newlines stay; "ab\ncd" becomes "**\n**".
    	return value.replaceAll(".", hideVal);
    }
}

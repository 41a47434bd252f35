package com.valmeno.utilsspring.utils.common;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.util.StringList;

public class ParserUtils {
	static final String ATTRIBUTE = "attribute";

	/**
	 * Removes the single(') and double(") quotation marks at the beginning and
	 * at the end of the string.
	 * 
	 * @param value
	 *            The string to strip
	 * @return {@code String}
	 */
	public static String getValueWithoutQuotationMarks(String value) {
		if (value == null) {
			return null;
		}
		// A length over 1 keeps a lone quote character as is. Mismatched quotes such as 'a" are
		// also kept.
		if (value.length() > 1 && ((value.startsWith("'") && value.endsWith("'")) || (value.startsWith("\"") && value.endsWith("\"")))) {
			return value.substring(1, value.length() - 1);
		} else {
			return value;
		}
	}

	/**
	 * Returns the attributes from map depicted in form "attribute[AttrName]"
	 *
	 * @param data
	 *            The map attributes of which will be analyzed
	 * @return {@code StringList}
	 */
	public static StringList getAttributeNames(Map data) {
		// The $ anchor excludes keys with a suffix, such as "attribute[a].value". ".+" excludes
		// "attribute[]".
		return (StringList) data.keySet().stream().filter(name -> ((String) name).matches("^attribute\\[.+\\]$"))
				.collect(Collectors.toCollection(StringList::new));
	}

	public static boolean filterByMQLPattern(String mqlPattern, String value) {
		// Comma-separated alternatives, each matched against the whole value: "A*, B?" matches
		// "Abc" and "B1".
		String javaPattern = parseMQLPattern(mqlPattern).stream().collect(Collectors.joining("|"));
		Pattern pattern = Pattern.compile(javaPattern);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}

	public static List<String> parseMQLPattern(String mqlPattern) {
		return Stream.of(mqlPattern.split(",")).map(String::trim).map(ParserUtils::mqlPatternToJava)
				.collect(Collectors.toList());
	}

	public static String mqlPatternToJava(String mqlPattern) {
		// Closes the quote around each wildcard: "a*b" becomes "\Qa\E.*\Qb\E".
		return Pattern.quote(mqlPattern).replace("*", "\\E.*\\Q").replace("?", "\\E.{1}\\Q");
	}

	/**
	 * A limit of zero or less means no limit.
	 */
	public static <T> Stream<T> addMoreThanZeroLimit(int limit, Stream<T> stream) {
		return limit > 0 ? stream.limit(limit) : stream;
	}

}

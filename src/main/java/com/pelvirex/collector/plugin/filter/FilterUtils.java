/*
 * Turns a textual filter expression into comparison criteria and a postfix ordering of its AND/OR
 * connectors. divideFilters collapses whitespace and cuts the text into comparison strings, AND/OR
 * tokens and single bracket tokens. extractFilterCriteria stores that token list per thread and
 * returns only the comparisons, which parseCriteria splits into field, operator and value.
 * parseFilterToPolishForm later reorders the stored tokens with fromInfixToPostfix, so it depends
 * on an earlier extractFilterCriteria call on the same thread.
 */
package com.pelvirex.collector.plugin.filter;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.dimensions.AbstractVariable;
import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterUtils {

	/**
	 * The lookahead accepts a match only when an even number of quote characters follows it, which
	 * keeps connectors inside quoted text from matching; divideFilters applies these patterns to a
	 * five-character window, so it also tracks quotes itself with isQuote.
	 */
	private static final Pattern AND_REGEX = Pattern.compile("\\s+AND\\s+(?=([^\"']*[\"'][^\"']*[\"'])*[^\"']*$)",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern AMP_REGEX = Pattern.compile("\\s+&\\s+(?=([^\"']*[\"'][^\"']*[\"'])*[^\"']*$)",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern OR_REGEX = Pattern.compile("\\s+OR\\s+(?=([^\"']*[\"'][^\"']*[\"'])*[^\"']*$)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Group 1 lazily takes the field up to the first operator, group 2 the operator and group 3
	 * the rest; since ">=" and "<=" are tried before ">" and "<", "a >= 5" gives ">=" with value 5
	 * rather than ">" with "= 5".
	 */
	private static final Pattern FILTER_REGEX = Pattern.compile(
			"(.*?)\\s*(>=|>|==|<=|<|!=|(?:(?:\\sis|\\s*is\\s*not)))\\s*(.*)", Pattern.CASE_INSENSITIVE);

	/**
	 * divideFilters looks for these as substrings of its window to tell that a comparison has
	 * started; getOperatorSigns joins them for error messages.
	 */
	private static final String[] OPERATOR_SIGNS = new String[] { "==", "!=", "<", "<=", ">", ">=", "is", "is not" };

	private static final String LEFT_BRACKET = "(";

	private static final String RIGHT_BRACKET = ")";

	private static Logger logger = LoggerFactory.getLogger(FilterUtils.class);

	/**
	 * Per-thread state: extractFilterCriteria overwrites it and parseFilterToPolishForm reads it,
	 * so calls from several threads each keep their own tokens.
	 */
	private static ThreadLocal<List<String>> devidedFilters = ThreadLocal.withInitial(ArrayList::new);

	/**
	 * Each comparison string becomes one FilterCriteria in input order, without its AND/OR
	 * structure; one unparsable comparison aborts the whole call.
	 */
	public static List<FilterCriteria> parseFilterCollection(String filterCollection,
			List<AbstractVariable> variables) throws Exception {
		List<FilterCriteria> filters = new ArrayList<FilterCriteria>();
		List<String> filterStrings = extractFilterCriteria(filterCollection);
		for (String filterString : filterStrings) {
			FilterCriteria criteria = parseCriteria(filterString, variables);
			filters.add(criteria);
		}
		return filters;
	}

	/**
	 * Ignores its argument and converts the tokens left by this thread's last extractFilterCriteria
	 * call, so that call must come first.
	 */
	public static List<String> parseFilterToPolishForm(String filterCollection) throws Exception {

		// fromInfixToPostfix adds '|' sentinels to the list it receives, so this thread's stored
		// token list gains them as well.
		return fromInfixToPostfix(devidedFilters.get());
	}

	private static String getOperatorSigns() {
		String operatorSigns = "";
		for (int i = 0; i < OPERATOR_SIGNS.length; i++) {
			if (i != OPERATOR_SIGNS.length - 1) {
				operatorSigns += OPERATOR_SIGNS[i].toLowerCase() + ", ";
			} else {
				operatorSigns += OPERATOR_SIGNS[i].toLowerCase();
			}
		}
		return operatorSigns;
	}

	private static FilterCriteria parseCriteria(String filterString, List<AbstractVariable> variables) {
		Matcher matcher = FILTER_REGEX.matcher(filterString);

		if (matcher.matches()) {
			String field = matcher.group(1).trim();
			// Surrounding double quotes are removed, so "\"my field\" == 1" gives the field my
			// field.
			field = field.replaceAll("^\"|\"$", "").trim();
			String comparator = matcher.group(2).trim();
			String value = matcher.group(3).trim();

			// replace custom variables with its expression string e.g. trx == tb_trx
			Pattern p = Pattern.compile("[\"'].*[\"']|\\d+\\.?\\d+");

			// Quoted values and numbers of two or more digits, such as 42 or 3.5, skip alias
			// lookup; anything else, including a one-digit number, is replaced by the first
			// variable whose alias equals it.
			if (variables != null && variables.size() != 0 && !p.matcher(value).matches()) {
				for (AbstractVariable variable : variables) {
					String alias = variable.getAlias();
					if (value.equals(alias)) {
						value = variable.getExpressionStr();// it is a substitution for match with tb_trx
						break;
					}
				}
			}

			// Only values wrapped in single quotes go to stripQuotes; a double-quoted value is
			// kept as written.
			if (!value.isEmpty() && value.length() > 1) {
				String quote = "'";
				String firstSymbol = value.substring(0, 1);
				String lastSymbol = value.substring(value.length() - 1, value.length());
				if (quote.equals(firstSymbol) && quote.equals(lastSymbol)) {
					value = StringUtils.stripQuotes(value);
				}
			}

			// Field and comparator must be non-empty; an empty value is allowed and stored as
			// null.
			if (!StringUtils.isEmpty(comparator) && !StringUtils.isEmpty(field)) {
				FilterCriteria criteria = new FilterCriteria();
				CompareOperator mode = CompareOperator.parseSign(comparator.toLowerCase());
				if (mode != null) {
					// only is [not] null is allowed
					if ((mode == CompareOperator.IS_NULL || mode == CompareOperator.IS_NOT_NULL)
							&& !value.toLowerCase().equals("null")) {
						throw new MIRuntimeException("Wrong MIQL syntax, you should use is [not] null");
					}
					criteria.setField(field);
					criteria.setCompareOperator(mode);
					if (value.equals("")) {
						value = null;
					}
					criteria.setValue(value);
					return criteria;
				} else {
					throw new RuntimeException(
							"Can't parse operator: " + comparator + ". Valid operators are " + getOperatorSigns());
				}
			} else {
				throw new RuntimeException("Required filter parameter missed: " + filterString);
			}
		} else {
			throw new RuntimeException(
					"Can't parse filter string: " + filterString + ". Valid operators are " + getOperatorSigns());
		}

	}

	/**
	 * Replaces this thread's token list with the new split and drops the connector and bracket
	 * tokens that divideFilters emits.
	 */
	public static List<String> extractFilterCriteria(String filters) throws Exception {
		Pattern p = Pattern.compile("or|OR|and|AND|\\(|\\)");
		List<String> result = new ArrayList<String>();
		devidedFilters.set(divideFilters(filters));
		for (String s : devidedFilters.get()) {
			if (p.matcher(s).matches()) {
				continue;
			} else {
				result.add(s);
			}
		}
		return result;
	}

	private static List<String> divideExternalFilters(String filters) {
		String[] parts = filters.split("&");
		return Arrays.asList(parts);
	}

	/**
	 * Example: "(a == 1 OR b == 2) AND c == 3" gives (, a == 1, OR, b == 2, ), AND, c == 3;
	 * unequal counts of '(' and ')' throw MIException.
	 */
	public static List<String> divideFilters(String filters) throws Exception {
		String checkFilters = checkFilters(filters);
		// Input such as "a=12&b=34", pairs joined by a bare '&', is split on '&' alone and skips
		// the scan below; the test runs on the raw input, not the collapsed copy.
		Pattern pattern = Pattern.compile("([\\w\\s]+=[\\w\\s]+)\\w(?=&)(&(?=\\w)([\\w\\s]+=[\\w\\s]+))*");
		if (pattern.matcher(filters).matches()) {
			return divideExternalFilters(filters);
		}
		List<String> filterParts = new ArrayList<String>();
		int startPosition = 0;
		boolean isOperator = false;
		boolean isQuote = false;
		// With whitespace collapsed, " AND " fills the window exactly, while " OR " and " & "
		// match one or two positions earlier, hence the different cut offsets below; text after
		// the last split is added after the loop.
		for (int i = 0; i < checkFilters.length() - 5; i++) {
			String quote = checkFilters.substring(i, i + 1);
			Pattern p = Pattern.compile("[\"']");
			// A quote opens quoted text, and a later quote closes it only if isEndQuote agrees, so
			// the apostrophe in 'O'Brien' leaves the text open.
			if (p.matcher(quote).matches() && !isQuote) {
				isQuote = true;
			} else if (p.matcher(quote).matches() && isQuote && isEndQuote(checkFilters, i)) {
				isQuote = false;
			}
			String shortBuffer = checkFilters.substring(i, i + 5);
			// isOperator records that an operator sign appeared since the last split, so a
			// connector splits only after a comparison has begun.
			if (!isOperator) {
				for (String sign : OPERATOR_SIGNS) {
					if (shortBuffer.toLowerCase().contains(sign)) {
						isOperator = true;
						break;
					}
				}
			}
			// For "a == 1 AND b" the match is at i=6: the part is text[0,6), "a == 1", and the
			// next part starts after the trailing space.
			if (AND_REGEX.matcher(shortBuffer).find() && isOperator && !isQuote) {
				String longBuffer = checkFilters.substring(startPosition, i).trim();
				filterParts.add(longBuffer);
				filterParts.add("AND");
				startPosition = i + 5;
				isOperator = false;
			}
			// In "a == 1 & b" the window " 1 & " matches at i=4; i+2 ends the part after "1" and
			// i+4 skips " & ".
			if (AMP_REGEX.matcher(shortBuffer).find() && isOperator && !isQuote) {
				String longBuffer = checkFilters.substring(startPosition, i + 2).trim();
				filterParts.add(longBuffer);
				filterParts.add("AND");
				startPosition = i + 4;
				isOperator = false;
			}
			// The window "1 OR " starts on the comparison's last character, so i+1 keeps it and
			// i+5 skips " OR ".
			if (OR_REGEX.matcher(shortBuffer).find() && isOperator && !isQuote) {
				String longBuffer = checkFilters.substring(startPosition, i + 1).trim();
				filterParts.add(longBuffer);
				filterParts.add("OR");
				startPosition = i + 5;
				isOperator = false;
			}
		}
		filterParts.add(checkFilters.substring(startPosition, checkFilters.length()).trim());
		List<String> tempFilters = new ArrayList<String>();
		// Leading '(' and trailing ')' become separate tokens: "((a == 1" gives (, (, a == 1 and
		// "b == 2))" gives b == 2, ), ); brackets elsewhere stay in the text.
		for (String part : filterParts) {
			String filterCriteria = "";
			String tempString = part;
			if (part.startsWith(LEFT_BRACKET)) {
				tempFilters.add(LEFT_BRACKET);
				for (int i = 0; i < part.length(); i++) {
					tempString = part.substring(i + 1, part.length());
					if (tempString.startsWith(LEFT_BRACKET)) {
						tempFilters.add(LEFT_BRACKET);
						continue;
					}
					break;
				}
			}
			// A part that is just ')' leaves filterCriteria empty because the loop does not run
			// for one character; that empty token is removed below.
			if (tempString.endsWith(RIGHT_BRACKET)) {
				List<String> rBrackets = new ArrayList<String>();
				rBrackets.add(RIGHT_BRACKET);
				for (int i = tempString.length() - 1; i > 0; i--) {
					String s = tempString.substring(0, i);
					if (s.endsWith(RIGHT_BRACKET)) {
						rBrackets.add(RIGHT_BRACKET);
						continue;
					}
					filterCriteria = s;
					break;
				}
				tempFilters.add(filterCriteria);
				tempFilters.addAll(rBrackets);
			} else {
				tempFilters.add(tempString);
			}
		}

		// Empty tokens from bracket peeling are dropped; an empty input ends as an empty list.
		Iterator<String> iterator = tempFilters.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().isEmpty()) {
				iterator.remove();
			}
		}
		filterParts.clear();
		filterParts.addAll(tempFilters);
		return filterParts;
	}

	/**
	 * Scanning forward, a word character or single quote before " and", " or" or " &" means the
	 * quote lies inside the value; a quote at the very end always closes.
	 */
	private static boolean isEndQuote(String filters, int index) {
		String checkedString = filters.substring(index + 1, filters.length());
		boolean isEnd = true;
		if (checkedString.isEmpty()) {
			return true;
		}
		for (int i = 0; i < checkedString.length(); i++) {
			if (checkedString.substring(i, i + 1).matches("\\w") || "'".equals(checkedString.substring(i, i + 1))) {
				isEnd = false;
				break;
			}
			String buffer = checkedString.substring(i, i + 4).toLowerCase();
			if (buffer.contains(" and") || buffer.contains(" or") || buffer.contains(" &")) {
				break;
			}
		}
		return isEnd;
	}

	/**
	 * Only bracket counts are compared, not their nesting order.
	 */
	private static String checkFilters(String filters) throws MIException {
		if (countLetter(filters, "(") != countLetter(filters, ")")) {
			throw new MIException("Your filter is missing brackets.");
		}
		String newFilter = filters.replaceAll("\\s+", " ").trim();
		return newFilter;
	}

	private static int countLetter(String valueString, String letter) {
		int result = 0;
		for (int i = 0; i < valueString.length(); i++) {
			String character = valueString.substring(i, i + 1);
			if (letter.equals(character)) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Shunting-yard conversion with AND binding tighter than OR; each token loops until it either
	 * moves one stacked operator to the output or settles. Example: a, OR, b, AND, c gives a, b,
	 * c, AND, OR.
	 */
	public static List<String> fromInfixToPostfix(final List<String> elements) {
		List<String> postfixElements = new ArrayList<String>();
		elements.add(0, "|");
		elements.add("|");
		Stack<String> stack = new Stack<String>();
		for (int i = 0; i < elements.size(); i++) {
			String element = elements.get(i);

			boolean wait = true;
			while (wait) {
				// The opening sentinel is the first stack entry, so later tokens always have
				// something to peek at.
				if (i == 0 && "|".equalsIgnoreCase(element)) {
					stack.push(element);
					break;
				}
				String topElement = stack.peek();
				switch (element.toLowerCase()) {
				// OR pops any AND or OR above it, since both bind at least as tightly, then is
				// pushed over '|' or '('.
				case "or":
					if ("or".equalsIgnoreCase(topElement) || "and".equalsIgnoreCase(topElement)) {
						postfixElements.add(stack.pop());
						break;
					} else if ("|".equalsIgnoreCase(topElement)
							|| "(".equalsIgnoreCase(topElement)) {
						wait = false;
						stack.push(element);
						break;
					}
					break;
				// AND pops only an earlier AND and is pushed over OR, so in a OR b AND c the OR
				// waits.
				case "and":
					if ("|".equalsIgnoreCase(topElement) || "(".equalsIgnoreCase(topElement)
							|| "or".equalsIgnoreCase(topElement)) {
						wait = false;
						stack.push(element);
						break;
					} else {
						if ("and".equalsIgnoreCase(topElement)) {
							postfixElements.add(stack.pop());
							break;
						} else {
							break;
						}
					}
				case "(":
					wait = false;
					stack.push(element);
					break;
				case ")":
					// ')' moves operators to the output until its '(' is reached and discarded;
					// hitting the bottom sentinel means no matching '(' exists.
					if ("|".equalsIgnoreCase(topElement)) {
						throw new RuntimeException("Error in Polish Algorithm!");
					} else {
						if ("or".equalsIgnoreCase(topElement) || "and".equalsIgnoreCase(topElement)) {
							postfixElements.add(stack.pop());
							break;
						} else if ("(".equalsIgnoreCase(topElement)) {
							wait = false;
							stack.pop();
							break;
						} else {
							break;
						}
					}
				case "|":
					// The closing sentinel flushes the remaining operators; an unclosed '(' still
					// stacked raises the error.
					if ("|".equalsIgnoreCase(topElement)) {
						wait = false;
						break;
					} else if ("or".equalsIgnoreCase(topElement) || "and".equalsIgnoreCase(topElement)) {
						postfixElements.add(stack.pop());
						break;
					} else if ("(".equalsIgnoreCase(topElement)) {
						throw new RuntimeException("Error in Polish Algorithm!");
					} else {
						break;
					}
				default:
					// Any other token is a comparison string and goes straight to the output.
					postfixElements.add(element);
					wait = false;
					break;
				}
			}
		}
		return postfixElements;
	}
}

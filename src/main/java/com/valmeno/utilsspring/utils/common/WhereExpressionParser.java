/*
 * Turns a where expression into a list of WhereItem nodes. parse splits the text at && and ||,
 * makes one item per token through the supplier, and keeps a stack of open groups. A token
 * starting with "(" opens a composite item that collects the following tokens until their closing
 * parentheses. Each item outside a group, and each group as it closes, records the operator text
 * that follows it. getListSortedByOperations then groups consecutive items joined by &&.
 */
package com.valmeno.utilsspring.utils.common;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

public class WhereExpressionParser<T extends WhereItem> {

	public static final String AND_SIGN = "&&";
	private String whereExpression;
	private List<T> items;

	public WhereExpressionParser(String whereExpression) {
		this.whereExpression = whereExpression;
	}

	/**
	 * The items are rebuilt on each call; a null or empty expression gives an empty list.
	 */
	public List<T> parse(Supplier<T> itemProducer) {
		if (itemProducer == null) {
			throw new NullPointerException("Item supplier is null");
		}
		items = new ArrayList<T>();
		if (whereExpression == null || whereExpression.isEmpty()) {
			return items;
		}
		Deque<T> stack = new ArrayDeque<>();
		String[] tokens = splitByLogicalSymbols();
		String token, contentStr, nextLogicalOp;
		int i = 0, closeCount, j, endIndex;
		String[] defaultTokens = Arrays.copyOf(tokens, tokens.length);
		T tokenData, parent, popChild;
		while (i < tokens.length) {
			token = tokens[i];
			tokenData = itemProducer.get();
			// putting of tokenData structure on the stack and remove first
			// parentheses in case of
			// composite item like ((attr[attr_RFLVPMAttribute]==AAA) ||
			// (attr[attr_PMAttribute]==BBB))
			if (isCompositeToken(token)) {
				stack.addLast(tokenData);
				// The same index is processed again with one "(" removed, so "((a==1" opens two
				// groups before a==1 is read.
				tokens[i] = removeFirstParentheses(token);
				continue;
			}
			// else case
			endIndex = token.indexOf(")");
			if (endIndex < 0) { // then endIndex equals token.length
				endIndex = token.length();
			}
			contentStr = token.substring(0, endIndex).trim();
			tokenData.setString(contentStr);
			tokenData.parseContent(contentStr);
			// Looked up in the untouched copy, since tokens[i] may have lost its leading
			// parentheses.
			nextLogicalOp = getNextLogicalOp(defaultTokens, i);
			parent = stack.peekLast();
			// token place not in parentheses
			if (parent == null) {
				tokenData.setNextOperation(nextLogicalOp);
				items.add(tokenData);
				i++;
				continue;
			} // else case - token place in parentheses
			parent.addChild(tokenData);
			// Example "(a==1 || b==2) && c==3": a==1 joins the open group with op "||". b==2)
			// joins it, and its one ")" closes the group, which becomes a top-level item with op
			// "&&". c==3 follows with op null.
			closeCount = getCloseParenthesesCount(token);
			popChild = null;
			for (j = 0; j < closeCount; j++) {
				popChild = stack.removeLast();
				parent = stack.peekLast();
				if (parent != null) {
					parent.addChild(popChild);
				} else if (j == closeCount - 1) {
					items.add(popChild);
					break;
				} else {
					throw new NoSuchElementException("Can't find parent in stack");
				}
			}
			if (popChild == null) { // in case without composite token pop from
									// stack was't executed,
									// closeCount == 0 in this case
				tokenData.setNextOperation(nextLogicalOp);
			} else {
				popChild.setNextOperation(nextLogicalOp);
			}
			i++;

		}
		return items;
	}

	private String[] splitByLogicalSymbols() {
		return whereExpression.split("&&|\\|\\|");
	}

	private String removeFirstParentheses(String token) {
		int index = token.indexOf('(');
		if (index < 0) {
			return token;
		}
		return token.substring(index + 1);
	}

	private boolean isCompositeToken(String token) {
		return token.trim().startsWith("(");
	}

	/**
	 * Counts the closing parentheses at the end of the token, ignoring spaces.
	 */
	private int getCloseParenthesesCount(String token) {
		int count = 0;
		char currSymbol;
		for (int i = token.length() - 1; i >= 0; i--) {
			currSymbol = token.charAt(i);
			if (currSymbol == ' ') {
				continue;
			} else if (currSymbol == ')') {
				count++;
			} else {
				break;
			}
		}
		return count;
	}

	private String getNextLogicalOp(String[] defaultTokens, int tokenIndex) {
		if (tokenIndex == defaultTokens.length - 1) {
			return null;
		}
		String tmp = whereExpression;
		int startIndex;
		for (int i = 0; i < tokenIndex + 1; i++) {
			// Skips past tokens 0..tokenIndex in order; the text left before the next token is the
			// operator, "&&" or "||".
			startIndex = tmp.indexOf(defaultTokens[i]) + defaultTokens[i].length();
			tmp = tmp.substring(startIndex);
		}
		int endIndex = tmp.indexOf(defaultTokens[tokenIndex + 1]);
		return tmp.substring(0, endIndex);
	}

	public static <T extends WhereItem> List<List<T>> getListSortedByOperations(List<T> inputList) {
		List<List<T>> resultList = new ArrayList<>();
		List<T> innerList = null;
		String prevOp = null;
		String nextOp;
		for (T item : inputList) {
			nextOp = item.getNextOperation();
			// Example: ops [&&, ||, null] for items a, b, c give [[a, b], [c]]. A run stays open
			// while the previous item ended in && and closes at the first item that does not.
			if (!WhereExpressionParser.AND_SIGN.equals(nextOp)) {
				if (!WhereExpressionParser.AND_SIGN.equals(prevOp)) {
					innerList = new ArrayList<>();
				}
				innerList.add(item);
				resultList.add(innerList);
				innerList = null;
			} else {
				if (!WhereExpressionParser.AND_SIGN.equals(prevOp)) {
					innerList = new ArrayList<>();
				}
				innerList.add(item);
			}
			prevOp = nextOp;
		}
		return resultList;
	}

}

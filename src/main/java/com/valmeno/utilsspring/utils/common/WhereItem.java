/*
 * Holds one node of a parsed where expression: its raw text, the field and value around "==", the
 * operator that follows it and, for a group, its child nodes. The setters are package-private and
 * are filled by the parser in this package. content and children are created on first write, so
 * the getters return null before that.
 */
package com.valmeno.utilsspring.utils.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhereItem<U extends WhereItem> {

	private static final String STRING_KEY = "string";
	private static final String FIELD = "field";
	private static final String VALUE = "value";
	private String nextOperation;
	private List<U> children;
	private Map<String, String> content;

	public String getNextOperation() {
		return nextOperation;
	}

	void setNextOperation(String nextOperation) {
		this.nextOperation = nextOperation;
	}

	public List<U> getChildren() {
		return children;
	}

	void addChild(U child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	public String getString() {
		if (content == null) {
			return null;
		}
		return content.get(STRING_KEY);
	}

	void setString(String tokenString) {
		if (content == null) {
			content = new HashMap<>();
		}
		content.put(STRING_KEY, tokenString);
	}

	public String getFieldName() {
		if (content == null) {
			return null;
		}
		return content.get(FIELD);
	}

	private void setFieldName(String fieldName) {
		if (content == null) {
			content = new HashMap<>();
		}
		content.put(FIELD, fieldName);
	}

	public String getFieldValue() {
		if (content == null) {
			return null;
		}
		return content.get(VALUE);
	}

	private void setFieldValue(String fieldValue) {
		if (content == null) {
			content = new HashMap<>();
		}
		content.put(VALUE, fieldValue);
	}

	/**
	 * "a==1" gives field a and value 1. Text without "==" leaves both null, and "a==b==c" keeps
	 * only a and b.
	 */
	void parseContent(String contentStr) {
		String[] parts = contentStr.split("==");
		if (parts.length < 2) {
			return;
		}
		String fieldName = parts[0].trim();
		setFieldName(fieldName);
		String value = parts[1].trim();
		setFieldValue(value);
	}

	/**
	 * True only with at least one child; a node that was never filled has null children.
	 */
	public boolean isComposite() {
		return getChildren() != null && !getChildren().isEmpty();
	}

	public Map<String, String> getContent() {
		return content;
	}
}

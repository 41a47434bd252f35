/*
 * Builds MQL select expressions by appending dot-prefixed segments to one StringBuilder, then
 * dropping the leading dot on output. For example, builder().from("rel").to().attr("a") yields
 * "from[rel].to.attribute[a]". build returns the text and resets the buffer, so the builder can be
 * reused.
 */
package com.valmeno.utilsspring.utils.common;

public class SelectExpressionBuilder {
	private StringBuilder sb;

	private SelectExpressionBuilder() {
		sb = new StringBuilder();
	}

	public static SelectExpressionBuilder builder() {
		return new SelectExpressionBuilder();
	}

	public SelectExpressionBuilder from() {
		sb.append(".from");
		return this;
	}

	public SelectExpressionBuilder from(String relName) {
		sb.append(".from[").append(relName).append("]");
		return this;
	}

	public SelectExpressionBuilder from(String relName, String filter) {
		// The filter goes after "|" inside the brackets: from("rel", "x") appends ".from[rel|x]".
		sb.append(".from[").append(relName).append("|").append(filter).append("]");
		return this;
	}

	public SelectExpressionBuilder to() {
		sb.append(".to");
		return this;
	}

	public SelectExpressionBuilder to(String relName) {
		sb.append(".to[").append(relName).append("]");
		return this;
	}

	public SelectExpressionBuilder to(String relName, String filter) {
		sb.append(".to[").append(relName).append("|").append(filter).append("]");
		return this;
	}

	public SelectExpressionBuilder name() {
		sb.append(".name");
		return this;
	}

	public SelectExpressionBuilder id() {
		sb.append(".id");
		return this;
	}

	public SelectExpressionBuilder select(String select) {
		sb.append(".").append(select);
		return this;
	}

	public SelectExpressionBuilder attr() {
		sb.append(".attribute");
		return this;
	}

	public SelectExpressionBuilder attr(String attrName) {
		sb.append(".attribute[").append(attrName).append("]");
		return this;
	}

	public SelectExpressionBuilder attr(String attrName, String attrSelect) {
		// attr("A", "value") appends ".attribute[A].value".
		sb.append(".attribute[").append(attrName).append("].").append(attrSelect);
		return this;
	}

	public SelectExpressionBuilder relationship() {
		sb.append(".relationship");
		return this;
	}

	public SelectExpressionBuilder relationship(String relName) {
		sb.append(".relationship[").append(relName).append("]");
		return this;
	}

	public String build() {
		String res = toString();
		// Reset after reading so the next chain starts empty; toString alone leaves the buffer
		// intact.
		sb = new StringBuilder();
		return res;
	}

	@Override
	public String toString() {
		// Every segment starts with ".", so this strips it; a lone "." or an empty buffer yields
		// "".
		return sb.length() > 1 ? sb.substring(1) : "";
	}

}

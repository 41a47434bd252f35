/*
 * Runs MQL commands against a Context and turns the printed "name = value" output into maps. Each
 * instance keeps one MQLCommand and reuses it on every exec call. exec reads the error text first
 * and throws an Exception when that text is non-empty; otherwise it returns the result text.
 * parseMqlResult turns that text into flat maps keyed by select expression, and the two reformat
 * methods regroup such keys into nested maps by their bracket and dot parts.
 */
package com.valmeno.utilsspring.utils.common;

import com.matrixone.apps.framework.ui.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class MQL {
	/**
	 * Shared by every exec call on this instance; the result and error are read right after each
	 * execute.
	 */
	private MQLCommand mql;
	private Context context;

	public MQL(Context context) {
		this.context = context;
		mql = new MQLCommand();
	}

	public static String exec(Context context, String expression, String... args) throws Exception {
		return new MQL(context).exec(expression, args);
	}

	public String exec(String expression, String... args) throws Exception {
		mql.executeCommand(context, expression, args);
		// Checked before the result is read, so a command that reports an error throws instead of
		// returning its output.
		checkIfErrorOccurred(mql);
		return mql.getResult();
	}

	private void checkIfErrorOccurred(MQLCommand mc) throws Exception {
		String error = mc.getError();
		if (UIUtil.isNotNullAndNotEmpty(error)) {
			throw new Exception(mc.getError());
		}
	}

	/**
	 * Translates the "name = value" lines of an MQL print result into a List.
	 * Each run of consecutive "name = value" lines becomes one Map; repeated
	 * names within a run are joined with ";".
	 * 
	 * @param result
	 *            The result of the MQL command execution
	 * @return {@code List<Map>}
	 * 
	 */
	public static List<Map> parseMqlResult(String result) {
		List<Map> resultList = new ArrayList<>();
		// Example: the lines "business X", "name = A", "attribute[c] = 1" and "attribute[c] = 2"
		// give one map {name=A, attribute[c]=1;2}. The first line has no "=", so it only closes
		// any open run.
		String[] lines = result.split("\n");
		boolean hasEqLineBefore = false;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].contains("=")) {
				// Limit 2 keeps any later "=" in the value: "where = a==b" gives the name "where"
				// and the value "a==b".
				String[] nameToValue = lines[i].split("=", 2);
				if (hasEqLineBefore) {
					HashMap currObj = (HashMap) resultList.get(resultList.size() - 1);
					if (currObj.containsKey(nameToValue[0].trim())) {
						String prevVal = (String) currObj.get(nameToValue[0].trim());
						prevVal += ";" + nameToValue[1].trim();
						currObj.put(nameToValue[0].trim(), prevVal);
					} else {
						currObj.put(nameToValue[0].trim(), nameToValue[1].trim());
					}
				} else {
					HashMap currObj = new HashMap();
					currObj.put(nameToValue[0].trim(), nameToValue[1].trim());
					resultList.add(currObj);
				}
				hasEqLineBefore = true;
			} else {
				hasEqLineBefore = false;
			}
		}
		return resultList;
	}

	/**
	 * Translates the map as
	 * ("attribute[attr1].value"="v1;v2",...) into a Map
	 * as (attribute={attr1={value=[v1,v2]}},...)
	 * 
	 * @param map
	 *            The map with select expressions as keys
	 * @return {@code Map<String, Object>}
	 */
	public static Map<String, Object> reformatParsedMqlResult(Map map) {
		Map<String, Object> interfaceMap = new HashMap<String, Object>();
		map.forEach((key, value) -> {
			String subMapKey, name, finalKey;
			Map submap, finalMap;
			int start = ((String) key).indexOf("[");
			if (start < 0) {
				interfaceMap.put((String) key, value);
				return;
			}
			subMapKey = ((String) key).substring(0, start);
			submap = (Map) interfaceMap.get(subMapKey);
			if (submap == null) {
				submap = new HashMap<String, String>();
				interfaceMap.put(subMapKey, submap);
			}
			start++;
			int end = ((String) key).indexOf("]");
			name = ((String) key).substring(start, end);
			finalMap = (Map) submap.get(name);
			if (finalMap == null) {
				finalMap = new HashMap<String, String>();
				submap.put(name, finalMap);
			}
			end++;
			// For "attribute[attr1].value" the "]" is at 15, so the key starts at 17 and is
			// "value". For "attribute[attr1]" Math.min caps the start at the length, so the key is
			// empty.
			finalKey = ((String) key).substring(Math.min(++end, ((String) key).length()));
			// The value must be a String; "v1;v2" becomes the list [v1, v2].
			finalMap.put(finalKey, Arrays.asList(((String) value).split(";")));

		});

		return interfaceMap;
	}

	/**
	 * Translates the map as
	 * ("attribute[attr1]"="value1","attribute[attr2]"="value2",...) into a Map
	 * as (attribute={attr1="value1",attr2="value2"},...)
	 * 
	 * @param map
	 *            The map with select expressions as keys
	 * @return {@code Map<String, Object>}
	 */
	public static Map<String, Object> reformatParsedMqlResultToTree(Map<String, Object> map) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		map.forEach((key, value) -> reformatToTreeMap(key, value, resultMap));

		return resultMap;
	}

	/**
	 * Recurses one segment at a time. "from[rel].to.name" splits at the first "[" or "." into
	 * "from"; then "[rel]" opens map rel, the dot is dropped, and "to.name" nests to and finally
	 * puts name, giving {from={rel={to={name=value}}}}.
	 */
	public static void reformatToTreeMap(String key, Object value, Map<String, Object> resultMap) {
		String subMapKey;
		int pointIndex = key.indexOf(".");
		int bracketIndex = key.indexOf("[");

		if (pointIndex < 0 && bracketIndex < 0) {
			resultMap.put(key, value);
			return;
		}
		int start;
		if (pointIndex >= 0 && bracketIndex >= 0) {
			start = Math.min(pointIndex, bracketIndex);
		} else {
			// When one separator is missing its index is -1, so max picks the one that is present.
			start = Math.max(pointIndex, bracketIndex);
		}

		subMapKey = key.substring(0, start);
		if (start != 0) {
			// An existing entry under this key is cast to a map, so a plain value already stored
			// there throws ClassCastException.
			Map<String, Object> submap = (Map<String, Object>) resultMap.get(subMapKey);
			if (submap == null) {
				submap = new HashMap<String, Object>();
				resultMap.put(subMapKey, submap);
			}
			reformatToTreeMap(key.substring(start), value, submap);
		} else if (start == pointIndex) {
			reformatToTreeMap(key.substring(start + 1), value, resultMap);
		} else {
			int endBracketIndex = key.indexOf("]");
			subMapKey = key.substring(start + 1, endBracketIndex);
			Map<String, Object> submap = (Map<String, Object>) resultMap.get(subMapKey);
			if (submap == null) {
				// A bracket that ends the key with no entry yet stores the value directly: the
				// remainder "[a]" puts the value under a.
				if (endBracketIndex + 1 == key.length()) {
					resultMap.put(subMapKey, value);
					return;
				} else {
					submap = new HashMap<String, Object>();
					resultMap.put(subMapKey, submap);
				}
			}
			reformatToTreeMap(key.substring(endBracketIndex + 1), value, submap);

		}
	}

}

/*
 * Mutable holder for one attribute: name, display name, value, and mandatory and write-access
 * flags, all kept as strings, plus a free-form info map. fromMap builds one from a map with the
 * same keys, clone copies it, and merge copies another attribute's values onto this one.
 */
package com.valmeno.utilsspring.utils.common.db;

import com.valmeno.utilsspring.utils.common.DataUtils;

import java.util.Map;

public class Attribute {

    private String name;
    private String displayName;
    private String value;
    private String mandatory;
    private String writeAccess;
    /**
     * Package-visible, unlike the other fields, and combined rather than replaced when merge runs.
     */
    Map<String, Object> info;

    /**
     * Strings are immutable and can be shared; only info is passed through DataUtils.cloneMap
     * instead of being shared by reference.
     */
    @Override
    public Attribute clone() {
        Attribute clone = new Attribute();
        clone.setName(name);
        clone.setDisplayName(displayName);
        clone.setValue(value);
        clone.setMandatory(mandatory);
        clone.setWriteAccess(writeAccess);
        clone.setInfo(DataUtils.cloneMap(info));
        return clone;
    }

    /**
     * Each value is cast to String, or to Map for info, so a value of another type throws
     * ClassCastException; a missing key leaves its field null.
     */
    public static Attribute fromMap(Map<String, Object> data) {
        Attribute attribute = new Attribute();
        attribute.setName((String) data.get("name"));
        attribute.setDisplayName((String) data.get("displayName"));
        attribute.setValue((String) data.get("value"));
        attribute.setMandatory((String) data.get("mandatory"));
        attribute.setWriteAccess((String) data.get("writeAccess"));
        attribute.setInfo((Map) data.get("info"));
        return attribute;
    }

    /**
     * The argument's scalar fields overwrite this attribute's even when they are null, so merging
     * in an attribute without a value clears this one's value; only info is combined, through
     * DataUtils.mergeMap.
     */
    public void merge(Attribute original) {
        setName(original.name);
        setDisplayName(original.displayName);
        setValue(original.value);
        setMandatory(original.mandatory);
        setWriteAccess(original.writeAccess);
        mergeInfo(original.info);
    }

    private void mergeInfo(Map<String, Object> given) {
        setInfo(DataUtils.mergeMap(info, given));
    }

    public String getName() {
        return this.name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getValue() {
        return this.value;
    }

    public String getMandatory() {
        return this.mandatory;
    }

    public String getWriteAccess() {
        return this.writeAccess;
    }

    public Map<String, Object> getInfo() {
        return this.info;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void setMandatory(final String mandatory) {
        this.mandatory = mandatory;
    }

    public void setWriteAccess(final String writeAccess) {
        this.writeAccess = writeAccess;
    }

    public void setInfo(final Map<String, Object> info) {
        this.info = info;
    }
}

/*
 * String constants for the type, policy and relationship names and the select keys used by the
 * classes in this package. The select keys are field names a query can ask for, and
 * `DatabaseObject.SELECT_BASICS` lists most of them. Each name value is compared by plain string
 * equality, so spelling and case must match exactly.
 */
package com.valmeno.utilsspring.utils.common.db;

public final class Constants {
    private Constants() {
    }

    public static final String QUERY_WILDCARD = "*";
    public static final String TYPE_GENERAL_CLASS = "General Class";
    public static final String TYPE_GENERAL_LIBRARY = "General Library";
    /**
     * Shares its value "Person" with `POLICY_PERSON`, so the two cannot be told apart by value
     * alone.
     */
    public static final String TYPE_PERSON = "Person";
    public static final String TYPE_DEPARTMENT = "Department";
    public static final String TYPE_COMPANY = "Company";

    public static final String POLICY_CLASSIFICATION = "Classification";
    public static final String POLICY_LIBRARIES = "Libraries";
    public static final String POLICY_PERSON = "Person";
    public static final String POLICY_ORGANIZATION = "Organization";

    public static final String SELECT_PHYSICALID = "physicalid";
    public static final String SELECT_OWNERSHIP = "ownership";
    public static final String SELECT_NAME = "name";
    public static final String SELECT_ID = "id";
    public static final String SELECT_TYPE = "type";
    public static final String SELECT_OWNER = "owner";
    public static final String SELECT_REVISION = "revision";
    public static final String SELECT_DESCRIPTION = "description";
    public static final String SELECT_CURRENT = "current";
    public static final String SELECT_POLICY = "policy";
    public static final String SELECT_ORIGINATED = "originated";
    public static final String SELECT_MODIFIED = "modified";
    public static final String SELECT_PROJECT = "project";
    public static final String SELECT_ORGANIZATION = "organization";
    /**
     * Despite the plural name, the value is "state", the singular select key.
     */
    public static final String SELECT_STATES = "state";

    public static final String RELATIONSHIP_CLASSIFIED_ITEM = "Classified Item";
    public static final String RELATIONSHIP_SUBCLASS = "Subclass";
    public static final String RELATIONSHIP_COMPANY_DEPARTMENT = "Company Department";
    public static final String RELATIONSHIP_MEMBER = "Member";

    /**
     * Reads the id of the connection rather than the object, unlike `SELECT_ID`.
     */
    public static final String SELECT_RELATIONSHIP_ID = "id[connection]";

    /**
     * Each `SELECT_ATTRIBUTE_*` constant wraps the matching `ATTRIBUTE_*` name in
     * "attribute[...]". `DatabaseObject.setValuesFromMap` later strips that wrapper back off, so
     * the two forms must stay in step.
     */
    public static final String SELECT_ATTRIBUTE_LAST_NAME = "attribute[Last Name]";
    public static final String ATTRIBUTE_LAST_NAME = "Last Name";
    public static final String SELECT_ATTRIBUTE_FIRST_NAME = "attribute[First Name]";
    public static final String ATTRIBUTE_FIRST_NAME = "First Name";
    public static final String SELECT_ATTRIBUTE_TITLE = "attribute[Title]";
    public static final String ATTRIBUTE_TITLE = "Title";

    public static final String FORMAT_GENERIC = "generic";

    public static final String INTERFACE_CLASSIFICATION_ATTRIBUTE_GROUPS = "Classification Attribute Groups";
}

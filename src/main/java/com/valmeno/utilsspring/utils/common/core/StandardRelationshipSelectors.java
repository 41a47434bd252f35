/*
 * Holds shared prebuilt relationship selectors as static fields. RelationshipSelector scans the
 * static fields of type RelationshipSelector here by reflection and keys them by field name, so a
 * select such as DEFAULT_WITH_TITLE expands into that selector's selects. Fields initialize in
 * textual order, and Builder.build merges DEFAULT into each selector built after it.
 */
package com.valmeno.utilsspring.utils.common.core;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class StandardRelationshipSelectors {

    /**
     * This is a String, not a RelationshipSelector, so the reflective field scan skips it.
     */
    public static final String SELECT_ATTRIBUTE_VALUE = "attribute.value";

    // ****************************** Relationship selectors ******************************

    public static final RelationshipSelector DEFAULT = new RelationshipSelector.Builder()
            .basic("id")
            .basic("physicalid")
            .basic("type")
            .basic("name")
            .basic("current")
            .build();

    /**
     * Both selector(DEFAULT) and build add DEFAULT's five basics; the builder's HashSet keeps one
     * copy of each.
     */
    public static final RelationshipSelector DEFAULT_WITH_TITLE = new RelationshipSelector.Builder()
            .selector(StandardRelationshipSelectors.DEFAULT)
            .attribute("Title")
            .build();

    /**
     * The field name equals RelationshipSelector.ATTRIBUTES, so a bare ATTRIBUTES select in a list
     * matches this field and merges the attribute.value select.
     */
    public static RelationshipSelector ATTRIBUTES = new RelationshipSelector.Builder()
            .attribute(SELECT_ATTRIBUTE_VALUE)
            .build();

    public static final RelationshipSelector BASICS = new RelationshipSelector.Builder()
            .basic("owner")
            .basic("revision")
            .basic("description")
            .basic("policy")
            .basic("originated")
            .basic("modified")
            .basic("project")
            .basic("organization")
            .build();

    public static final RelationshipSelector PERSON = new RelationshipSelector.Builder()
            .attribute("First Name")
            .attribute("Last Name")
            .build();

    public static final RelationshipSelector BASICS_ATTRIBUTES = new RelationshipSelector.Builder()
            .selector(StandardRelationshipSelectors.BASICS)
            .selector(StandardRelationshipSelectors.ATTRIBUTES)
            .build();
}

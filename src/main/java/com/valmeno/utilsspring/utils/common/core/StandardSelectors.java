/*
 * Holds shared prebuilt object selectors as static fields, each built with Selector.Builder and
 * some composed from others. Static fields initialize in textual order, so every selector passed
 * to selector or toRelObjectSelector is declared above its use and is already built.
 */
package com.valmeno.utilsspring.utils.common.core;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each Spring lookup a new instance, but the static selectors are shared by
 * all of them.
 */
@Component
@Scope("prototype")
public class StandardSelectors {

    public static final String SELECT_ATTRIBUTE_VALUE = "attribute.value";

    /**
     * This is the only basic of OWNERSHIPS.
     */
    public static final String SELECT_OWNERSHIP_ALL = "ownership.*";

    public static final Selector DEFAULT = new Selector.Builder()
            .basic("id")
            .basic("physicalid")
            .basic("type")
            .basic("name")
            .basic("current")
            .build();

    public static final Selector DEFAULT_WITH_TITLE = new Selector.Builder()
            .selector(StandardSelectors.DEFAULT)
            .attribute("Title")
            .build();

    public static Selector ATTRIBUTES = new Selector.Builder()
            .attribute(SELECT_ATTRIBUTE_VALUE)
            .build();

    public static final Selector BASICS = new Selector.Builder()
            .basic("owner")
            .basic("revision")
            .basic("description")
            .basic("policy")
            .basic("originated")
            .basic("modified")
            .basic("project")
            .basic("organization")
            .build();

    public static Selector OWNERSHIPS = new Selector.Builder()
            .basic(SELECT_OWNERSHIP_ALL)
            .build();

    /**
     * Combines BASICS with OWNERSHIPS, whose only basic is SELECT_OWNERSHIP_ALL.
     */
    public static final Selector BASICS_WITH_OWNERSHIPS = new Selector.Builder()
            .selector(StandardSelectors.BASICS)
            .selector(StandardSelectors.OWNERSHIPS)
            .build();

    public static final Selector PERSON = new Selector.Builder()
            .attribute("First Name")
            .attribute("Last Name")
            .build();

    /**
     * Passes the RMSSupplierManager relationship name together with DEFAULT to
     * toRelObjectSelector.
     */
    public static final Selector SUPPLIER_MANAGER_RELATED_COMPANY = new Selector.Builder()
            .toRelObjectSelector("RMSSupplierManager", DEFAULT)
            .build();

    /**
     * Combines BASICS with ATTRIBUTES, which is built from attribute(SELECT_ATTRIBUTE_VALUE).
     */
    public static final Selector BASICS_ATTRIBUTES = new Selector.Builder()
            .selector(StandardSelectors.BASICS)
            .selector(StandardSelectors.ATTRIBUTES)
            .build();
}

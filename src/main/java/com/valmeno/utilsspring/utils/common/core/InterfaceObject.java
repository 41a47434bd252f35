/*
 * Pairs an interface name and display name with an AttributeMap. fromMap and fromNameAndAttrs both
 * end in fromNameDisplayAttrs, which fills the fields of a new instance.
 */
package com.valmeno.utilsspring.utils.common.core;

import com.valmeno.utilsspring.utils.common.db.Attribute;
import com.valmeno.utilsspring.utils.common.db.AttributeMap;

import java.util.Collection;
import java.util.Map;

public class InterfaceObject {

    private String name;

    private String displayName;

    /**
     * Created at construction so that addAttributes can add to it right away; setAttributes
     * replaces the whole map.
     */
    private AttributeMap attributes = new AttributeMap();

    private void addAttributes(Collection<Attribute> attributes) {
        this.attributes.addAttributes(attributes);
    }


    public static InterfaceObject fromNameAndAttrs(String name, Collection<Attribute> attributes) {
        return fromNameDisplayAttrs(name, null, attributes);
    }

    /**
     * Expects attributes as a collection of Attribute objects, not a map, and another shape makes
     * the cast fail. Missing name or displayName keys become null.
     */
    public static InterfaceObject fromMap(Map<String, Object> data) {
        String name = (String) data.get("name");
        String displayName = (String) data.get("displayName");
        Collection<Attribute> attributes = (Collection<Attribute>) data.get("attributes");
        return fromNameDisplayAttrs(name, displayName, attributes);
    }

    public static InterfaceObject fromNameDisplayAttrs(String name, String displayName, Collection<Attribute> attributes) {
        // A null display name falls back to the name, so fromNameAndAttrs ends up with the name in
        // both fields.
        displayName = displayName == null ? name : displayName;
        InterfaceObject interfaceObject = new InterfaceObject();
        interfaceObject.setName(name);
        interfaceObject.setDisplayName(displayName);
        interfaceObject.addAttributes(attributes);
        return interfaceObject;

    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the attributes
     */
    public AttributeMap getAttributes() {
        return attributes;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    /**
     * @param attributes the attributes to set
     */
    public void setAttributes(final AttributeMap attributes) {
        this.attributes = attributes;
    }
}

/*
 * Keeps attributes keyed by name and offers ways to add, remove, merge and clone them. The map can
 * be null: the no-argument constructor and a null collection leave it unset, and only the two add
 * methods create it on demand, so merge, removeAttributesFromMap and clone need it set first.
 */
package com.valmeno.utilsspring.utils.common.db;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

public class AttributeMap {

    @Setter
    @Getter
    private Map<String, Attribute> attributes;



    public AttributeMap(Map<String, Attribute> attributes) {
        this.attributes = attributes;
    }

    public AttributeMap(Collection<Attribute> attributes) {
        addAttributes(attributes);
    }

    /**
     * Builds a new map from both sets of entries. A key present in both keeps this map's Attribute
     * with the argument's fields merged into it; for example, value "1" here and "2" in the
     * argument leaves "2".
     */
    public void merge(AttributeMap original) {
        attributes = Stream.concat(attributes.entrySet().stream(), original.attributes.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a1, a2) -> {
                    a1.merge(a2);
                    return a1;
                }));
    }

    /**
     * Each entry becomes an Attribute with only a name and a value, and an existing attribute with
     * the same name is replaced outright, not merged.
     */
    public void addAttributesToMap(Map<String, String> map) {
        Map<String, Attribute> resultMap = new HashMap();

        map.entrySet().stream().forEach(entry ->{
            Attribute attribute = new Attribute();
            attribute.setName(entry.getKey());
            attribute.setValue(entry.getValue());
            resultMap.put(entry.getKey(), attribute);
        });
        if (attributes == null) {attributes = new HashMap();}
        attributes.putAll(resultMap);
    }

    public void addAttributes(Collection<Attribute> attributes) {
        if (attributes == null) {return;}
        if (this.attributes == null) {this.attributes = new HashMap();}

        // Keyed by getName; if two attributes share a name, the later one in iteration order wins.
        Map<String, Attribute> resultMap = attributes.stream()
                .collect(Collectors.toMap(Attribute::getName, Function.identity(),
                        (o1, o2) -> {
                            return o2;
                        }));
        this.attributes.putAll(resultMap);
    }

    public void removeAttributesFromMap(Collection<String> removedAttr) {
        removedAttr.forEach(attr -> {
            attributes.remove(attr);
        });
    }

    @Override
    public AttributeMap clone() {
        Map<String, Attribute> cloneMap = attributes.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().clone()));

        return new AttributeMap(cloneMap);
    }

    public AttributeMap() {

    }
}

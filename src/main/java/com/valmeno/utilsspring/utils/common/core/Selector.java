/*
 * Holds a set of select expressions for a queried object and its relationships, parses them from
 * strings such as "from[R].to.attribute[A]", and renders them back. Selects are sorted into ten
 * buckets: the object's own basics and attributes, plus eight maps keyed by relationship name, for
 * the relationship itself and for the object at its far end, in both directions. Builder does all
 * mutation: fromList and valueOf consume the most specific regex patterns first and feed each
 * match to a Builder method, and build merges StandardSelectors.DEFAULT unless defaults are off.
 * toCollection rebuilds the strings, and relativizeFrom/relativizeTo restate them as seen from one
 * relationship.
 */
package com.valmeno.utilsspring.utils.common.core;

import com.valmeno.utilsspring.utils.common.DataUtils;
import com.valmeno.utilsspring.utils.common.db.Attribute;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.util.StringList;

/**
 * Builder assigns all ten buckets as HashSet or HashMap with HashSet values, so selectors it
 * builds have no null bucket, repeated selects collapse, and order within a bucket follows hash
 * iteration rather than insertion.
 */
public class Selector {

    /**
     * Marker value: given as an attribute name, or as the select after a relationship prefix, it
     * replaces every attribute selected so far for that target with SELECT_ATTRIBUTE_VALUE.
     */
    public static final String ATTRIBUTES = "ATTRIBUTES";

    /**
     * Stored in place of ATTRIBUTES and passed through unchanged by getAttributeName, so
     * "from[R].ATTRIBUTES" renders as "from[R].attribute.value".
     */
    public static final String SELECT_ATTRIBUTE_VALUE = "attribute.value";

    /**
     * Plain selects on the queried object, rendered unchanged.
     */
    private Collection<String> basics;
    /**
     * Attribute names of the queried object, held without the attribute[...] wrapper and rendered
     * through getAttributeName.
     */
    private Collection<String> attributes;
    /**
     * The eight maps from here on are keyed by relationship name; from/to is the direction in the
     * rendered prefix, Rel maps select on the relationship itself and RelObject maps on the object
     * at its other end, e.g. fromRelObjectBasics {R=[name]} renders as "from[R].to.name".
     */
    private Map<String, Collection<String>> fromRelBasics;
    private Map<String, Collection<String>> toRelBasics;
    private Map<String, Collection<String>> fromRelAttributes;
    private Map<String, Collection<String>> toRelAttributes;
    private Map<String, Collection<String>> fromRelObjectBasics;
    private Map<String, Collection<String>> toRelObjectBasics;
    private Map<String, Collection<String>> fromRelObjectAttributes;
    private Map<String, Collection<String>> toRelObjectAttributes;

    /**
     * Returns a copy, so callers cannot change the selector through it.
     */
    public Collection<String> getBasics() {
        return new ArrayList<>(basics);
    }

    public Collection<String> getAttributes() {
        return new ArrayList<>(attributes);
    }

    /**
     * Restates this selector as selects on instances of one relationship type followed in the from
     * direction: own basics and attributes get a "from." prefix, the from[relType] relationship
     * entries lose their prefix, and the far object's entries get "to.". Example: basics {name}
     * and fromRelObjectBasics {R=[type]} give "from.name" and "to.type" for relativizeFrom("R").
     * Entries under other relationship names are ignored.
     */
    public RelationshipSelector relativizeFrom(String relType) {

        List<String> fromObjBasics = basics.stream()
                .map(Selector::makeToRelFromObjectBasicSelect)
                .collect(Collectors.toList());

        List<String> fromObjAttributes = attributes.stream()
                .map(Selector::makeToRelFromObjectAttributeSelect)
                .collect(Collectors.toList());

        // getOrDefault with an empty list lets a relationship with no entries still produce a
        // result made of the own-object selects alone.
        List<String> basicsRel = new ArrayList<>(fromRelBasics.getOrDefault(relType, new ArrayList<>()));

        // Relationship attributes go straight through DataUtils.getSelectAttribute here, while the
        // toCollection path sends them through getAttributeName first.
        List<String> attributesRel = fromRelAttributes.getOrDefault(relType, new ArrayList<>()).stream()
                .map(DataUtils::getSelectAttribute)
                .collect(Collectors.toList());

        List<String> toObjBasics = fromRelObjectBasics.getOrDefault(relType, new ArrayList<>()).stream()
                .map(Selector::makeFromRelToObjectBasicSelect)
                .collect(Collectors.toList());

        List<String> toObjAttributes = fromRelObjectAttributes.getOrDefault(relType, new ArrayList<>()).stream()
                .map(Selector::makeFromRelToObjectAttributeSelect)
                .collect(Collectors.toList());

        // List order is the from-end object, then the relationship, then the to-end object; within
        // each group the order follows the HashSet the values came from.
        List<String> allSelects = new ArrayList<>();
        allSelects.addAll(fromObjBasics);
        allSelects.addAll(fromObjAttributes);

        allSelects.addAll(basicsRel);
        allSelects.addAll(attributesRel);

        allSelects.addAll(toObjBasics);
        allSelects.addAll(toObjAttributes);

        return RelationshipSelector.fromList(allSelects);
    }

    /**
     * Mirror of relativizeFrom for the to direction: own selects sit at the "to." end, toRel
     * entries lose their prefix, and toRelObject entries get "from.". Example: basics {name} and
     * toRelObjectBasics {R=[type]} give "to.name" and "from.type" for relativizeTo("R").
     */
    public RelationshipSelector relativizeTo(String relType) {

        List<String> toObjBasics = basics.stream()
                .map(Selector::makeFromRelToObjectBasicSelect)
                .collect(Collectors.toList());

        List<String> toObjAttributes = attributes.stream()
                .map(Selector::makeFromRelToObjectAttributeSelect)
                .collect(Collectors.toList());

        List<String> basicsRel = new ArrayList<>(toRelBasics.getOrDefault(relType, new ArrayList<>()));

        List<String> attributesRel = toRelAttributes.getOrDefault(relType, new ArrayList<>()).stream()
                .map(DataUtils::getSelectAttribute)
                .collect(Collectors.toList());

        List<String> fromObjBasics = toRelObjectBasics.getOrDefault(relType, new ArrayList<>()).stream()
                .map(Selector::makeToRelFromObjectBasicSelect)
                .collect(Collectors.toList());

        List<String> fromObjAttributes = toRelObjectAttributes.getOrDefault(relType, new ArrayList<>()).stream()
                .map(Selector::makeToRelFromObjectAttributeSelect)
                .collect(Collectors.toList());

        List<String> allSelects = new ArrayList<>();
        allSelects.addAll(fromObjBasics);
        allSelects.addAll(fromObjAttributes);

        allSelects.addAll(basicsRel);
        allSelects.addAll(attributesRel);

        allSelects.addAll(toObjBasics);
        allSelects.addAll(toObjAttributes);

        return RelationshipSelector.fromList(allSelects);
    }

    /**
     * Builds one RelationshipSelector per relationship name that is a key in any of the four
     * from-direction maps.
     */
    public Map<String, RelationshipSelector> relativizeFrom() {

        Stream<String> relTypes = Stream.concat(fromRelBasics.keySet().stream(), fromRelAttributes.keySet().stream());
        relTypes = Stream.concat(relTypes, fromRelObjectBasics.keySet().stream());
        // distinct is required because Collectors.toMap throws IllegalStateException on a repeated
        // key, and a name present in two of the maps would otherwise appear twice.
        relTypes = Stream.concat(relTypes, fromRelObjectAttributes.keySet().stream())
                .distinct();

        return relTypes.collect(Collectors.toMap(Function.identity(), this::relativizeFrom));
    }

    /**
     * Same as the no-argument relativizeFrom, over the four to-direction maps.
     */
    public Map<String, RelationshipSelector> relativizeTo() {

        Stream<String> relTypes = Stream.concat(toRelBasics.keySet().stream(), toRelAttributes.keySet().stream());
        relTypes = Stream.concat(relTypes, toRelObjectBasics.keySet().stream());
        relTypes = Stream.concat(relTypes, toRelObjectAttributes.keySet().stream())
                .distinct();

        return relTypes.collect(Collectors.toMap(Function.identity(), this::relativizeTo));
    }

    private static String makeFromRelToObjectBasicSelect(String basic) {
        return makeRelObjectBasicSelect(basic, false);
    }

    private static String makeToRelFromObjectBasicSelect(String basic) {
        return makeRelObjectBasicSelect(basic, true);
    }

    /**
     * Produces "from.X" or "to.X"; the caller chooses by the end at which the object sits, so
     * makeToRelFromObjectBasicSelect yields "from.name" and makeFromRelToObjectBasicSelect yields
     * "to.name".
     */
    private static String makeRelObjectBasicSelect(String basic, boolean isFrom) {
        String direction = isFrom ? "from" : "to";
        return direction + "." + basic;
    }

    private static String makeFromRelToObjectAttributeSelect(String attrName) {
        return makeRelObjectAttributeSelect(attrName, false);
    }

    private static String makeToRelFromObjectAttributeSelect(String attrName) {
        return makeRelObjectAttributeSelect(attrName, true);
    }

    /**
     * Like makeRelObjectBasicSelect, but the name first goes through DataUtils.getSelectAttribute,
     * with no special case for SELECT_ATTRIBUTE_VALUE.
     */
    private static String makeRelObjectAttributeSelect(String attrName, boolean isFrom) {
        String direction = isFrom ? "from" : "to";
        return direction + "." + DataUtils.getSelectAttribute(attrName);
    }

    /**
     * Returns a new map with each value list copied, so changing the result leaves this selector
     * untouched; the other map getters below work the same way.
     */
    public Map<String, Collection<String>> getFromRelBasics() {
        return fromRelBasics.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
    }

    public Map<String, Collection<String>> getToRelBasics() {
        return toRelBasics.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
    }

    public Map<String, Collection<String>> getFromRelAttributes() {
        return fromRelAttributes.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
    }

    public Map<String, Collection<String>> getToRelAttributes() {
        return toRelAttributes.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
    }

    public Map<String, Collection<String>> getFromRelObjectBasics() {
        return fromRelObjectBasics.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
    }

    public Map<String, Collection<String>> getToRelObjectBasics() {
        return toRelObjectBasics.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
    }

    public Map<String, Collection<String>> getFromRelObjectAttributes() {
        return fromRelObjectAttributes.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
    }

    public Map<String, Collection<String>> getToRelObjectAttributes() {
        return toRelObjectAttributes.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
    }

    /**
     * Makes one Attribute per selected attribute name, keyed by getName; after ATTRIBUTES this is
     * a single Attribute named SELECT_ATTRIBUTE_VALUE.
     */
    public Map<String, Attribute> makeAttributes() {

        return getAttributes().stream()
                .map(name -> {
                    Attribute attribute = new Attribute();
                    attribute.setName(name);
                    return attribute;
                })
                .collect(Collectors.toMap(Attribute::getName, Function.identity()));
    }

    /**
     * Renders every bucket into one StringList, in the group order toCollection uses.
     */
    public StringList toStringList() {
        return toCollection(StringList::new);
    }

    /**
     * Concatenates the rendered groups in a fixed order: own basics, own attributes,
     * from-relationship basics and attributes, to-relationship basics and attributes, then
     * far-object selects for from and to. The supplier is called once per group; the first result
     * is returned and the others are appended to it, so a Set supplier drops repeated strings
     * while a List keeps them.
     */
    public <T extends Collection<String>> T toCollection(Supplier<T> supplier) {

        T selects = makeBasicsSelects(supplier);
        selects.addAll(makeAttributesSelects(supplier));

        selects.addAll(makeFromRelBasicsSelects(supplier));
        selects.addAll(makeFromRelAttributesSelects(supplier));
        selects.addAll(makeToRelBasicsSelects(supplier));
        selects.addAll(makeToRelAttributesSelects(supplier));

        selects.addAll(makeFromRelToObjectBasicsSelects(supplier));
        selects.addAll(makeFromRelToObjAttributesSelects(supplier));

        selects.addAll(makeToRelFromObjBasicsSelects(supplier));
        selects.addAll(makeToRelFromObjAttributesSelects(supplier));

        return selects;
    }

    /**
     * Basics are emitted as stored, with no prefix.
     */
    public <T extends Collection<String>> T makeBasicsSelects(Supplier<T> supplier) {
        return basics.stream()
                .collect(Collectors.toCollection(supplier));
    }

    /**
     * Each make*Selects method fills a fresh collection from the supplier; attribute names pass
     * through getAttributeName.
     */
    public <T extends Collection<String>> T makeAttributesSelects(Supplier<T> supplier) {
        return attributes.stream()
                .map(this::getAttributeName)
                .collect(Collectors.toCollection(supplier));
    }

    /**
     * Flattens the map into "from[REL].select" strings, one per stored value: {R=[name, type]}
     * yields "from[R].name" and "from[R].type" in HashSet order.
     */
    public <T extends Collection<String>> T makeFromRelBasicsSelects(Supplier<T> supplier) {

        return fromRelBasics.entrySet()
                .stream()
                .flatMap(entry -> entry.getValue()
                        .stream()
                        .map(select -> makeFromRelationSelect(entry.getKey(), select)))
                .collect(Collectors.toCollection(supplier));
    }

    /**
     * Same as makeFromRelBasicsSelects, but each value first passes through getAttributeName, so
     * SELECT_ATTRIBUTE_VALUE gives "from[R].attribute.value".
     */
    public <T extends Collection<String>> T makeFromRelAttributesSelects(Supplier<T> supplier) {

        return fromRelAttributes.entrySet()
                .stream()
                .flatMap(entry -> entry.getValue()
                        .stream()
                        .map(this::getAttributeName)
                        .map(select -> makeFromRelationSelect(entry.getKey(), select)))
                .collect(Collectors.toCollection(supplier));
    }

    /**
     * to[REL] counterpart of makeFromRelBasicsSelects: {R=[name]} yields "to[R].name".
     */
    public <T extends Collection<String>> T makeToRelBasicsSelects(Supplier<T> supplier) {

        return toRelBasics.entrySet()
                .stream()
                .flatMap(entry -> entry.getValue()
                        .stream()
                        .map(select -> makeToRelationSelect(entry.getKey(), select)))
                .collect(Collectors.toCollection(supplier));
    }

    public <T extends Collection<String>> T makeToRelAttributesSelects(Supplier<T> supplier) {

        return toRelAttributes.entrySet()
                .stream()
                .flatMap(entry -> entry.getValue()
                        .stream()
                        .map(this::getAttributeName)
                        .map(select -> makeToRelationSelect(entry.getKey(), select)))
                .collect(Collectors.toCollection(supplier));
    }

    /**
     * Produces "from[REL].to.select": the relationship followed from this object, then a select on
     * the object at its to end.
     */
    public <T extends Collection<String>> T makeFromRelToObjectBasicsSelects (Supplier<T> supplier) {

        return fromRelObjectBasics.entrySet()
                .stream()
                .flatMap(entry -> entry.getValue().stream()
                        .map(select -> makeFromRelatedObjectSelect(entry.getKey(), select))
                ).collect(Collectors.toCollection(supplier));
    }

    public <T extends Collection<String>> T makeFromRelToObjAttributesSelects(Supplier<T> supplier) {

        return fromRelObjectAttributes.entrySet()
                .stream()
                .flatMap(entry -> entry.getValue()
                        .stream()
                        .map(this::getAttributeName)
                        .map(select -> makeFromRelatedObjectSelect(entry.getKey(), select)))
                .collect(Collectors.toCollection(supplier));
    }

    /**
     * Produces "to[REL].from.select", the reverse of makeFromRelToObjectBasicsSelects.
     */
    public <T extends Collection<String>> T makeToRelFromObjBasicsSelects(Supplier<T> supplier) {

        return toRelObjectBasics.entrySet()
                .stream()
                .flatMap(entry -> entry.getValue()
                        .stream()
                        .map(select -> makeToRelatedObjectSelect(entry.getKey(), select)))
                .collect(Collectors.toCollection(supplier));
    }

    public <T extends Collection<String>> T makeToRelFromObjAttributesSelects(Supplier<T> supplier) {

        return toRelObjectAttributes.entrySet()
                .stream()
                .flatMap(entry -> entry.getValue()
                        .stream()
                        .map(this::getAttributeName)
                        .map(select -> makeToRelatedObjectSelect(entry.getKey(), select)))
                .collect(Collectors.toCollection(supplier));
    }

    /**
     * SELECT_ATTRIBUTE_VALUE is already a full select, so it is returned as is; any other name is
     * made into a select by DataUtils.getSelectAttribute.
     */
    private String getAttributeName(String attribute) {

        if (attribute.equals(SELECT_ATTRIBUTE_VALUE)) {
            return SELECT_ATTRIBUTE_VALUE;
        }

        return DataUtils.getSelectAttribute(attribute);
    }

    private String makeFromRelationSelect(String relationship, String select) {
        return makeRelationSelect(true, relationship, select);
    }

    private String makeToRelationSelect(String relationship, String select) {
        return makeRelationSelect(false, relationship, select);
    }

    /**
     * trueIfFrom picks the prefix: makeRelationSelect(true, "R", "name") gives "from[R].name", and
     * false gives "to[R].name".
     */
    private String makeRelationSelect(boolean trueIfFrom, String relationship, String select) {
        String direction = trueIfFrom ? "from" : "to";
        return direction + "[" + relationship + "]." + select;
    }

    private String makeFromRelatedObjectSelect(String relationship, String select) {
        return makeRelatedObjectSelect(true, relationship, select);
    }

    private String makeToRelatedObjectSelect(String relationship, String select) {
        return makeRelatedObjectSelect(false, relationship, select);
    }

    /**
     * The far end always uses the opposite keyword: makeRelatedObjectSelect(true, "R", "name")
     * gives "from[R].to.name", and false gives "to[R].from.name".
     */
    private String makeRelatedObjectSelect(boolean trueIfFrom, String relationship, String select) {
        String direction = trueIfFrom ? "from" : "to";
        String directionReverse = !trueIfFrom ? "from" : "to";
        return direction + "[" + relationship + "]." + directionReverse + "." + select;
    }

    /**
     * Parses the selects and lets build merge StandardSelectors.DEFAULT.
     */
    public static Selector fromList(List<String> inputSelects) {

        Builder builder = new Builder();

        return fromList(inputSelects, builder);
    }

    /**
     * Same parsing without merging the default selector.
     */
    public static Selector fromListWithoutDefaults(List<String> inputSelects) {

        Builder builder = new Builder().withoutDefaults();

        return fromList(inputSelects, builder);
    }

    private static Selector fromList(List<String> inputSelects, Builder builder) {

        // the most specific patterns are consumed first, whatever is left becomes a basic select
        List<String> selects = new ArrayList<>(inputSelects);
        // Order matters because the patterns overlap: "to[R].from.attribute[A]" also matches the
        // to-object basic pattern and the plain to-relationship pattern, so the attribute forms
        // are removed first, and "from[R].to.x" goes before "from[R].x".
        addToRelObjectAttributes(builder, selects);
        addFromRelObjectAttributes(builder, selects);

        addToRelObjectBasics(builder, selects);
        addFromRelObjectBasics(builder, selects);

        // Relationship attribute patterns run before the relationship basic patterns, which would
        // otherwise take "from[R].attribute[A]" as the basic "attribute[A]".
        addFromRelAttributes(builder, selects);
        addToRelAttributes(builder, selects);

        addFromRelBasics(builder, selects);
        addToRelBasics(builder, selects);
        addAttributes(builder, selects);
        // Standard selector names are checked only after all patterned selects are gone, so just
        // bare strings can match a field name.
        addStandardSelectors(builder, selects);

        // Whatever no pattern or standard name claimed becomes a basic select, unchanged.
        selects.forEach(select -> builder.basic(select));

        return builder.build();
    }

    /**
     * Splits on commas only, with no trimming, so "name, type" yields the basics "name" and "
     * type"; String.split also drops trailing empty strings.
     */
    public static Selector valueOf(String commaSeparatedSelects) {

        List<String> selects = Stream.of(commaSeparatedSelects.split(","))
                .collect(Collectors.toList());
        return Selector.fromList(selects);
    }

    public static Selector valueOfWithoutDefaults(String commaSeparatedSelects) {

        List<String> selects = Stream.of(commaSeparatedSelects.split(","))
                .collect(Collectors.toList());
        return Selector.fromListWithoutDefaults(selects);
    }

    /**
     * Replaces each remaining select equal to the name of a static Selector field in a
     * StandardSelectors class with that field's selector, merged through Builder.selector, and
     * then removes those names from the list.
     */
    private static void addStandardSelectors(Builder builder, List<String> selects) {

        Map<String, Field> selectorFields = getSelectorFields();

        Collection<String> selectorNames = new HashSet<>();

        selects.stream()
                .filter(selectorFields::containsKey)
                .map(selectorFields::get)
                .map(field -> {
                    try {
                        // The field name equals the select that matched it, so recording it lets
                        // removeAll strip every occurrence of that select afterward.
                        selectorNames.add(field.getName());
                        // Field.get ignores its argument for a static field; the value read is the
                        // selector held in that field.
                        return field.get(StandardSelectors.class);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    return null;
                })
                .forEach(selector -> builder.selector((Selector)selector));

        selects.removeAll(selectorNames);
    }

    /**
     * Scans the declared fields of every class BeanSearcher returns for StandardSelectors and
     * keeps static fields declared exactly as Selector, keyed by field name. Collectors.toMap
     * throws IllegalStateException if two of those classes declare the same field name. The scan
     * runs again on each call, including once per non-ATTRIBUTES value in Builder.addValue.
     */
    private static Map<String, Field> getSelectorFields() {

        return BeanSearcher.findBeansClasses(StandardSelectors.class)
                .stream()
                .flatMap(beanClass -> Arrays.stream(beanClass.getDeclaredFields()))
                .filter(f -> Modifier.isStatic(f.getModifiers()))
                .filter(f -> f.getType().equals(Selector.class))
                .collect(Collectors.toMap(Field::getName, Function.identity()));
    }

    /**
     * Takes whole-string matches of "attribute[...]" and stores the bracket content, so
     * "attribute[Weight]" adds Weight, and "attribute[ATTRIBUTES]" resets the attribute set.
     */
    private static void addAttributes(Builder builder, List<String> selects) {

        Collection<String> attributes = new ArrayList<>();

        for (String select : selects) {
            if (select.matches("attribute\\[.+\\]")) {
                attributes.add(select);
            }
        }

        // Matches are removed before the builder calls so each string is handled once; removeAll
        // also drops every duplicate of it.
        selects.removeAll(attributes);
        attributes.forEach(select -> builder.attribute(extractAttributeSelect(select)));
    }

    /**
     * Handles to-relationship selects the earlier, more specific patterns left over: "to[R].name"
     * becomes toRelBasics {R=[name]}, while "to[R].ATTRIBUTES" goes to toRelAttributes, where
     * addValue turns it into SELECT_ATTRIBUTE_VALUE.
     */
    private static void addToRelBasics(Builder builder, List<String> selects) {

        Collection<String> toRelBasics = selects.stream()
                .filter(select -> select.matches("to\\[.+\\]\\..+"))
                .collect(Collectors.toList());

        selects.removeAll(toRelBasics);
        toRelBasics.forEach(select -> {
            String basicSelect = extractBasicSelect(select);
            if (ATTRIBUTES.equals(basicSelect)) {
                builder.toRelAttribute(extractRelationship(select), basicSelect);
            } else {
                builder.toRelBasic(extractRelationship(select), basicSelect);
            }
        });
    }

    /**
     * from-direction twin of addToRelBasics: "from[R].revision" is stored as fromRelBasics
     * {R=[revision]}.
     */
    private static void addFromRelBasics(Builder builder, List<String> selects) {

        Collection<String> fromRelBasics = selects.stream()
                .filter(select -> select.matches("from\\[.+\\]\\..+"))
                .collect(Collectors.toList());

        selects.removeAll(fromRelBasics);
        fromRelBasics.forEach(select -> {
            String basicSelect = extractBasicSelect(select);
            if (ATTRIBUTES.equals(basicSelect)) {
                builder.fromRelAttribute(extractRelationship(select), basicSelect);
            } else {
                builder.fromRelBasic(extractRelationship(select), basicSelect);
            }
        });
    }

    /**
     * "to[R].attribute[A]" is stored as toRelAttributes {R=[A]}; the relationship name comes from
     * the first bracket pair and the attribute from the last.
     */
    private static void addToRelAttributes(Builder builder, List<String> selects) {

        Collection<String> toRelAttributes = selects.stream()
                .filter(select -> select.matches("to\\[.+\\]\\.attribute\\[.+\\]"))
                .collect(Collectors.toList());

        selects.removeAll(toRelAttributes);
        toRelAttributes.forEach(select -> builder.toRelAttribute(extractRelationship(select), extractAttributeSelect(select)));
    }

    /**
     * from-direction twin: "from[R].attribute[A]" is stored as fromRelAttributes {R=[A]}.
     */
    private static void addFromRelAttributes(Builder builder, List<String> selects) {

        Collection<String> fromRelAttributes = selects.stream()
                .filter(select -> select.matches("from\\[.+\\]\\.attribute\\[.+\\]"))
                .collect(Collectors.toList());

        selects.removeAll(fromRelAttributes);
        fromRelAttributes.forEach(select -> builder.fromRelAttribute(extractRelationship(select), extractAttributeSelect(select)));
    }

    /**
     * "from[R].to.name" becomes fromRelObjectBasics {R=[name]}, since extractBasicSelect strips
     * the "to." part; a trailing ATTRIBUTES goes to the far-object attribute map instead.
     */
    private static void addFromRelObjectBasics(Builder builder, List<String> selects) {

        Collection<String> fromRelObjectBasic = selects.stream()
                .filter(select -> select.matches("from\\[.+\\]\\.to\\..+"))
                .collect(Collectors.toList());

        selects.removeAll(fromRelObjectBasic);
        fromRelObjectBasic.forEach(select -> {
            String basicSelect = extractBasicSelect(select);
            if (ATTRIBUTES.equals(basicSelect)) {
                builder.fromRelObjectAttribute(extractRelationship(select), basicSelect);
            } else {
                builder.fromRelObjectBasic(extractRelationship(select), basicSelect);
            }
        });
    }

    /**
     * "to[R].from.name" becomes toRelObjectBasics {R=[name]}, with the "from." part stripped; a
     * trailing ATTRIBUTES goes to toRelObjectAttributes.
     */
    private static void addToRelObjectBasics(Builder builder, List<String> selects) {

        Collection<String> toRelObjectBasic = selects.stream()
                .filter(select -> select.matches("to\\[.+\\]\\.from\\..+"))
                .collect(Collectors.toList());

        selects.removeAll(toRelObjectBasic);
        toRelObjectBasic.forEach(select -> {
            String basicSelect = extractBasicSelect(select);
            if (ATTRIBUTES.equals(basicSelect)) {
                builder.toRelObjectAttribute(extractRelationship(select), basicSelect);
            } else {
                builder.toRelObjectBasic(extractRelationship(select), basicSelect);
            }
        });
    }

    /**
     * "from[R].to.attribute[A]" becomes fromRelObjectAttributes {R=[A]}.
     */
    private static void addFromRelObjectAttributes(Builder builder, List<String> selects) {

        Collection<String> fromRelObjectAttributes = selects.stream()
                .filter(select -> select.matches("from\\[.+\\]\\.to\\.attribute\\[.+\\]"))
                .collect(Collectors.toList());

        selects.removeAll(fromRelObjectAttributes);
        fromRelObjectAttributes.forEach(select -> builder.fromRelObjectAttribute(extractRelationship(select), extractAttributeSelect(select)));
    }

    /**
     * "to[R].from.attribute[A]" becomes toRelObjectAttributes {R=[A]}.
     */
    private static void addToRelObjectAttributes(Builder builder, List<String> selects) {

        Collection<String> toRelObjectAttributes = selects.stream()
                .filter(select -> select.matches("to\\[.+\\]\\.from\\.attribute\\[.+\\]"))
                .collect(Collectors.toList());

        selects.removeAll(toRelObjectAttributes);
        toRelObjectAttributes.forEach(select -> builder.toRelObjectAttribute(extractRelationship(select), extractAttributeSelect(select)));
    }

    /**
     * Returns the text between the first '[' and the first ']'; for "from[R].to.attribute[A]" that
     * is R.
     */
    private static String extractRelationship(String relatedSelect) {

        int startInd = relatedSelect.indexOf("[");
        int endInd = relatedSelect.indexOf("]");

        return relatedSelect.substring(startInd + 1, endInd);
    }

    private static String extractBasicSelect(String relatedSelect) {

        // the select after "from[REL]." ("to[REL]."), and after "to." ("from.") where it is on the related object
        int startInd = relatedSelect.indexOf("].") + 1;
        // Example: in "from[R].to.name" the "]." starts at 6, so startInd is 7 and the substring
        // is "to.name"; the "from[" start makes the regex remove "^to\\.", leaving "name".
        String select = relatedSelect.substring(startInd + 1);

        return select.replaceFirst(relatedSelect.startsWith("from[") ? "^to\\." : "^from\\.", "");
    }

    /**
     * Uses the last bracket pair so any relationship prefix is skipped: "to[R].from.attribute[A]"
     * and "attribute[A]" both give A.
     */
    private static String extractAttributeSelect(String relatedSelect) {

        int startInd = relatedSelect.lastIndexOf("[");
        int endInd = relatedSelect.lastIndexOf("]");

        return relatedSelect.substring(startInd + 1, endInd);
    }


    /**
     * Mutates one Selector in place; every bucket starts empty and values arrive through methods
     * that apply the ATTRIBUTES reset and standard-selector expansion.
     */
    public static class Builder {

        /**
         * Whether build merges StandardSelectors.DEFAULT; cleared by withoutDefaults.
         */
        private boolean withDefaults = true;

        /**
         * The instance build returns; it is the same object, not a copy, so builder calls after
         * build still change it.
         */
        Selector selector = new Selector();


        public Builder() {

            selector.basics = new HashSet<>();
            selector.attributes = new HashSet<>();

            selector.fromRelBasics = new HashMap<>();
            selector.toRelBasics = new HashMap<>();
            selector.fromRelAttributes = new HashMap<>();
            selector.toRelAttributes = new HashMap<>();
            selector.fromRelObjectBasics = new HashMap<>();
            selector.toRelObjectBasics = new HashMap<>();
            selector.fromRelObjectAttributes = new HashMap<>();
            selector.toRelObjectAttributes = new HashMap<>();
        }

        public Builder withoutDefaults() {
            withDefaults = false;
            return this;
        }

        public Selector build() {

            // DEFAULT is merged last and only when non-null, on top of whatever is already set;
            // set buckets keep selects already present from doubling. Each call to build merges
            // DEFAULT into the same instance again.
            if (StandardSelectors.DEFAULT != null && withDefaults) {
                selector(StandardSelectors.DEFAULT);
            }

            return selector;
        }

        public Builder basic(String basic) {
            selector.basics.add(basic);
            return this;
        }

        public Builder basics(Collection<String> basics) {
            selector.basics.addAll(basics);
            return this;
        }

        /**
         * ATTRIBUTES drops every attribute added so far and leaves only SELECT_ATTRIBUTE_VALUE;
         * names added afterward are kept alongside it, so the outcome depends on call order.
         */
        public Builder attribute(String attribute) {

            if (ATTRIBUTES.equals(attribute)) {
                selector.attributes.clear();
                selector.attributes.add(SELECT_ATTRIBUTE_VALUE);
            } else {
                selector.attributes.add(attribute);
            }
            return this;
        }

        public Builder attributes(Collection<String> attributes) {
            // Goes through attribute for each name so the ATTRIBUTES rule still applies.
            attributes.forEach(this::attribute);
            return this;
        }

        public Builder fromRelBasic(String relationship, String basic) {

            // Each of the eight per-relationship add methods delegates to addValue, which creates
            // the relationship's set on first use.
            addValue(relationship, basic, selector.fromRelBasics);

            return this;
        }

        public Builder fromRelBasics(String relationship, Collection<String> basics) {
            basics.forEach(basic -> fromRelBasic(relationship, basic));
            return this;
        }

        public Builder fromRelBasics(Map<String, Collection<String>> basics) {
            basics.forEach(this::fromRelBasics);
            return this;
        }

        /**
         * Renders the given selector with toStringList and stores each rendered string as a
         * from-relationship basic, so a nested basic "name" later renders as "from[R].name".
         */
        public Builder fromRelSelector(String relationship, Selector selector) {
            return fromRelBasics(relationship, selector.toStringList());
        }

        public Builder toRelBasic(String relationship, String basic) {

            addValue(relationship, basic, selector.toRelBasics);

            return this;
        }

        public Builder toRelBasics(String relationship, Collection<String> basics) {
            basics.forEach(basic -> toRelBasic(relationship, basic));
            return this;
        }

        public Builder toRelBasics(Map<String, Collection<String>> basics) {
            basics.forEach(this::toRelBasics);
            return this;
        }

        public Builder toRelSelector(String relationship, Selector selector) {
            return toRelBasics(relationship, selector.toStringList());
        }

        public Builder fromRelAttribute(String relationship, String attribute) {

            addValue(relationship, attribute, selector.fromRelAttributes);

            return this;
        }

        public Builder fromRelAttributes(String relationship, Collection<String> attributes) {
            attributes.forEach(attribute -> fromRelAttribute(relationship, attribute));
            return this;
        }

        public Builder fromRelAttributes(Map<String, Collection<String>> attributes) {
            attributes.forEach(this::fromRelAttributes);
            return this;
        }

        public Builder toRelAttribute(String relationship, String attribute) {

            addValue(relationship, attribute, selector.toRelAttributes);

            return this;
        }

        public Builder toRelAttributes(String relationship, Collection<String> attributes) {
            attributes.forEach(attribute -> toRelAttribute(relationship, attribute));
            return this;
        }

        public Builder toRelAttributes(Map<String, Collection<String>> attributes) {
            attributes.forEach(this::toRelAttributes);
            return this;
        }

        public Builder fromRelObjectBasic(String relationship, String basic) {

            addValue(relationship, basic, selector.fromRelObjectBasics);

            return this;
        }

        public Builder fromRelObjectBasics(String relationship, Collection<String> basics) {
            basics.forEach(basic -> fromRelObjectBasic(relationship, basic));
            return this;
        }

        public Builder fromRelObjectBasics(Map<String, Collection<String>> basics) {
            basics.forEach(this::fromRelObjectBasics);
            return this;
        }

        /**
         * Same idea for the far object: each rendered select of the given selector ends up after
         * "from[R].to.".
         */
        public Builder fromRelObjectSelector(String relationship, Selector selector) {
            return fromRelObjectBasics(relationship, selector.toStringList());
        }

        public Builder toRelObjectBasic(String relationship, String basic) {

            addValue(relationship, basic, selector.toRelObjectBasics);

            return this;
        }

        public Builder toRelObjectBasics(String relationship, Collection<String> basics) {
            basics.forEach(basic -> toRelObjectBasic(relationship, basic));
            return this;
        }

        public Builder toRelObjectBasics(Map<String, Collection<String>> basics) {
            basics.forEach(this::toRelObjectBasics);
            return this;
        }

        public Builder toRelObjectSelector(String relationship, Selector selector) {
            return toRelObjectBasics(relationship, selector.toStringList());
        }

        public Builder fromRelObjectAttribute(String relationship, String attribute) {

            addValue(relationship, attribute, selector.fromRelObjectAttributes);

            return this;
        }

        public Builder fromRelObjectAttributes(String relationship, Collection<String> attributes) {
            attributes.forEach(attribute -> fromRelObjectAttribute(relationship, attribute));
            return this;
        }

        public Builder fromRelObjectAttributes(Map<String, Collection<String>> attributes) {
            attributes.forEach(this::fromRelObjectAttributes);
            return this;
        }

        public Builder toRelObjectAttribute(String relationship, String attribute) {

            addValue(relationship, attribute, selector.toRelObjectAttributes);

            return this;
        }

        public Builder toRelObjectAttributes(String relationship, Collection<String> attributes) {
            attributes.forEach(attribute -> toRelObjectAttribute(relationship, attribute));
            return this;
        }

        public Builder toRelObjectAttributes(Map<String, Collection<String>> attributes) {
            attributes.forEach(this::toRelObjectAttributes);
            return this;
        }

        public Builder selector(Selector selector) {

            // Merges another selector bucket by bucket through this builder's add methods, so
            // ATTRIBUTES handling and standard-name expansion apply to the merged values too; it
            // reads the other selector's fields directly rather than through its copying getters.
            return basics(selector.basics)
                    .attributes(selector.attributes)
                    .fromRelBasics(selector.fromRelBasics)
                    .toRelBasics(selector.toRelBasics)
                    .fromRelAttributes(selector.fromRelAttributes)
                    .toRelAttributes(selector.toRelAttributes)
                    .fromRelObjectBasics(selector.fromRelObjectBasics)
                    .toRelObjectBasics(selector.toRelObjectBasics)
                    .fromRelObjectAttributes(selector.fromRelObjectAttributes)
                    .toRelObjectAttributes(selector.toRelObjectAttributes);
        }

        /**
         * Shared by all eight relationship maps, for basics and attributes alike. ATTRIBUTES
         * resets the relationship's set to SELECT_ATTRIBUTE_VALUE alone: under R, a set {A, B}
         * becomes {attribute.value}. Any other value is expanded by parseBasics and added.
         */
        private void addValue(String relationship, String basic, Map<String, Collection<String>> map) {

            if (ATTRIBUTES.equals(basic)) {

                if (map.containsKey(relationship)) {
                    map.get(relationship).clear();
                    map.get(relationship).add(SELECT_ATTRIBUTE_VALUE);
                } else {
                    Collection<String> collection = new HashSet<>();
                    collection.add(SELECT_ATTRIBUTE_VALUE);
                    map.put(relationship, collection);
                }
            } else {
                List<String> parsedBasic = parseBasics(basic);

                if (map.containsKey(relationship)) {
                    // Values join the existing set, so adding the same value twice has no effect.
                    map.get(relationship).addAll(parsedBasic);
                } else {
                    Collection<String> collection = new HashSet<>(parsedBasic);
                    map.put(relationship, collection);
                }
            }
        }

        /**
         * If the value names a static Selector field found by getSelectorFields, returns that
         * selector's rendered selects instead of the name; otherwise returns the name alone. On
         * IllegalAccessException the trace is printed and the list stays empty, so no select is
         * added.
         */
        private List<String> parseBasics (String basic) {

            List<String> result = new ArrayList<>();

            Map<String, Field> selectorFields = getSelectorFields();

            Field field = selectorFields.get(basic);
            if (field != null) {
                try {
                    Selector selector = (Selector) field.get(StandardSelectors.class);
                    result.addAll(selector.toStringList());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                result.add(basic);
            }

            return result;
        }
    }

}

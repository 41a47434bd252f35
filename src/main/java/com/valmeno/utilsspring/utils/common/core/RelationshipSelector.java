package com.valmeno.utilsspring.utils.common.core;

import com.valmeno.utilsspring.utils.common.DataUtils;
import com.valmeno.utilsspring.utils.common.db.Attribute;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.util.StringList;

/**
 * Holds six groups of select strings: the relationship's own basics and attributes, plus basics
 * and attributes of the from and to objects. The Builder backs every group with a HashSet, so each
 * group drops repeats and keeps no insertion order.
 */
public class RelationshipSelector {

    /**
     * Token that, given as an attribute or a from/to value, replaces that whole group with
     * SELECT_ATTRIBUTE_VALUE.
     */
    public static final String ATTRIBUTES = "ATTRIBUTES";

    /**
     * Must keep the same text as StandardRelationshipSelectors.SELECT_ATTRIBUTE_VALUE. A value
     * equal to it is emitted as it is instead of being turned into an attribute select.
     */
    public static final String SELECT_ATTRIBUTE_VALUE = "attribute.value";

    private Collection<String> basics;
    private Collection<String> attributes;

    private Collection<String> fromObjectBasics;
    private Collection<String> toObjectBasics;

    private Collection<String> fromObjectAttributes;
    private Collection<String> toObjectAttributes;

    /**
     * Get relationship basics selects.
     *
     * @return {@link Collection<String>} basics
     */
    public Collection<String> getBasics() {
        // Getters hand out a fresh list each time, so changes by the caller do not reach this
        // selector.
        return new ArrayList<>(basics);
    }

    /**
     * Get relationship attributes selects.
     *
     * @return {@link Collection<String>} attributes
     */
    public Collection<String> getAttributes() {
        return new ArrayList<>(attributes);
    }

    /**
     * Get from object basics selects.
     *
     * @return {@link Collection<String>} fromObjectBasics
     */
    public Collection<String> getFromObjectBasics() {
        return new ArrayList<>(fromObjectBasics);
    }

    /**
     * Get to object basics selects.
     *
     * @return {@link Collection<String>} toObjectBasics
     */
    public Collection<String> getToObjectBasics() {
        return new ArrayList<>(toObjectBasics);
    }

    /**
     * Get from object attributes selects.
     *
     * @return {@link Collection<String>} fromObjectAttributes
     */
    public Collection<String> getFromObjectAttributes() {
        return new ArrayList<>(fromObjectAttributes);
    }

    /**
     * Get to object attributes selects.
     *
     * @return {@link Collection<String>} toObjectAttributes
     */
    public Collection<String> getToObjectAttributes() {
        return new ArrayList<>(toObjectAttributes);
    }

    /**
     * Make mapped attributes.
     *
     * @return mapped attributes;
     */
    public Map<String, Attribute> makeAttributes() {
        // Keys are the raw attribute names, not select expressions. toMap throws on a repeated
        // key, and the names come from a set here.
        return getAttributes().stream()
                .map(name -> {
                    Attribute attribute = new Attribute();
                    attribute.setName(name);
                    return attribute;
                })
                .collect(Collectors.toMap(Attribute::getName, Function.identity()));
    }

    /**
     * Make string list with all contained selects.
     *
     * @return {@link StringList} with selects
     */
    public StringList toStringList() {
        return toCollection(StringList::new);
    }

    /**
     * Make collection with all contained selects.
     *
     * @param supplier function which creates collection {@link T}
     * @param <T>      extends {@link Collection}
     * @return {@link T} filled collection with selects
     */
    public <T extends Collection<String>> T toCollection(Supplier<T> supplier) {
        // Output order is basics, attributes, from basics, from attributes, to basics, then to
        // attributes. Each group is built in its own collection from the supplier, so a Set
        // supplier also drops repeats across groups.
        T selects = makeBasicsSelects(supplier);
        selects.addAll(makeAttributesSelects(supplier));
        selects.addAll(makeFromObjBasicsSelects(supplier));
        selects.addAll(makeFromObjAttributesSelects(supplier));
        selects.addAll(makeToObjBasicsSelects(supplier));
        selects.addAll(makeToObjAttributesSelects(supplier));
        return selects;
    }

    /**
     * Make only basics collection selects.
     *
     * @param supplier function which creates collection {@link T}
     * @param <T>      extends {@link Collection}
     * @return {@link T} filled collection with basics selects
     */
    public <T extends Collection<String>> T makeBasicsSelects(Supplier<T> supplier) {
        return basics.stream().collect(Collectors.toCollection(supplier));
    }

    /**
     * Make only attributes collection selects. Method converts all attributes into attribute select expressions.
     *
     * @param supplier function which creates collection {@link T}
     * @param <T>      extends {@link Collection}
     * @return {@link T} filled collection with attributes selects
     */
    public <T extends Collection<String>> T makeAttributesSelects(Supplier<T> supplier) {
        return attributes.stream().map(this::getAttributeName).collect(Collectors.toCollection(supplier));
    }

    /**
     * Make only from object basic selects. Method makes wrapped select {@link RelationshipSelector#makeFromObjectSelect(String)}.
     *
     * @param supplier function which creates collection {@link T}
     * @param <T>      extends {@link Collection}
     * @return {@link T} filled collection with wrapped basics selects
     */
    public <T extends Collection<String>> T makeFromObjBasicsSelects(Supplier<T> supplier) {
        return fromObjectBasics.stream()
                .map(this::makeFromObjectSelect)
                .collect(Collectors.toCollection(supplier));
    }

    /**
     * Make only from object attributes selects. Method converts all attributes into attribute select expressions.
     * Also method makes wrapped select {@link RelationshipSelector#makeFromObjectSelect(String)}
     *
     * @param supplier function which creates collection {@link T}
     * @param <T>      extends {@link Collection}
     * @return {@link T} filled collection with wrapped and unwrapped attributes basics selects
     */
    public <T extends Collection<String>> T makeFromObjAttributesSelects(Supplier<T> supplier) {
        // The attribute select is built first and then prefixed. For example, a stored
        // "attribute.value" becomes "from.attribute.value".
        return fromObjectAttributes.stream()
                .map(this::getAttributeName)
                .map(this::makeFromObjectSelect)
                .collect(Collectors.toCollection(supplier));
    }

    /**
     * Make only to object basic selects. Method makes wrapped select {@link RelationshipSelector#makeToObjectSelect(String)}.
     *
     * @param supplier function which creates collection {@link T}
     * @param <T>      extends {@link Collection}
     * @return {@link T} filled collection with wrapped basics selects
     */
    public <T extends Collection<String>> T makeToObjBasicsSelects(Supplier<T> supplier) {
        return toObjectBasics.stream()
                .map(this::makeToObjectSelect)
                .collect(Collectors.toCollection(supplier));
    }

    /**
     * Make only to object attributes selects. Method converts all attributes into attribute select expressions.
     * Also method makes wrapped select {@link RelationshipSelector#makeToObjectSelect(String)}
     *
     * @param supplier function which creates collection {@link T}
     * @param <T>      extends {@link Collection}
     * @return {@link T} filled collection with wrapped and unwrapped attributes basics selects
     */
    public <T extends Collection<String>> T makeToObjAttributesSelects(Supplier<T> supplier) {
        return toObjectAttributes.stream()
                .map(this::getAttributeName)
                .map(this::makeToObjectSelect)
                .collect(Collectors.toCollection(supplier));
    }

    /**
     * "attribute.value" is already a select expression, so it bypasses
     * DataUtils.getSelectAttribute.
     */
    private String getAttributeName(String attribute) {
        if (attribute.equals(SELECT_ATTRIBUTE_VALUE)) {
            return SELECT_ATTRIBUTE_VALUE;
        }
        return DataUtils.getSelectAttribute(attribute);
    }

    private String makeFromObjectSelect(String select) {
        return makeObjectSelect(true, select);
    }

    private String makeToObjectSelect(String select) {
        return makeObjectSelect(false, select);
    }

    /**
     * For example, "name" gives "from.name" when true and "to.name" when false.
     */
    private String makeObjectSelect(boolean trueIfFrom, String select) {
        String direction = trueIfFrom ? "from" : "to";
        return direction + "." + select;
    }

    /**
     * Create new standard RelationshipSelectors
     *
     * @param inputSelects list of selects
     * @return new complex relationships selector
     */
    public static RelationshipSelector fromList(List<String> inputSelects) {
        Builder builder = new Builder();
        return fromList(inputSelects, builder);
    }

    /**
     * Create new standard RelationshipSelectors without defaults
     *
     * @param inputSelects list of selects
     * @return new complex relationships selector without defaults
     */
    public static RelationshipSelector fromListWithoutDefaults(List<String> inputSelects) {
        Builder builder = new Builder().withoutDefaults();
        return fromList(inputSelects, builder);
    }

    private static RelationshipSelector fromList(List<String> inputSelects, Builder builder) {
        // Works on a copy because each step below removes what it consumed, so the caller's list
        // is left untouched.
        List<String> selects = new ArrayList<>(inputSelects);
        // Order matters. The from./to. attribute patterns run before the broader
        // from.<any>/to.<any> patterns, which would otherwise also take "from.attribute[X]" as a
        // basic. Anything no step claims becomes a relationship basic.
        addFromObjectAttributes(builder, selects);
        addToObjectAttributes(builder, selects);
        addFromObjectBasics(builder, selects);
        addToObjectBasics(builder, selects);
        addAttributes(builder, selects);
        addStandardSelectors(builder, selects);
        selects.forEach(builder::basic);
        return builder.build();
    }

    /**
     * Create new standard RelationshipSelectors from comma separated string
     *
     * @param commaSeparatedSelects selects comma separated
     * @return new complex relationships selector
     */
    public static RelationshipSelector valueOf(String commaSeparatedSelects) {
        // Pieces are not trimmed, so "id, name" yields " name". String.split drops trailing empty
        // pieces.
        List<String> selects = Stream.of(commaSeparatedSelects.split(",")).collect(Collectors.toList());
        return fromList(selects);
    }

    /**
     * Create new standard RelationshipSelectors from comma separated string without defaults
     *
     * @param commaSeparatedSelects selects comma separated
     * @return new complex relationships selector without defaults
     */
    public static RelationshipSelector valueOfWithoutDefaults(String commaSeparatedSelects) {
        List<String> selects = Stream.of(commaSeparatedSelects.split(",")).collect(Collectors.toList());
        return fromListWithoutDefaults(selects);
    }

    /**
     * A select equal to the name of a static RelationshipSelector field, such as
     * "DEFAULT_WITH_TITLE", is replaced by that selector's contents. It is then removed from the
     * list so it does not also become a basic.
     */
    private static void addStandardSelectors(Builder builder, List<String> selects) {
        Map<String, Field> selectorFields = getSelectorFields();
        Collection<String> selectorNames = new HashSet<>();
        selects.stream()
                .filter(selectorFields::containsKey)
                .map(selectorFields::get)
                .map(field -> {
                    try {
                        selectorNames.add(field.getName());
                        // The field is static, so the object passed to Field.get is ignored.
                        return field.get(StandardSelectors.class);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    return null;
                })
                .forEach((Object selector) -> builder.selector((RelationshipSelector) selector));
        selects.removeAll(selectorNames);
    }

    private static Map<String, Field> getSelectorFields() {
        // Rebuilt on every call. Only static fields whose declared type is exactly
        // RelationshipSelector count. Two found classes declaring the same field name make toMap
        // throw IllegalStateException.
        return BeanSearcher.findBeansClasses(StandardRelationshipSelectors.class).stream()
                .flatMap(beanClass -> Arrays.stream(beanClass.getDeclaredFields()))
                .filter(f -> Modifier.isStatic(f.getModifiers()))
                .filter(f -> f.getType().equals(RelationshipSelector.class))
                .collect(Collectors.toMap(Field::getName, Function.identity()));

    }

    private static void addAttributes(Builder builder, List<String> selects) {
        Collection<String> attributes = new ArrayList<>();
        for (String select : selects) {
            // matches covers the whole string, so only a bare attribute[X] is taken, and X becomes
            // the attribute name.
            if (select.matches("attribute\\[.+\\]")) {
                attributes.add(select);
            }
        }
        selects.removeAll(attributes);
        attributes.forEach(select -> builder.attribute(extractAttributeSelect(select)));
    }

    private static void addToObjectBasics(Builder builder, List<String> selects) {
        Collection<String> toObjectBasicSelects = selects.stream()
                .filter(select -> select.matches("to\\..+"))
                .collect(Collectors.toList());
        selects.removeAll(toObjectBasicSelects);
        toObjectBasicSelects.forEach(select -> {
            String basicSelect = extractBasicSelect(select);
            // A to.ATTRIBUTES value goes to the attribute group, where it replaces the group with
            // "attribute.value". Every other value stays a to-object basic. The from side below
            // follows the same rule.
            if (RelationshipSelector.ATTRIBUTES.equals(basicSelect)) {
                builder.toObjectAttribute(basicSelect);
            } else {
                builder.toObjectBasic(basicSelect);
            }
        });
    }

    private static void addFromObjectBasics(Builder builder, List<String> selects) {
        Collection<String> fromObjectBasicSelects = selects.stream()
                .filter(select -> select.matches("from\\..+"))
                .collect(Collectors.toList());
        selects.removeAll(fromObjectBasicSelects);
        fromObjectBasicSelects.forEach(select -> {
            String basicSelect = extractBasicSelect(select);
            if (RelationshipSelector.ATTRIBUTES.equals(basicSelect)) {
                builder.fromObjectAttribute(basicSelect);
            } else {
                builder.fromObjectBasic(basicSelect);
            }
        });
    }

    private static void addToObjectAttributes(Builder builder, List<String> selects) {
        Collection<String> toObjectAttributeSelects = selects.stream()
                .filter(select -> select.matches("to\\.attribute\\[.+\\]"))
                .collect(Collectors.toList());
        selects.removeAll(toObjectAttributeSelects);
        toObjectAttributeSelects.forEach(select -> builder.toObjectAttribute(extractAttributeSelect(select)));
    }

    private static void addFromObjectAttributes(Builder builder, List<String> selects) {
        Collection<String> fromObjectAttributeSelects = selects.stream()
                .filter(select -> select.matches("from\\.attribute\\[.+\\]"))
                .collect(Collectors.toList());
        selects.removeAll(fromObjectAttributeSelects);
        fromObjectAttributeSelects.forEach(select -> builder.fromObjectAttribute(extractAttributeSelect(select)));
    }

    /**
     * Cuts at the first dot, so "from.owner.name" gives "owner.name".
     */
    private static String extractBasicSelect(String relatedSelect) {
        int startInd = relatedSelect.indexOf(".");
        return relatedSelect.substring(startInd + 1);
    }

    /**
     * Uses the last bracket pair, so "from.attribute[Last Name]" gives "Last Name". Callers only
     * pass strings already matched against an attribute[...] pattern, so both brackets exist.
     */
    private static String extractAttributeSelect(String relatedSelect) {
        int startInd = relatedSelect.lastIndexOf("[");
        int endInd = relatedSelect.lastIndexOf("]");
        return relatedSelect.substring(startInd + 1, endInd);
    }

    /**
     * build() returns the same instance the builder has been filling, so calls made after build()
     * still change that selector.
     */
    public static class Builder {
        /**
         * Include default selects in {@link Builder#build} method.
         */
        private boolean withDefaults = true;
        RelationshipSelector selector = new RelationshipSelector();

        /**
         * Every group starts as a HashSet. Repeats are dropped, and the getters do not keep
         * insertion order.
         */
        public Builder() {
            selector.basics = new HashSet<>();
            selector.attributes = new HashSet<>();
            selector.fromObjectBasics = new HashSet<>();
            selector.toObjectBasics = new HashSet<>();
            selector.fromObjectAttributes = new HashSet<>();
            selector.toObjectAttributes = new HashSet<>();
        }

        /**
         * Mark the building of selectors so that they will not be included by default when {@link Builder#build} is called.
         *
         * @return this builder
         */
        public Builder withoutDefaults() {
            this.withDefaults = false;
            return this;
        }

        /**
         * Create new standard RelationshipSelectors
         *
         * @return built selectors
         */
        public RelationshipSelector build() {
            // While StandardRelationshipSelectors.DEFAULT itself is being built, that field is
            // still null, so the merge is skipped and DEFAULT does not feed into itself. Every
            // selector built later gets DEFAULT's basics unless withoutDefaults() was called.
            if (StandardRelationshipSelectors.DEFAULT != null &&  withDefaults) {
                selector(StandardRelationshipSelectors.DEFAULT);
            }
            return selector;
        }

        /**
         * Add selectable basic
         *
         * @param basic the name of selected basic
         * @return this builder
         */
        public Builder basic(String basic) {
            selector.basics.add(basic);
            return this;
        }

        /**
         * Add all selectable basics
         *
         * @param basics the name of selected basics
         * @return this builder
         */
        public Builder basics(Collection<String> basics) {
            selector.basics.addAll(basics);
            return this;
        }

        /**
         * Add selectable attribute.
         *
         * @param attribute the name of selected attribute
         * @return this builder
         */
        public Builder attribute(String attribute) {
            // "ATTRIBUTES" wipes earlier attributes and stands for all of them. Names added
            // afterwards are still kept next to it.
            if (ATTRIBUTES.equals(attribute)) {
                selector.attributes.clear();
                selector.attributes.add(SELECT_ATTRIBUTE_VALUE);
            } else {
                selector.attributes.add(attribute);
            }
            return this;
        }

        /**
         * Add all selectable attributes.
         *
         * @param attributes the name of selected attributes
         * @return this builder
         */
        public Builder attributes(Collection<String> attributes) {
            attributes.forEach(this::attribute);
            return this;
        }

        /**
         * Add from object selectable basic.
         *
         * @param basic the name of selected basic
         * @return this builder
         */
        public Builder fromObjectBasic(String basic) {
            addValue(basic, selector.fromObjectBasics);
            return this;
        }

        /**
         * Add from object all selectable basics.
         *
         * @param basics the name of selected basics
         * @return this builder
         */
        public Builder fromObjectBasics(Collection<String> basics) {
            basics.forEach(this::fromObjectBasic);
            return this;
        }

        /**
         * Add from object selectable selector.
         *
         * @param selector the standard selector
         * @return this builder
         */
        public Builder fromObjectSelector(RelationshipSelector selector) {
            // Every select of the given selector becomes a from-object basic, including its
            // attribute and own from/to selects. For example, "id" is emitted as "from.id".
            return fromObjectBasics(selector.toStringList());
        }

        /**
         * Add to object selectable basic.
         *
         * @param basic the name of selected basic
         * @return this builder
         */
        public Builder toObjectBasic(String basic) {
            addValue(basic, selector.toObjectBasics);
            return this;
        }

        /**
         * Add to object all selectable basics.
         *
         * @param basics the name of selected basics
         * @return this builder
         */
        public Builder toObjectBasics(Collection<String> basics) {
            basics.forEach(this::toObjectBasic);
            return this;
        }

        /**
         * Add to object selectable selector.
         *
         * @param selector the standard selector
         * @return this builder
         */
        public Builder toObjectSelector(RelationshipSelector selector) {
            return toObjectBasics(selector.toStringList());
        }

        /**
         * Add from object selectable attribute.
         *
         * @param attribute the name of selected attribute
         * @return this builder
         */
        public Builder fromObjectAttribute(String attribute) {
            addValue(attribute, selector.fromObjectAttributes);
            return this;
        }

        /**
         * Add from object all selectable attributes.
         *
         * @param attributes the name of selected attributes
         * @return this builder
         */
        public Builder fromObjectAttributes(Collection<String> attributes) {
            attributes.forEach(this::fromObjectAttribute);
            return this;
        }

        /**
         * Add to object selectable attribute.
         *
         * @param attribute the name of selected attribute
         * @return this builder
         */
        public Builder toObjectAttribute(String attribute) {
            addValue(attribute, selector.toObjectAttributes);
            return this;
        }

        /**
         * Add to object all selectable attributes.
         *
         * @param attributes the name of selected attributes
         * @return this builder
         */
        public Builder toObjectAttributes(Collection<String> attributes) {
            attributes.forEach(this::toObjectAttribute);
            return this;
        }

        /**
         * Selects all selected fields from selected selectors
         *
         * @param selector the selector with fields
         * @return this builder
         */
        public Builder selector(RelationshipSelector selector) {
            // Merges each group of the given selector through the per-value methods, so from/to
            // values pass through addValue again.
            return basics(selector.basics)
                    .attributes(selector.attributes)
                    .fromObjectBasics(selector.fromObjectBasics)
                    .toObjectBasics(selector.toObjectBasics)
                    .fromObjectAttributes(selector.fromObjectAttributes)
                    .toObjectAttributes(selector.toObjectAttributes);
        }

        private void addValue(String basic, Collection<String> selects) {
            // "ATTRIBUTES" replaces the whole group with "attribute.value". Any other value may
            // name a standard selector. For example, "DEFAULT" adds "id", "physicalid", "type",
            // "name" and "current".
            if (ATTRIBUTES.equals(basic)) {
                selects.clear();
                selects.add(SELECT_ATTRIBUTE_VALUE);
            } else {
                List<String> parsedBasic = parseBasics(basic);
                Collection<String> collection = new HashSet<>(parsedBasic);
                selects.addAll(collection);
            }
        }

        /**
         * Looks the value up among the static RelationshipSelector fields. A match expands to that
         * selector's full select list; otherwise the value is kept as given.
         */
        private List<String> parseBasics(String basic) {
            List<String> result = new ArrayList<>();
            Map<String, Field> selectorFields = getSelectorFields();
            Field field = selectorFields.get(basic);
            if (field != null) {
                try {
                    RelationshipSelector selector = (RelationshipSelector) field.get(StandardSelectors.class);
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

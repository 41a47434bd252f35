/*
 * Replaces the raw names of types, policies, states and attributes with display names in the
 * session's language. It builds resource keys under the emxFramework prefix, looks them all up in
 * one batch against the Framework suite, and writes each result back into the objects passed in.
 * The methods for common and custom names return the translated text instead of changing
 * arguments. Every lookup uses a context fetched anew from ContextProducer, and each instance is a
 * prototype bean.
 */
package com.valmeno.utilsspring.utils.services;

import com.valmeno.utilsspring.utils.common.db.Attribute;
import com.valmeno.utilsspring.utils.common.db.BasicProperty;
import com.valmeno.utilsspring.utils.common.db.Basics;
import com.valmeno.utilsspring.utils.common.db.Current;
import com.valmeno.utilsspring.utils.common.db.Policy;
import com.valmeno.utilsspring.utils.common.db.Type;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DbObjectTranslator implements Serializable {

    /**
     * The first constant names the suite that is queried; the second is the prefix every generated
     * key begins with.
     */
    public static String FRAMEWORK_SUITE = "Framework";
    public static String EMX_FRAMEWORK_SUITE = "emxFramework";

    @Autowired
    ContextProducer contextProducer;

    /**
     * The context is fetched on each use, so a lookup reads it twice, once for the call and once
     * for the session language, and both reads go through ContextProducer's fallback chain.
     */
    private Context getContext() {
        return contextProducer.getContext();
    }

    /**
     * A null Basics gives an empty key list, which is still passed to the bulk lookup.
     */
    public void translateBasics(Basics basics) {
        Map<String, BasicProperty> keyToBasicProp = makeBasicsMapping(basics);
        List<String> keys = new ArrayList<>(keyToBasicProp.keySet());
        Map<String, String> keyToValue = EnoviaResourceBundle.getProperties(getContext(), FRAMEWORK_SUITE, keys, getContext().getSession().getLanguage());
        fillBasicProperties(keyToBasicProp, keyToValue);
    }

    /**
     * Keys are built even for absent members, using an empty name, and the null values are then
     * dropped in one pass. For type Doc, policy P and state S the keys are emxFramework.Type.Doc,
     * emxFramework.Policy.P and emxFramework.State.P.S.
     */
    private Map<String, BasicProperty> makeBasicsMapping(Basics basics) {
        Map<String, BasicProperty> keyToBasicProp = new HashMap<>();
        if (basics != null) {
            String typeFullKey = makeTypeFullKey(basics);
            keyToBasicProp.put(typeFullKey, basics.getType());

            String policyFullKey = makePolicyFullKey(basics);
            keyToBasicProp.put(policyFullKey, basics.getPolicy());

            String currentFullKey = makeCurrentFullKey(basics);
            keyToBasicProp.put(currentFullKey, basics.getCurrent());
            // Removing through the values view deletes the whole entry, so missing members never
            // reach fillBasicProperties.
            keyToBasicProp.values().removeIf(Objects::isNull);
        }
        return keyToBasicProp;
    }

    /**
     * The policy must not be null, since its name is read directly.
     */
    public void translateStates(Policy policy, Collection<Current> states) {
        translateStates(policy.getName(), states);
    }

    /**
     * States with the same name map to one key, so only the last such state in iteration order
     * gets a display name.
     */
    public void translateStates(String policyName, Collection<Current> states) {
        Map<String, BasicProperty> keyToBasicProp = makeStatesMapping(policyName, states);
        List<String> keys = new ArrayList<>(keyToBasicProp.keySet());
        Map<String, String> keyToValue = EnoviaResourceBundle.getProperties(getContext(), FRAMEWORK_SUITE, keys, getContext().getSession().getLanguage());
        fillBasicProperties(keyToBasicProp, keyToValue);
    }

    private Map<String, BasicProperty> makeStatesMapping(String policyName, Collection<Current> states) {
        Map<String, BasicProperty> keyToBasicProp = new HashMap<>();
        states.forEach(state -> {
            String currentFullKey = makeCurrentFullKey(policyName, state);
            keyToBasicProp.put(currentFullKey, state);
        });
        return keyToBasicProp;
    }

    private String makeTypeFullKey(Basics basics) {
        Type type = basics.getType();
        String typeName;
        if (type != null) {
            typeName = type.getName();
        } else {
            typeName = "";
        }
        return EMX_FRAMEWORK_SUITE + ".Type." + typeName;
    }

    private String makePolicyFullKey(Basics basics) {
        Policy policy = basics.getPolicy();
        String policyName;
        if (policy != null) {
            policyName = policy.getName();
        } else {
            policyName = "";
        }
        return EMX_FRAMEWORK_SUITE + ".Policy." + policyName;
    }

    /**
     * The policy name is part of the state key. A missing policy leaves it empty, giving
     * emxFramework.State..S for state S.
     */
    private String makeCurrentFullKey(Basics basics) {
        Policy policy = basics.getPolicy();
        String policyName;
        if (policy != null) {
            policyName = policy.getName();
        } else {
            policyName = "";
        }
        Current current = basics.getCurrent();
        return makeCurrentFullKey(policyName, current);
    }

    private String makeCurrentFullKey(String policyName, Current current) {
        String currentName;
        if (current != null) {
            currentName = current.getName();
        } else {
            currentName = "";
        }
        return EMX_FRAMEWORK_SUITE + ".State." + policyName + "." + currentName;
    }

    /**
     * Duplicate names keep their first key through the merge function. A name with no entry in the
     * lookup result maps to null.
     */
    public Map<String, String> translateCommonNames(Collection<String> mqlNames) {
        Map<String, String> mqlNameToKey = mqlNames.stream()
                .collect(Collectors.toMap(Function.identity(), this::makeCommonPropertyFullKey, (v1,v2) -> v1));
        Map<String, String> keyToValue = EnoviaResourceBundle.getProperties(getContext(), FRAMEWORK_SUITE, new ArrayList<>(mqlNameToKey.values()), getContext().getSession().getLanguage());
        Map<String, String> mqlNameToTranslation = new HashMap<>();
        mqlNameToKey.forEach((mqlName, key) -> {
            String translation = keyToValue.get(key);
            mqlNameToTranslation.put(mqlName, translation);
        });
        return mqlNameToTranslation;
    }

    /**
     * The suite is the text before the first dot, so abc.Label.Key is looked up in suite abc. A
     * key without a dot, or a lookup that throws FrameworkException, returns the key unchanged.
     */
    public String translateCustomName(String fullCustomKey) {
        String suite;
        try {
            suite = this.getCustomSuite(fullCustomKey);
        } catch (Exception e) {
            return fullCustomKey;
        }
        try {
            return EnoviaResourceBundle.getProperty(this.getContext(), suite, fullCustomKey, this.getContext().getSession().getLanguage());
        } catch (FrameworkException e) {
            return fullCustomKey;
        }
    }

    private String getCustomSuite(String fullCustomKey) throws Exception {
        int i = fullCustomKey.indexOf(".");
        if (i == -1) {
            throw new Exception("Suite is not found.");
        } else {
            return fullCustomKey.substring(0, i);
        }
    }

    /**
     * Only the first character is upper-cased, so name becomes emxFramework.Common.Name. An empty
     * string throws StringIndexOutOfBoundsException.
     */
    private String makeCommonPropertyFullKey(String mqlName) {
        String name = mqlName.substring(0, 1).toUpperCase() + mqlName.substring(1);
        return EMX_FRAMEWORK_SUITE + ".Common." + name;
    }

    /**
     * A lookup result that is null or equal to the key itself is treated as untranslated, and the
     * property's raw name becomes its display name instead.
     */
    private void fillBasicProperties(Map<String, BasicProperty> keyToBasicProp, Map<String, String> keyToValue) {
        keyToBasicProp.forEach((key, prop) -> {
            String value = keyToValue.get(key);
            if (value != null && !value.equals(key)) {
                prop.setDisplayName(value);
            } else {
                prop.setDisplayName(prop.getName());
            };
        });
    }

    /**
     * Keys are derived from each attribute's own name, not from the map's keys. A null map gives
     * an empty lookup.
     */
    public void translateAttributes(Map<String, Attribute> attributes) {
        Map<String, Attribute> keyToAttribute = makeAttributesMapping(attributes);
        List<String> keys = new ArrayList<>(keyToAttribute.keySet());
        Map<String, String> keyToValue = EnoviaResourceBundle.getProperties(getContext(), FRAMEWORK_SUITE, keys,
                getContext().getSession().getLanguage());
        fillAttributes(keyToAttribute, keyToValue);
    }

    private Map<String, Attribute> makeAttributesMapping(Map<String, Attribute> attributes) {
        Map<String, Attribute> keyToAttribute = new HashMap<>();
        if (attributes != null) {
            attributes.values().forEach(attribute -> {
                String attrName = attribute.getName();
                String attrFullKey = makeAttributeFullKey(attrName);
                keyToAttribute.put(attrFullKey, attribute);
            });
        }
        return keyToAttribute;
    }

    /**
     * Uses the same fallback as fillBasicProperties: a missing or unchanged value leaves the raw
     * attribute name as the display name.
     */
    private void fillAttributes(Map<String, Attribute> keyToAttribute, Map<String, String> keyToValue) {
        keyToAttribute.forEach((key, attribute) -> {
            String value = keyToValue.get(key);
            if (value != null && !value.equals(key)) {
                attribute.setDisplayName(value);
            } else {
                attribute.setDisplayName(attribute.getName());
            };
        });
    }

    /**
     * Every run of whitespace becomes one underscore, so Weight Unit becomes
     * emxFramework.Attribute.Weight_Unit.
     */
    public String makeAttributeFullKey(String attrName) {
        return EMX_FRAMEWORK_SUITE + ".Attribute." + attrName.replaceAll("\\s+", "_");
    }

    /**
     * Capitalizes the first letter only, so modified gives emxFramework.Basic.Modified. No lookup
     * is done here, and an empty string throws StringIndexOutOfBoundsException.
     */
    public String makeBasicPropertyFullKey(String basicMqlName) {
        String name = basicMqlName.substring(0, 1).toUpperCase() + basicMqlName.substring(1);
        return EMX_FRAMEWORK_SUITE + ".Basic." + name;
    }
}

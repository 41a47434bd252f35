/*
 * Base for objects read from the database: a flat result map fills in the id, the physical id, the
 * basics and every attribute key it contains. Subclasses supply `getTitle`, which is called last,
 * once the other fields are set. Attribute display names are looked up in the session language,
 * with a fallback to the raw name.
 */
package com.valmeno.utilsspring.utils.common.db;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Основной класс, данные об объекте базы данных, полученные из бд
 */
@NoArgsConstructor
public abstract class DatabaseObject {

    /**
     * Public, mutable and static: a change to this list affects every caller that reuses it as its
     * select list.
     */
    public static StringList SELECT_BASICS = new StringList(new String[]{
            Constants.SELECT_ID, Constants.SELECT_PHYSICALID, Constants.SELECT_TYPE, Constants.SELECT_NAME,
            Constants.SELECT_OWNER, Constants.SELECT_REVISION, Constants.SELECT_DESCRIPTION, Constants.SELECT_CURRENT,
            Constants.SELECT_POLICY, Constants.SELECT_ORIGINATED, Constants.SELECT_MODIFIED, Constants.SELECT_PROJECT,
            Constants.SELECT_ORGANIZATION, Constants.SELECT_ATTRIBUTE_TITLE
    });

    @Getter
    @Setter
    protected String id;
    @Getter
    @Setter
    protected String pid;
    @Getter
    @Setter
    protected Basics basics;
    @Getter
    @Setter
    protected Map<String, String> selects;
    @Getter
    @Setter
    protected Map<String, Attribute> attributes;

    /**
     * @return value of title
     */
    protected abstract String getTitle();

    protected DatabaseObject(String id) {
        this.id = id;
    }

    /**
     * `setValuesFromMap` calls `getTitle` from inside this constructor. Any subclass field that
     * has an initializer is therefore not yet assigned when `getTitle` runs.
     */
    protected DatabaseObject(Context context, Map map) throws MatrixException {
        setValuesFromMap(context, map);
    }

    /**
     * The id and physical id are only overwritten when their keys are present, so a partial map
     * keeps any values already set.
     */
    protected void setValuesFromMap(Context context, Map map) throws MatrixException {
        if (map.containsKey(Constants.SELECT_ID))
            this.id = (String) map.get(Constants.SELECT_ID);

        if (map.containsKey(Constants.SELECT_PHYSICALID))
            this.pid = (String) map.get(Constants.SELECT_PHYSICALID);

        this.basics = new Basics(context, map);

        // A new map on every call, so attributes from an earlier call are discarded.
        this.attributes = new HashMap<>();
        map.keySet().forEach(s -> {
            String key = (String) s;
            // Accepts "attribute[" followed by a ']' and then zero or more of the characters '.',
            // 'v', 'a', 'l', 'u', 'e'. For example, "attribute[Title]" and
            // "attribute[Title].value" both match.
            if (key.matches("attribute\\[.*][.value]*")) {
                // The greedy group runs to the last ']'. For example, "attribute[Last Name].value"
                // yields "Last Name". Two keys that reduce to the same name collide, and the one
                // visited later replaces the earlier entry.
                String attributeName = key.replaceAll("attribute\\[(.*)].*", "$1");
                String displayName = null;
                try {
                    displayName = EnoviaResourceBundle.getAttributeI18NString(context, attributeName, context.getSession().getLanguage());
                    // fall back to the raw name when no translation exists
                    if (displayName.equals("emxFramework.Attribute." + attributeName.replace(" ", "_"))) {
                        displayName = attributeName;
                    }
                } catch (MatrixException e) {
                    // A lookup failure does not stop the load: the trace is printed and the raw
                    // attribute name is used instead.
                    e.printStackTrace();
                    displayName = attributeName;
                }
                Attribute attr = new Attribute();
                attr.setName(attributeName);
                attr.setDisplayName(displayName);
                attr.setValue((String) map.get(s));
                // Every attribute gets the same fixed flags, whatever its real definition says.
                attr.setMandatory("false");
                attr.setWriteAccess("ReadWrite");
                attributes.put(attributeName, attr);
            }
        });

        // Runs after the attributes are filled, so that `getTitle` can read them.
        this.basics.setTitle(getTitle());
    }
}

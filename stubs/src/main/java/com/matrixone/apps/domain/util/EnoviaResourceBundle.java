/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package com.matrixone.apps.domain.util;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.db.Context;

/** Reads the classpath bundle emx<Suite>StringResource of the language; a missing key answers the key itself. */
public class EnoviaResourceBundle {
    public static String getProperty(Context context, String suite, String key, String language) throws FrameworkException {
        return property(suite, key, language);
    }

    public static Map<String, String> getProperties(Context context, String suite, List<String> keys, String language) {
        return keys.stream().distinct().collect(Collectors.toMap(Function.identity(), key -> property(suite, key, language)));
    }

    public static String getTypeI18NString(Context context, String type, String language) throws FrameworkException {
        return property("Framework", "emxFramework.Type." + type.replace(" ", "_"), language);
    }

    public static String getStateI18NString(Context context, String policy, String state, String language)
            throws FrameworkException {
        return property("Framework", "emxFramework.State." + policy.replace(" ", "_") + "." + state.replace(" ", "_"), language);
    }

    public static String getAttributeI18NString(Context context, String attribute, String language) throws FrameworkException {
        return property("Framework", "emxFramework.Attribute." + attribute.replace(" ", "_"), language);
    }

    private static String property(String suite, String key, String language) {
        String bundle = (suite.startsWith("emx") ? suite : "emx" + suite) + "StringResource";
        try {
            return ResourceBundle.getBundle(bundle, new Locale(language)).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}

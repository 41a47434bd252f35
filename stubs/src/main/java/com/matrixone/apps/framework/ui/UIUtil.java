/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package com.matrixone.apps.framework.ui;

public class UIUtil {
    public static boolean isNotNullAndNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}

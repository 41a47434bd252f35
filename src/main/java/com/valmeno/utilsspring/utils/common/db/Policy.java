/*
 * Names a policy with a display name, adding only constructors.
 */
package com.valmeno.utilsspring.utils.common.db;

public class Policy extends BasicProperty {

    public Policy(String name, String displayName) {
        super(name, displayName);
    }

    public Policy() {
    }
}

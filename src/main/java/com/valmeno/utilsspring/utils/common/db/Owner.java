/*
 * Holds an owner's name and optional full name, both plain mutable fields.
 */
package com.valmeno.utilsspring.utils.common.db;

import lombok.Getter;
import lombok.Setter;

public class Owner {
    @Getter
    @Setter
    String name;
    @Getter
    @Setter
    String fullname;

    public Owner(String name) {
        this.name = name;
    }

    public Owner() {
    }
}

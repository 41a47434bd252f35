/*
 * Holds a property's name and display name, with Lombok-made getters and setters; the empty
 * constructor leaves both null.
 */
package com.valmeno.utilsspring.utils.common.db;

import lombok.Getter;
import lombok.Setter;

public class BasicProperty {
    @Getter
    @Setter
    protected String name;
    @Getter
    @Setter
    protected String displayName;

    public BasicProperty(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public BasicProperty() {
    }
}

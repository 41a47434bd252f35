/*
 * Names a type and holds its derivative types. The named constructors start the list empty, while
 * the no-argument one leaves it null.
 */
package com.valmeno.utilsspring.utils.common.db;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Type extends BasicProperty {

    public List<Type> derivatives;

    public Type(String name) {
        super(name, null);
        derivatives = new ArrayList<>();
    }

    public Type(String name, String displayName) {
        super(name, displayName);
        derivatives = new ArrayList<>();
    }

    public Type() {}
}

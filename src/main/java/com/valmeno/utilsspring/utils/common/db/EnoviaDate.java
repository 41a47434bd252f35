/*
 * Holds one long date value with Lombok accessors; the empty constructor leaves it 0.
 */
package com.valmeno.utilsspring.utils.common.db;

import lombok.Getter;
import lombok.Setter;

public class EnoviaDate {
    @Getter
    @Setter
    long date;

    public EnoviaDate(long date) {
        this.date = date;
    }

    public EnoviaDate() {
    }
}

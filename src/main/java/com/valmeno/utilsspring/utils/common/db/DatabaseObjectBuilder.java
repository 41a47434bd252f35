/*
 * Base for builders that create an instance of a given class through its public String constructor
 * and open the matching `DomainObject`. Failures are collected rather than thrown. Subclasses add
 * data via chained `with...` calls, and `build` reports every collected error at once.
 */
package com.valmeno.utilsspring.utils.common.db;

import com.matrixone.apps.domain.DomainObject;

import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;

public abstract class DatabaseObjectBuilder<T> {
    protected T instance;

    protected Context context;
    protected DomainObject object;

    protected List<Exception> errors = new LinkedList<>();

    protected DatabaseObjectBuilder(Context context, String id, Class<? extends T> impl) {
        try {
            // If `impl` lacks a public `(String)` constructor, both `context` and `object` stay
            // null. Subclass steps then run against nulls until `build` throws.
            Constructor<? extends T> ctor = impl.getConstructor(String.class);
            this.context = context;
            this.object = DomainObject.newInstance(context, id);
            this.instance = ctor.newInstance(id);
        } catch (Exception ex) {
            errors.add(ex);
        }
    }

    public abstract DatabaseObjectBuilder<T> withBasics();

    public T build() throws Exception {
        // Messages are joined with no separator. A null message is joined as the text "null".
        if(errors.size() > 0) throw new Exception(errors.stream().map(Throwable::getMessage).collect(Collectors.joining()));
        return instance;
    }
}

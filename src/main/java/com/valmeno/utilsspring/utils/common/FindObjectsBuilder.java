package com.valmeno.utilsspring.utils.common;

import com.matrixone.apps.domain.DomainObject;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.List;
import matrix.util.StringList;

/**
 * Collects arguments for DomainObject.findObjects. Setters return this so calls can chain, and
 * build may be called more than once with the state as it stands.
 */
public class FindObjectsBuilder {
    private Context context;

    private String typePattern = "*";
    private String vaultPattern = "*";
    private StringList obSelects = new StringList("id");
    private String objectWhere = null;

    public FindObjectsBuilder(Context context) {
        this.context = context;
    }

    /**
     * Set vault pattern. * by default.
     * @param vaultPattern
     * @return this builder object.
     */
    public FindObjectsBuilder setVaultPattern(String vaultPattern) {
        this.vaultPattern = vaultPattern;
        return this;
    }

    /**
     * Set type pattern. * by default.
     * @param typePattern
     * @return this builder object.
     */
    public FindObjectsBuilder setTypePattern(String typePattern) {
        this.typePattern = typePattern;
        return this;
    }

    /**
     * Add selectables pattern. id by default.
     * @param selects selectables are specified via comma as in the select command.
     * @return this builder object.
     */
    public FindObjectsBuilder addObjectSelects(String selects) {
        // Splits on commas only and drops empty pieces, so "name,,type," adds name and type.
        // Spaces around a piece are kept.
        StringList sl = Stream.of(selects.split(","))
                .filter(str -> !str.isEmpty())
                .collect(Collectors.toCollection(StringList::new));
        return addObjectSelects(sl);
    }

    /**
     * Add selectables pattern. id by default.
     * @param selects list of selectables.
     * @return this builder object.
     */
    public FindObjectsBuilder addObjectSelects(StringList selects) {
        // Appends to the existing list, so the initial "id" select always stays in the query.
        obSelects.addAll((List) selects);
        return this;
    }

    /**
     * Add where clause without "where". null by default.
     * @param where
     * @return this builder object.
     */
    public FindObjectsBuilder setObjectWhere(String where) {
        objectWhere = where;
        return this;
    }

    /**
     * Executes commands.
     * @return List<Map>
     * @throws Exception
     */
    public java.util.List<Map> build() throws Exception {
        return DomainObject.findObjects(context, typePattern, vaultPattern, objectWhere, obSelects);
    }
}

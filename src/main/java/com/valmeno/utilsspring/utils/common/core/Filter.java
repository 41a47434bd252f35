/*
 * Holds the object and relationship where clauses plus type, relationship and vault patterns for a
 * query, with Builder assembling both where clauses from tokens in call order.
 */
package com.valmeno.utilsspring.utils.common.core;

import java.util.ArrayList;
import java.util.List;

public class Filter {

    private String objWhere;
    private String relWhere;
    private String typePattern;
    private String relPattern;
    private String vaultPattern;

    public String getObjWhere() {
        return objWhere;
    }

    public void setObjWhere(String objWhere) {
        this.objWhere = objWhere;
    }

    public String getRelWhere() {
        return relWhere;
    }

    public void setRelWhere(String relWhere) {
        this.relWhere = relWhere;
    }

    public String getTypePattern() {
        return typePattern;
    }

    public void setTypePattern(String typePattern) {
        this.typePattern = typePattern;
    }

    public String getRelPattern() {
        return relPattern;
    }

    public void setRelPattern(String relPattern) {
        this.relPattern = relPattern;
    }

    public String getVaultPattern() {
        return vaultPattern;
    }

    public void setVaultPattern(String vaultPattern) {
        this.vaultPattern = vaultPattern;
    }

    /**
     * Tokens are joined with no separator, so connectors must be added between comparisons:
     * objWhereEquals("name","A").objWhereOr().objWhereEquals("name","B") gives name=="A" ||
     * name=="B".
     */
    public static class Builder {
        List<String> tokensObjWhere = new ArrayList<>();
        List<String> tokensRelWhere = new ArrayList<>();
        Filter filter = new Filter();

        public Builder objWhereEquals(String key, String value) {
            // The key is written unquoted and the value is placed between double quotes exactly as
            // given, without escaping.
            String result = String.format("%s==\"%s\"", key, value);
            tokensObjWhere.add(result);
            return this;
        }

        public Builder objWhereOr() {
            tokensObjWhere.add(" || ");
            return this;
        }

        public Builder objWhereAnd() {
            tokensObjWhere.add(" && ");
            return this;
        }

        public Builder relWhereEquals(String key, String value) {
            String result = String.format("%s==\"%s\"", key, value);
            tokensRelWhere.add(result);
            return this;
        }

        public Builder relWhereOr() {
            tokensRelWhere.add(" || ");
            return this;
        }

        public Builder relWhereAnd() {
            tokensRelWhere.add(" && ");
            return this;
        }

        public Builder typePattern(String typePattern) {
            filter.typePattern = typePattern;
            return this;
        }

        public Builder relPattern(String relPattern) {
            filter.relPattern = relPattern;
            return this;
        }

        public Builder vaultPattern(String vaultPattern) {
            filter.vaultPattern = vaultPattern;
            return this;
        }

        /**
         * With no tokens a where clause is the empty string rather than null, and patterns never
         * set stay null. build returns the Filter the builder holds, so later builder calls change
         * an already built Filter.
         */
        public Filter build() {
            filter.objWhere = String.join("", tokensObjWhere);
            filter.relWhere = String.join("", tokensRelWhere);
            return filter;
        }
    }
}

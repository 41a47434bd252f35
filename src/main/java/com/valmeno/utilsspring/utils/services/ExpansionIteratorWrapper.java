/*
 * Adapts a database expansion iterator to Iterable so relationships can be walked with for-each
 * loops or streams. Its checked MatrixException is turned into an unchecked IllegalStateException.
 */
package com.valmeno.utilsspring.utils.services;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;

import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;

public class ExpansionIteratorWrapper implements Iterable<RelationshipWithSelect> {

    private ExpansionIterator expansionIterator;

    public ExpansionIteratorWrapper(ExpansionIterator expansionIterator) {
        this.expansionIterator = expansionIterator;
    }

    @Override
    public Iterator<RelationshipWithSelect> iterator() {
        // Every returned iterator shares the single underlying cursor, so a second iteration
        // continues where the first stopped rather than restarting.
        return new Iterator<RelationshipWithSelect>() {
            @Override
            public boolean hasNext() {
                return expansionIterator.hasNext();
            }

            @Override
            public RelationshipWithSelect next() {
                try {
                    return expansionIterator.next();
                } catch (MatrixException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Reports unknown size and no characteristics. It is built on a fresh call to iterator(),
     * which still reads the shared cursor.
     */
    @Override
    public Spliterator<RelationshipWithSelect> spliterator() {
        return Spliterators.spliteratorUnknownSize(this.iterator(), 0);
    }
}

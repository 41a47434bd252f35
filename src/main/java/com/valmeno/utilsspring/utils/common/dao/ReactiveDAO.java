/*
 * Exposes database queries and relationship expansions as lazy Java streams instead of fully
 * loaded lists. findObjects opens a Query on the ContextProducer's context, reads it through a
 * QueryIterator and ties the closing of both to the stream's close. getRelatedObjects builds an
 * ExpansionIterator from a DomainObject and wraps it so that it can be streamed. In both cases
 * pageSize is handed to the iterator as its page size.
 */
package com.valmeno.utilsspring.utils.common.dao;

import com.valmeno.utilsspring.annotations.MatrixTransactional;
import com.valmeno.utilsspring.utils.common.core.Selector;
import com.valmeno.utilsspring.utils.services.ContextProducer;
import com.valmeno.utilsspring.utils.services.ExpansionIteratorWrapper;
import com.matrixone.apps.domain.DomainObject;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.ExpansionIterator;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@MatrixTransactional
public class ReactiveDAO {
    @Autowired
    ContextProducer contextProducer;

    /**
     * Callers must close the returned stream, for example with try-with-resources, because only
     * its onClose handler closes the iterator and the query; consuming the stream to its end does
     * not close them.
     */
    public Stream<BusinessObjectWithSelect> findObjects(String typePattern, String vaultPattern, String whereExpr, Selector obSelects, short pageSize) throws MatrixException {

        StringList selects = obSelects.toStringList();

        Query query = new Query();

        query.open(contextProducer.getContext());
        query.setBusinessObjectType(typePattern);
        query.setVaultPattern(vaultPattern);
        query.setWhereExpression(whereExpr);
        QueryIterator queryIterator = query.getIterator(contextProducer.getContext(), selects, pageSize);
        // The stream is sequential. onClose takes a Runnable that cannot throw checked exceptions,
        // so a MatrixException raised while closing is rethrown as IllegalStateException.
        return StreamSupport.stream(queryIterator.spliterator(), false).onClose(() -> {
            try {
                queryIterator.close();
                query.close(contextProducer.getContext());
            } catch (MatrixException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Produces each relationship with its selects as the wrapped ExpansionIterator yields it;
     * direction, where clauses, limit and page size pass straight to getExpansionIterator.
     */
    public Stream<RelationshipWithSelect> getRelatedObjects(DomainObject givenObj,
                                                            String relationshipPattern,
                                                            String typePattern,
                                                            StringList objectSelects,
                                                            StringList relSelects,
                                                            boolean getTo,
                                                            short recurseToLevel,
                                                            String objWhere,
                                                            String relWhere,
                                                            int limit,
                                                            short pageSize) throws MatrixException {
        ExpansionIterator expansionIterator = getExpansionIterator(givenObj, relationshipPattern, typePattern, objectSelects, relSelects, getTo, recurseToLevel, objWhere, relWhere, limit, pageSize);
        ExpansionIteratorWrapper wrapper = new ExpansionIteratorWrapper(expansionIterator);
        return StreamSupport.stream(wrapper.spliterator(), false);

    }

    private ExpansionIterator getExpansionIterator(DomainObject givenObj,
                                                   String relationshipPattern,
                                                   String typePattern,
                                                   StringList objectSelects,
                                                   StringList relSelects,
                                                   boolean getTo,
                                                   short recurseToLevel,
                                                   String objWhere,
                                                   String relWhere,
                                                   int limit,
                                                   short pageSize) throws MatrixException {
        // Hidden objects are checked and duplicates suppressed on every expansion; callers cannot
        // change either setting.
        boolean checkHidden = true;
        boolean preventDuplicates = true;
        // getTo is passed together with its negation, so exactly one direction is expanded: true
        // sets getTo and clears getFrom, false does the reverse. limit is narrowed to short, so
        // only values up to 32767 pass through unchanged; 40000, for example, becomes -25536.
        return givenObj.getExpansionIterator(contextProducer.getContext(), relationshipPattern, typePattern, objectSelects, relSelects, getTo, !getTo, recurseToLevel, objWhere, relWhere, (short) limit, checkHidden, preventDuplicates, pageSize);
    }
}

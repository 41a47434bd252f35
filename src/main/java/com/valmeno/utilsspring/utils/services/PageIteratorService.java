package com.valmeno.utilsspring.utils.services;

import com.valmeno.utilsspring.annotations.AdminOnly;
import com.valmeno.utilsspring.utils.common.core.CompositeId;
import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.core.Selector;
import com.valmeno.utilsspring.utils.common.dao.ReactiveDAO;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkUtil;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.Pattern;
import matrix.util.StringList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@EnableScheduling
public class PageIteratorService implements Serializable {

    @Autowired
    ContextThreadFactory threadFactory;
    @Autowired
    ContextProducer contextProducer;
    @Autowired
    ReactiveDAO reactiveDAO;
    @Autowired
    HttpServletRequest request;
    @Autowired
    CompositeId compositeId;

    private Map<CompositeId, QueryItem<DBObject>> cachedQueries;

    public boolean isRequestCacheable() {
        return getInputId().getCompositeId() != null;
    }

    private CompositeId getInputId() {
        return compositeId;
    }

    private int getPageKey() {
        return Integer.parseInt(request.getParameter("pageKey"));
    }

    private short getPageSize() {
        return Short.parseShort(request.getParameter("pageSize"));
    }

    @PostConstruct
    public void init() {
        if (cachedQueries == null) {
            cachedQueries = new ConcurrentHashMap<>();
        }
    }

    @AdminOnly
    @Async
    @Scheduled(fixedRate = 30000)
    public void cleanCache() {

        List<CompositeId> removedKeys = new ArrayList<>();

        for (Map.Entry<CompositeId, QueryItem<DBObject>> entry : cachedQueries.entrySet()) {
            QueryItem<DBObject> item = entry.getValue();
            if (item.isDone()) {
                removedKeys.add(entry.getKey());
            }
        }

        for (CompositeId key : removedKeys) {
            cachedQueries.remove(key);
        }

    }

    private QueryItem<DBObject> getQueryItemFromCache(CompositeId widgetId) {
        CompositeId clone = CompositeId.clone(widgetId);
        return cachedQueries.get(clone);
    }


    public Stream<DBObject> getRelatedObjNextPage(DomainObject givenObj, String relationshipPattern, String typePattern,
                                                  StringList objectSelects, StringList relSelects, boolean getTo, short recurseToLevel,
                                                  String objWhere, String relWhere, int limit) throws Exception {

        CompositeId widgetId = getInputId();

        int pageKey = getPageKey();
        short pageSize = getPageSize();
        if (getQueryItemFromCache(widgetId) == null) {
            QueryItem<DBObject> queryItem = new QueryItem<>();
            Callable<Object> task = createRelatedObjectsTask(queryItem, givenObj, relationshipPattern,
                    typePattern, objectSelects, relSelects, getTo, recurseToLevel, objWhere, relWhere, limit, pageSize);
            startExtractPages(queryItem, widgetId, task);
        }
        return getReadyPageFromCache(widgetId, pageKey, pageSize);
    }

    public Stream<DBObject> findObjectsNextPage(String typePattern, String vaultPattern, String whereExpr, Selector objSelects) throws Exception {

        CompositeId widgetId = getInputId();

        int pageKey = getPageKey();
        short pageSize = getPageSize();

        if (getQueryItemFromCache(widgetId) == null) {
            QueryItem<DBObject> queryItem = new QueryItem<>();
            Callable<Object> task = createFindObjectsTask(queryItem, typePattern, vaultPattern,
                    whereExpr, objSelects, pageSize);
            startExtractPages(queryItem, widgetId, task);
        }
        return getReadyPageFromCache(widgetId, pageKey, pageSize);
    }

    private Stream<DBObject> getReadyPageFromCache(CompositeId widgetId, int pageKey, int pageSize) throws Exception {

        QueryItem<DBObject> item = getQueryItemFromCache(widgetId);

        if (pageSize == 0)
            return item.stream();

        int start = pageKey * pageSize;

        return item.stream().skip(start).limit(pageSize);
    }

    private void startExtractPages(QueryItem<DBObject> queryItem, CompositeId widgetId, Callable<Object> task) {
        ExecutorService executorService = Executors.newSingleThreadExecutor(threadFactory);
        queryItem.task = executorService.submit(task);
        putQueryItemToCache(queryItem, widgetId);
        executorService.shutdown();
    }

    private void putQueryItemToCache(QueryItem<DBObject> queryItem, CompositeId widgetId) {
        cachedQueries.put(CompositeId.clone(widgetId), queryItem);

    }

    private Callable<Object> createRelatedObjectsTask(QueryItem<DBObject> queryItem, DomainObject givenObj,
                                                      String relationshipPattern, String typePattern, StringList objectSelects, StringList relSelects,
                                                      boolean getTo, short recurseToLevel, String objWhere, String relWhere, int limit, short pageSize) {

        return () -> {
            try {
                ContextUtil.startTransaction(contextProducer.getContext(), true);
                Stream<RelationshipWithSelect> stream = this.reactiveDAO
                        .getRelatedObjects(givenObj, relationshipPattern, typePattern, objectSelects, relSelects, getTo,
                                recurseToLevel, objWhere, relWhere, limit, pageSize);
                stream.forEach(relationshipWithSelect -> queryItem.objects.add(convertRelWithSelectsToDbObj(relationshipWithSelect)));
                ContextUtil.commitTransaction(contextProducer.getContext());
            } catch (Exception e) {
                ContextUtil.abortTransaction(contextProducer.getContext());
                if (ContextUtil.isTransactionActive(contextProducer.getContext())) {
                    throw e;
                } else {
                    throw new Exception("Transaction aborted. " + e.getMessage(), e);
                }
            }
            return null;
        };

    }

    private Callable<Object> createFindObjectsTask(QueryItem<DBObject> queryItem, String typePattern,
                                                   String vaultPattern, String whereExpr, Selector objSelects, short pageSize) {

        return () -> {
            try {
                ContextUtil.startTransaction(contextProducer.getContext(), true);
                Stream<BusinessObjectWithSelect> stream = this.reactiveDAO.findObjects(typePattern, vaultPattern,
                        whereExpr, objSelects, pageSize);
                stream.forEach(busObject -> queryItem.objects.add(convertBusinessObjToDbObj(busObject)));
                stream.close();
                ContextUtil.commitTransaction(contextProducer.getContext());
            } catch (Exception e) {
                ContextUtil.abortTransaction(contextProducer.getContext());
                if (ContextUtil.isTransactionActive(contextProducer.getContext())) {
                    throw e;
                } else {
                    throw new Exception("Transaction aborted. " + e.getMessage(), e);
                }
            }
            return null;
        };

    }

    private DBObject convertBusinessObjToDbObj(BusinessObjectWithSelect busObject) {
        Map<String, Object> map = FrameworkUtil.toMap(busObject);
        Map convertedMap = map.entrySet().stream().map(entry -> {
            String key = entry.getKey();
            String value;
            if (entry.getValue() instanceof StringList)
                value = (String) ((StringList) entry.getValue()).stream().collect(Collectors.joining("\u0007"));
            else
                value = (String) entry.getValue();
            return new AbstractMap.SimpleEntry<>(key, value);
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return DBObject.fromMap(convertedMap);
    }

    private DBObject convertRelWithSelectsToDbObj(RelationshipWithSelect relationshipWithSelect) {
        Pattern includeType = null;
        Pattern includeRelationship = null;
        Map includeMap = null;
        String keyPrefix = null;
        RelationshipWithSelectList list = new RelationshipWithSelectList();
        list.add(relationshipWithSelect);
        List<Map> mapList = FrameworkUtil.toMapList(list, includeType, includeRelationship,
                includeMap, keyPrefix);
        Map<String, Object> map = mapList.get(0);
        Map convertedMap = map.entrySet().stream().map(entry -> {
            String key = entry.getKey();
            String value;
            if (entry.getValue() instanceof StringList)
                value = String.join("\u0007", (StringList) entry.getValue());
            else
                value = (String) entry.getValue();
            return new AbstractMap.SimpleEntry<>(key, value);
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return DBObject.fromMap(convertedMap);
    }


    private static class QueryItem<T extends DBObject> implements Iterable<T> {
        private static long timeout = 10_000;
        private List<T> objects = Collections.synchronizedList(new ArrayList<>());
        private Future<Object> task;


        public boolean isDone() {
            return task.isDone();
        }

        public void add(Collection<T> objects) {
            this.objects.addAll(objects);
        }


        @Override
        public Iterator<T> iterator() {
            return new Iterator<>() {
                private int index = 0;

                // Polls up to the timeout for the background task to deliver the next object.
                @Override
                public boolean hasNext() {
                    long elapsed = 0;
                    long start = System.currentTimeMillis();
                    do {
                        if (objects.size() > index) {
                            return true;
                        } else if (task.isDone() || task.isCancelled()) {
                            return objects.size() > index || failed();
                        }
                        elapsed = System.currentTimeMillis() - start;
                    } while (elapsed <= timeout);

                    return false;
                }

                @Override
                public T next() {
                    T object = objects.get(index);
                    index++;
                    return object;
                }
            };
        }

        // Rethrows the error of the background task once its objects have all been read
        private boolean failed() {
            try {
                task.get();
                return false;
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        public Stream<T> stream() {
            return StreamSupport.stream(spliterator(), false);
        }

    }

}

/*
 * Supplies the database context for the current caller. It tries the session-bound context from
 * the injected factory first, then one registered for the current thread, then a lazily created
 * anonymous context. Whichever context is chosen is registered with the thread before it is
 * returned.
 */
package com.valmeno.utilsspring.utils.services;

import com.matrixone.apps.domain.util.ContextUtil;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;
import matrix.db.JPOSupport;

import org.springframework.stereotype.Component;

@Component
public class ContextProducer {
    private final SessionContextFactory sessionContextFactory;
    private Context anonymousContext;
    /**
     * Weak keys let an entry vanish once its thread is garbage collected, and the synchronized
     * wrapper covers concurrent put and get.
     */
    private Map<Thread, Context> threadContexts = Collections.synchronizedMap(new WeakHashMap<>());

    public ContextProducer(SessionContextFactory sessionContextFactory) {
        this.sessionContextFactory = sessionContextFactory;
    }

    public Context getContext() {
        Context context;
        // Only an exception from the factory triggers the fallbacks; a null returned by the
        // factory is passed on as is.
        try {
            context = sessionContextFactory.context();
        } catch (Exception e) {
            context = getThreadContext();
            if (context == null) {
                context = getAnonymousContext();
            }
        }
        JPOSupport.registerThread(context);
        return context;
    }

    private Context getThreadContext() {
        return threadContexts.get(Thread.currentThread());
    }

    /**
     * The anonymous context is created once and cached. If creation fails, null is returned and
     * the field stays null, so the next call tries again.
     */
    private Context getAnonymousContext() {
        if (anonymousContext == null) {
            try {
                anonymousContext = ContextUtil.getAnonymousContext();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return anonymousContext;
    }

    public void putContext(Thread thread, Context context) {
        threadContexts.put(thread, context);
    }
}

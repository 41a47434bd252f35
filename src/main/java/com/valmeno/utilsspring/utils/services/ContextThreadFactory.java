/*
 * newThread builds an unstarted Thread around the runnable and hands it to
 * contextProducer.putContext with the context of a fresh sessionContextFactory.cloneObject()
 * result. The pairing is in place before the caller starts the thread.
 */
package com.valmeno.utilsspring.utils.services;

import java.util.concurrent.ThreadFactory;

import org.springframework.stereotype.Component;

/**
 * Makes threads that work with a context of their own, cloned from the session's context factory
 */
@Component
public class ContextThreadFactory implements ThreadFactory {
    private final ContextProducer contextProducer;
    private final SessionContextFactory sessionContextFactory;

    public ContextThreadFactory(ContextProducer contextProducer, SessionContextFactory sessionContextFactory) {
        this.contextProducer = contextProducer;
        this.sessionContextFactory = sessionContextFactory;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // No name, priority or daemon flag is set, so the thread takes these from the thread that
        // calls newThread.
        Thread thread = new Thread(runnable);
        contextProducer.putContext(thread, sessionContextFactory.cloneObject().context());
        return thread;
    }
}

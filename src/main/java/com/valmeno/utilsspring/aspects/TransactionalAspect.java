package com.valmeno.utilsspring.aspects;

import com.valmeno.utilsspring.utils.services.ContextProducer;
import com.matrixone.apps.domain.util.ContextUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Wrap method call into ENOVIA matrix transaction
 */
@Aspect
@Component
@ComponentScan(value = "com.*")
public class TransactionalAspect {
    ContextProducer contextProducer;

    @Autowired
    public TransactionalAspect(ContextProducer contextProducer) {
        this.contextProducer = contextProducer;
    }

    /**
     * && binds tighter than ||, so every method of types in the dao and controllers packages is
     * wrapped even without MatrixTransactional or a public modifier.
     */
    @Pointcut("execution(public * * (..)) && (@within(com.valmeno.utilsspring.annotations.MatrixTransactional) "
            + "|| @annotation(com.valmeno.utilsspring.annotations.MatrixTransactional)) || within(com.valmeno.utilsspring.utils.common.dao..*)" +
            " || within(com.valmeno.utilsspring.utils.services.controllers..*)")
    public void callTransactional() {
    }

    @Around(value = "callTransactional()")
    public Object wrap(ProceedingJoinPoint joinPoint) throws Throwable {
        try {
            // The context is fetched from the producer on every call rather than kept, and the
            // same is done for commit and abort.
            ContextUtil.startTransaction(contextProducer.getContext(), true);
            final Object result = joinPoint.proceed(joinPoint.getArgs());
            ContextUtil.commitTransaction(contextProducer.getContext());
            return result;
        } catch (Throwable e) {
            // Any Throwable aborts the transaction, including errors thrown by the commit itself.
            ContextUtil.abortTransaction(contextProducer.getContext());
            // If a transaction is still active after the abort, the original exception is rethrown
            // unchanged. Only when none is left is it replaced with the "Transaction aborted."
            // form.
            if (ContextUtil.isTransactionActive(contextProducer.getContext())) {
                throw e;
            } else {
                throw aborted(e);
            }

        }
    }

    /**
     * The exception of the same type as the given one, with "Transaction aborted. " before its message and the given one as its cause;
     * the given one itself if its type has no public constructor taking a message
     */
    private static Throwable aborted(Throwable e) {
        try {
            // For example, IOException("x") becomes IOException("Transaction aborted. x") with the
            // original as its cause. A null message gives "Transaction aborted. null".
            return e.getClass().getConstructor(String.class).newInstance("Transaction aborted. " + e.getMessage()).initCause(e);
        } catch (ReflectiveOperationException | IllegalStateException ex) {
            return e;
        }
    }
}

package com.valmeno.utilsspring.aspects;

import com.valmeno.utilsspring.utils.common.dao.DBObjectDAO;
import com.valmeno.utilsspring.utils.services.ObjectDAO;

import java.security.AccessControlException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Aspect (intercepts the method calls) for public methods annotated, or of types annotated, with the {@link com.valmeno.utilsspring.annotations.AdminOnly} annotation,
 * but for the scheduled ones, which no user calls
 */
@Aspect
@Component
@ComponentScan(value = "com.*")
public class AdminOnlyAspect {
    final DBObjectDAO dbObjectDAO;

    @Autowired
    public AdminOnlyAspect(@ObjectDAO("DBObject")
            DBObjectDAO dbObjectDAO) {
        this.dbObjectDAO = dbObjectDAO;
    }

    /**
     * Checking current context user on an admin role/roles
     * @throws Exception AccessControlException if current context user has no admin role/roles
     */
    private void throwIfNotAdmin() throws Exception {
        if (!dbObjectDAO.isAdmin()) {
            throw new AccessControlException("Access denied. User has no admin roles.");
        }
    }

    /**
     * Only public methods match, whether the method or its type carries AdminOnly. Methods also
     * marked Scheduled are left out because no user calls them, so there is no context user to
     * check.
     */
    @Pointcut("execution(public * * (..)) && (@within(com.valmeno.utilsspring.annotations.AdminOnly) "
            + "|| @annotation(com.valmeno.utilsspring.annotations.AdminOnly)) && !@annotation(org.springframework.scheduling.annotation.Scheduled)")
    public void callAdminOnly() {}

    /**
     * Wrapper method
     * @return The result of calling the wrapped method
     */
    @Around(value = "callAdminOnly()")
    public Object wrap(ProceedingJoinPoint joinPoint) throws Throwable {
        // The check runs before proceed, so a non-admin call never reaches the method body and the
        // AccessControlException goes to the caller.
        throwIfNotAdmin();
        // The wrapped method is called with its original arguments unchanged.
        return joinPoint.proceed(joinPoint.getArgs());
    }
}

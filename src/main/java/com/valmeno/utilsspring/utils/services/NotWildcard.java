/*
 * Declares a Bean Validation constraint, checked by NotWildCardValidator, for methods and
 * constructors. It is kept at runtime so the validation provider can find it by reflection.
 */
package com.valmeno.utilsspring.utils.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Cross-parameter constraint: refuses a call whose parameters at paramIndexes are all "*" patterns
 */
@Constraint(validatedBy = NotWildCardValidator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface NotWildcard {
    // Reported when the check fails, unless a use of the annotation gives its own message.
    String message() default "Parameters must not all be wildcards";

    // groups and payload are members every Bean Validation constraint must declare.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Has no default, so each use must name the indexes.
    int[] paramIndexes();
}

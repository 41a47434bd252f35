/*
 * Cross-parameter validator that rejects a method call when every parameter at the configured
 * indexes is a string made only of asterisks.
 */
package com.valmeno.utilsspring.utils.services;

import java.util.Arrays;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.constraintvalidation.SupportedValidationTarget;
import javax.validation.constraintvalidation.ValidationTarget;

@SupportedValidationTarget( ValidationTarget.PARAMETERS )
public class NotWildCardValidator implements ConstraintValidator<NotWildcard, Object[]> {

    int[] paramsIndexes;

    @Override
    public void initialize(NotWildcard constraintAnnotation) {
        paramsIndexes = constraintAnnotation.paramIndexes();
    }

    @Override
    public boolean isValid(Object[] objects, ConstraintValidatorContext constraintValidatorContext) {
        String regex = "\\*+";
        return !Arrays.stream(paramsIndexes).mapToObj(index -> objects[index])
                .allMatch(object ->
                        object instanceof String && ((String) object).matches(regex)
                );
    }
}

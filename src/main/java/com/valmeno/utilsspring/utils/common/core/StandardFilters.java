/*
 * Declares a class that holds no fields or methods.
 */
package com.valmeno.utilsspring.utils.common.core;

public class StandardFilters {
}

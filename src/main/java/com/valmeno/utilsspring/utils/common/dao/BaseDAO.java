/*
 * Generic persistence contract for an entity type E addressed by a key of type K, where save
 * returns an E and update and delete return nothing.
 */
package com.valmeno.utilsspring.utils.common.dao;

import com.matrixone.apps.domain.util.FrameworkException;

import javax.validation.constraints.NotNull;

import matrix.util.MatrixException;

public interface BaseDAO<E,K> {

       E save(@NotNull E e) throws MatrixException;

       E get(@NotNull K id) throws FrameworkException;

       void update(@NotNull E e) throws MatrixException;

       void delete(@NotNull K id) throws Exception;

}

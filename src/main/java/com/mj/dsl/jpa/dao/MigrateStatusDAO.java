/*
 * Repository for MigrateStatusDO, with a lookup by type that returns one row or null.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.MigrateStatusDO;

import org.springframework.data.repository.CrudRepository;

public interface MigrateStatusDAO extends CrudRepository<MigrateStatusDO, Integer> {
   public MigrateStatusDO findByType(Integer type);
}

/*
 * Repository for SqlHistoryDO keyed by Long. updateDel sets isDel on every history row of one
 * chart at once and returns how many rows changed.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.SqlHistoryDO;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface SqlHistoryDAO extends CrudRepository<SqlHistoryDO, Long> {
    @Modifying
    @Query("update SqlHistoryDO a set a.isDel = ?1 where a.chartId = ?2")
    int updateDel(int isDel, int chartId);
}

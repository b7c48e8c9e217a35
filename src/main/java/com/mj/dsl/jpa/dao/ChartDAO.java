/*
 * Repository for ChartDO. findByBoardIdAndIsDel lists a board's charts that have the given isDel
 * value, and updateDel sets that flag on one chart by its id.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.ChartDO;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface ChartDAO extends CrudRepository<ChartDO, Integer> {
    List<ChartDO> findByBoardIdAndIsDel(Integer boardId, int isDel);

    @Modifying
    @Query("update ChartDO a set a.isDel = ?1 where a.chartId = ?2")
    int updateDel(int isDel, int chartId);
}

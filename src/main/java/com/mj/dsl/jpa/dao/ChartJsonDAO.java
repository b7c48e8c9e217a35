/*
 * Repository for ChartJsonDO, looked up by chartId; the lookup returns null when no row matches.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.ChartJsonDO;

import org.springframework.data.repository.CrudRepository;

public interface ChartJsonDAO extends CrudRepository<ChartJsonDO, Integer> {
    public ChartJsonDO findByChartId(Integer chartId);
}

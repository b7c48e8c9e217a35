/*
 * Repository for DataSourceDO. Both finders return one row or null, and throw if several rows
 * match, for example two data sources of one project with the same isDel value. updateDel sets
 * isDel on one row by its id.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.DataSourceDO;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface DataSourceDAO extends CrudRepository<DataSourceDO, Integer> {
    public DataSourceDO findByProjectIdAndIsDel(int projectId,int isDel);

    public DataSourceDO findByDataSourceIdAndIsDel(int dataSourceId,int isDel);

    @Modifying
    @Query("update DataSourceDO a set a.isDel = ?1 where a.dataSourceId = ?2")
    int updateDel(int isdel,int dataSourceId);
}

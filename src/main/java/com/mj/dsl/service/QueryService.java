package com.mj.dsl.service;

import com.mj.dsl.olap.sql.QueryResult;

/**
 * SQL执行器
 */
public interface QueryService {


    /**
     * 执行SQL
     * @param sql 要执行的SQL语句
     * @param dataSourceId 数据源ID
     * @return SQL查询结果
     */
    QueryResult execute(String sql, int dataSourceId);

}

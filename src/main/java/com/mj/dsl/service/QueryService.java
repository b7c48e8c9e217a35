package com.mj.dsl.service;

import com.mj.dsl.olap.sql.QueryResult;

/**
 * SQL执行器
 */
public interface QueryService {


    /**
     * 执行SQL
     * @param json 前端传来的JSON数组，取第一个元素，可含dataSourceId、M、D、F、L
     * @param ctype 图表类型
     * @return SQL查询结果
     */
    QueryResult execute(String json, int ctype);

}

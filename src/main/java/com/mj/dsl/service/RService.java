/*
 * Declares statistical analyses over a QueryResult with typed arguments: clustering by cluster
 * count k, linear analysis with Long-keyed Double predicates, apriori with String support
 * settings, and correlation by method name. Only K-means also takes a list of Integer columns.
 */
package com.mj.dsl.service;

import com.mj.dsl.olap.sql.QueryResult;

import java.util.List;
import java.util.Map;

public interface RService {

    /**
     * Kmeans聚类分析
     *
     * @param k 需要获得聚类数
     */
    QueryResult generateKMeansCluster(QueryResult queryResult, int k, List<Integer> columns);

    /**
     * Clara聚类分析
     *
     * @param k 需要获得聚类数
     */
    QueryResult generateClaraCluster(QueryResult queryResult, int k);

    /**
     * 模糊聚类
     */
    QueryResult generateFuzzyCluster(QueryResult queryResult, int k);

    /**
     * 线性分析
     */
    List<String> linearDataAnalysis(QueryResult queryResult, Map<Long, Double> predicates);

    /**
     * 关联分析
     */
    List<List<List<String>>> aprioriAnalysis(QueryResult queryResult, Map<String, String> support);

    /**
     * 相关性检验
     */
    List<List<String>> correlationAnalysis(QueryResult queryResult, String method);


}

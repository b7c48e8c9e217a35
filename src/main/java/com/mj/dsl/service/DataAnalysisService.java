/*
 * Declares analysis entry points that each take a QueryResult plus a single String argument; the
 * three clustering methods return a QueryResult, while the others return nested string lists, a
 * Double list or an int index.
 */
package com.mj.dsl.service;

import com.mj.dsl.olap.sql.QueryResult;

import java.util.List;

public interface DataAnalysisService {

    List<String> linearDataAnalysis(QueryResult queryResult, String predicate);

    List<Double> resetPredicateSequence(QueryResult queryResult, String predicate);

    int addressPredicateIndex(QueryResult queryResult, String predicate);

    List<List<List<String>>> aprioriAnalysis(QueryResult queryResult, String support);

    List<List<String>> correlationAnalysis(QueryResult queryResult, String param);

    QueryResult generateKMeansCluster(QueryResult queryResult, String param);

    QueryResult generateClaraCluster(QueryResult queryResult, String param);

    QueryResult generateFuzzyCluster(QueryResult queryResult, String param);
}

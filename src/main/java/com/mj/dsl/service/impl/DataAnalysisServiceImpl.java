/*
 * Turns analysis requests into calls on RService: each public method parses a fastjson params
 * string into plain arguments and passes them on together with the QueryResult. These arguments
 * are a map of predictor index to value, the apriori settings, a target code, a cluster count and
 * attribute weights. A missing key falls back to an empty map, an empty string, 0 or an empty
 * list, but malformed numbers throw from the number parsers.
 */
package com.mj.dsl.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.data.CellConfig;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.olap.sql.QueryResult;
import com.mj.dsl.service.DataAnalysisService;
import com.mj.dsl.service.RService;
import com.mj.dsl.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("dataAnalysisService")
public class DataAnalysisServiceImpl implements DataAnalysisService {
	@Autowired
	private RService rService;
	
	@Override
	public List<String> linearDataAnalysis(QueryResult result,String params) {
		Map<Long,Double> predicateItemMap = extractPredicateItemList(params);
		return rService.linearDataAnalysis(result, predicateItemMap);
	}	

	/**
	 * 从params中提取<预测指标项,值></br>
	 * 	比如:预测指标为 指标code1=X,指标code2=Y 则应该调用rService的linearAnalysis(data,X,Y)应该为linearAnalysis(data,1,2)
	 * */
	private Map<Long,Double> extractPredicateItemList(String params) {
		// Reads only the first object of the linear array, parsing each key as a decimal index and
		// each value, after StringUtil.removeQuotes, as a double; a payload with keys 0 and 2 and
		// values 1.5 and 3 gives {0=1.5, 2=3.0}.
		Map<Long,Double> result = new HashMap<Long,Double>();
		// params must parse to a JSON object before any key is checked.
		JSONObject jsonObj = JSONObject.parseObject(params);
		if(jsonObj.containsKey("linear")) {
			JSONArray jsonArray = jsonObj.getJSONArray("linear");
			// An empty linear array throws IndexOutOfBoundsException here.
			JSONObject json = (JSONObject) jsonArray.get(0);
		
			for(Map.Entry<String, Object> entry : json.entrySet()) {
				Long key = Long.valueOf(entry.getKey());
				Double value = Double.valueOf(StringUtil.removeQuotes(entry.getValue().toString()));
				result.put(key,value);
			}
			
		}
		return result;
	}

	@Override
	public int addressPredicateIndex(QueryResult result, String params) {
		CellSet cellSet=result.getData();
		CellConfig config =cellSet.getConf();
		List<String> totalMeasureCodeList=config.getMeasure();
		Map<Long,Double> predicateItemMap =extractPredicateItemList(params);
		
		List<String> measurePredicateList = new ArrayList<String>();
		for(Map.Entry<Long,Double> entry : predicateItemMap.entrySet()) {
    		// Each predictor key is an index into the measure code list; an index past the end
    		// throws IndexOutOfBoundsException.
    		String measureCode=totalMeasureCodeList.get((int) entry.getKey().longValue());
    		measurePredicateList.add(measureCode);
    	}
		
		// Counts the leading run of measures that are predictors and stops at the first that is
		// not: with measures [A,B,C] and predictors {A,B} the result is 2, and with {B} it is 0.
		int index=0;
		for(String measureCode : totalMeasureCodeList) {
			if(! measurePredicateList.contains(measureCode)) {
				break;
			}else {
				index++;
			}
		}
		
		return index;
	}
	
	public static void main(String[] args) {
		String text = "{\"linear\":[{\"a\":\"1\",\"b\":\"2\",\"c\":\"3\"}]}";
		JSONObject jsonObj = JSONObject.parseObject(text);
		JSONArray jsonArray = jsonObj.getJSONArray("linear");
		JSONObject json = (JSONObject) jsonArray.get(0);
		System.out.println(jsonObj.toJSONString());
		System.out.println(json.toJSONString());
		
		for(Map.Entry<String, Object> entry : json.entrySet()) {
			Double value = Double.valueOf(entry.getValue().toString());
			System.out.println(value);
		}
	}

	@Override
	public List<Double> resetPredicateSequence(QueryResult result,
			String params) {
		CellSet cellSet=result.getData();
		CellConfig config =cellSet.getConf();
		List<Object[]> data=cellSet.getData();
		List<String> totalMeasureCodeList=config.getMeasure();
		Map<Long,Double> predicateItemMap =extractPredicateItemList(params);
		
		List<String> measurePredicateList = new ArrayList<String>();
		for(Map.Entry<Long,Double> entry : predicateItemMap.entrySet()) {
    		entry.getKey().longValue();
    		String measureCode = null;
    	}
		
		int index=0;
		for(String measureCode : totalMeasureCodeList) {
			if(! measurePredicateList.contains(measureCode)) {
				break;
			}else {
				index++;
			}
		}
		//find the predicate array
		Object[] predicateArray=data.get(index);
		return convertObjectsToDoubles(predicateArray);
	}
	
	/**
	 * Each element goes through toString and Double.valueOf, so a null element throws
	 * NullPointerException and a non-numeric one NumberFormatException.
	 */
	private List<Double> convertObjectsToDoubles(Object[] predicateArray) {
		List<Double> doubleList = new ArrayList<Double>();
		for(Object object : predicateArray) {
			double item = Double.valueOf(object.toString());
			doubleList.add(item);
		}
		return doubleList;
	}

	@Override
	public List<List<List<String>>> aprioriAnalysis(QueryResult queryResult,String param) {
		Map<String,String> paramMap=extractParamsFromApriori(param);
		
		return rService.aprioriAnalysis(queryResult, paramMap);
	}
	
	/**
	 * Copies only the keys that are present, as strings, renaming projectId to project_id; for
	 * example projectId 7 with param_supp 0.1 gives {project_id="7", param_supp="0.1"}.
	 */
	private Map<String,String> extractParamsFromApriori(String params) {
		JSONObject jsonObj = JSONObject.parseObject(params);
		Map<String, String> result = new HashMap<String,String>();
		if(jsonObj.containsKey("split")) {
			String split = jsonObj.get("split").toString();
			result.put("split", split);
		}
		if(jsonObj.containsKey("param_supp")) {
			String param_supp = jsonObj.get("param_supp").toString();
			result.put("param_supp", param_supp);
		}
		if(jsonObj.containsKey("param_conf")) {
			String param_conf = jsonObj.get("param_conf").toString();
			result.put("param_conf", param_conf);
		}
		if(jsonObj.containsKey("projectId")) {
			String projectId = jsonObj.get("projectId").toString();
			result.put("project_id",projectId);
		}
		return result;
	}

	@Override
	public List<List<String>> correlationAnalysis(QueryResult queryResult, String param) {
		String targetCode = extractTargetCodeFromParam(param);
		return rService.correlationAnalysis(queryResult, targetCode);
	}
	
	private String extractTargetCodeFromParam(String params) {
		// An absent correlation key leaves the empty string, which is passed to RService
		// unchanged.
		String targetCode = "";
		JSONObject jsonObj = JSONObject.parseObject(params);
		//param:{"correlation":"CP"}
		if(jsonObj.containsKey("correlation")) {
			targetCode = jsonObj.get("correlation").toString();
		}
		return targetCode;
	}

	@Override
	public QueryResult generateClaraCluster(QueryResult queryResult,
			String params) {
		return rService.generateClaraCluster(queryResult,
				getClusterNum(params));
	}

	@Override
	public QueryResult generateFuzzyCluster(QueryResult queryResult,
			String params) {
		return rService.generateFuzzyCluster(queryResult,
				getClusterNum(params));
	}

	@Override
	public QueryResult generateKMeansCluster(QueryResult queryResult,
			String params) {
		// Clara and fuzzy clustering take only the cluster count; k-means also gets the attribute
		// weights.
		return rService.generateKMeansCluster(queryResult,
				getClusterNum(params),getAttributeWeights(params));
	}
	
	/**
	 * weightList is a comma-separated string, so "1,2,3" gives [1,2,3]; an absent key gives an
	 * empty list, and spaces or empty items throw NumberFormatException.
	 */
	private List<Integer> getAttributeWeights(String params) {
		List<Integer> weightList = new ArrayList<Integer>();
		JSONObject jsonObj = JSONObject.parseObject(params);
		if(jsonObj.containsKey("weightList")) {
			String strList = jsonObj.getString("weightList");
			if(strList != null) {
				String[] tempList = strList.split(",");
				for(String item : tempList) {
					weightList.add(Integer.valueOf(item));
				}
			}
		}
		return weightList;
	}

	private int getClusterNum(String params) {
		//params: {"clusterNum":"5"}
		int K = 0;
		JSONObject jsonObj = JSONObject.parseObject(params);
		if(jsonObj.containsKey("clusterNum")) {
			K = Integer.valueOf(jsonObj.getString("clusterNum"));
		}
		return K;
	}

}

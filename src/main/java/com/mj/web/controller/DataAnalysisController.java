/*
 * Exposes Spring MVC endpoints that run a query through QueryService and hand the resulting
 * QueryResult to DataAnalysisService for linear, correlation, apriori and three clustering
 * analyses. The linear and cluster endpoints answer with the QueryResult itself, carrying the
 * analysis inside it. The correlation and apriori endpoints instead wrap the service's lists in an
 * AjaxResult. The linear, correlation and apriori endpoints stop early when the query did not
 * succeed, and they catch exceptions. Caught exceptions are logged and passed with the injected
 * session to MessageUtil. The cluster endpoints do neither.
 */
package com.mj.web.controller;

import com.mj.dsl.data.CellSet;
import com.mj.dsl.olap.sql.QueryResult;
import com.mj.dsl.service.DataAnalysisService;
import com.mj.dsl.service.QueryService;
import com.mj.dsl.util.AjaxResult;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Each endpoint runs the query of its "query" parameter (the JSON of POST /query/execute's params)
 * and passes its "params" string unchanged to DataAnalysisService, together with the query's
 * QueryResult that the service reads and fills.
 */
@Controller
public class DataAnalysisController {

	private static Logger log = LoggerFactory
			.getLogger(DataAnalysisController.class);
	@Autowired
	private DataAnalysisService dataAnalysisService;
	@Autowired
	private QueryService queryService;
	/**
	 * Injected session that is handed to MessageUtil.printStackTrace alongside each caught
	 * exception.
	 */
	@Autowired
	private HttpSession session;

	@RequestMapping(value = "/linear", method = RequestMethod.POST)
	@ResponseBody
	public QueryResult linearDataAnalysis(
			@RequestParam("params") String params, @RequestParam("query") String query) {
		// The query runs before the try because the catch block writes its error onto this same
		// result; an exception from execute itself is not caught here.
		QueryResult result = queryService.execute(query, 0);
		try {
			boolean success = result.isSuccess();
			if (!success) {
				return result;
			}
			List<String> retList = dataAnalysisService.linearDataAnalysis(
					result, params);
			// The returned index is stored as text at position 0, ahead of the analysis lines. For
			// example, index 3 with lines [a, b] gives ["3", a, b]. The list returned by
			// linearDataAnalysis must therefore accept insertion.
			int index = dataAnalysisService
					.addressPredicateIndex(result, params);
			String strValue = String.valueOf(index);
			retList.add(0, strValue);
			// 将分析的结果预测直觉放在list里面
			CellSet cellSet = result.getData();
			cellSet.setDataAnalysisList(retList);
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, getClass(), session);
			// Errors travel inside the QueryResult rather than as an HTTP failure, so the client
			// always receives the QueryResult shape.
			result.setErrorLevel(Constants.ERROR_MESSAGE_LEVEL_ERROR);
			result.setErrorMsg("系统异常.");
		}
		return result;
	}

	/**
	 * 多因子相关性分析
	 */
	@RequestMapping(value = "/correlation/analysis", method = RequestMethod.GET)
	@ResponseBody
	public AjaxResult<List<List<String>>> executeCorrelationAnalysis(
			@RequestParam("params") String params, @RequestParam("query") String query) {
		AjaxResult<List<List<String>>> ajaxResult = new AjaxResult<List<List<String>>>();
		try {

			List<List<String>> data = new ArrayList<List<String>>();
			QueryResult result = queryService.execute(query, 0);
			boolean success = result.isSuccess();
			// A failed query yields an AjaxResult with success false and no data or message set
			// here.
			if (!success) {
				ajaxResult.setSuccess(false);
				return ajaxResult;
			}

			data = dataAnalysisService.correlationAnalysis(result, params);
			ajaxResult.setData(data);
			ajaxResult.setSuccess(true);
			return ajaxResult;
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, getClass(), session);
			// The partly built ajaxResult is discarded and a fresh error result is returned
			// instead.
			return AjaxResult.newErrorResult("系统异常.");
		}
	}

	@RequestMapping(value = "/apriori/analysis", method = RequestMethod.GET)
	@ResponseBody
	public AjaxResult<List<List<List<String>>>> executeAprioriAnalysis(
			@RequestParam("params") String params, @RequestParam("query") String query) {
		AjaxResult<List<List<List<String>>>> ajaxResult = new AjaxResult<List<List<List<String>>>>();
		try {
			QueryResult result = queryService.execute(query, 0);
			boolean success = result.isSuccess();
			if (!success) {
				ajaxResult.setSuccess(false);
				return ajaxResult;
			}

			// The service's nested lists are returned as they are, without reshaping here.
			List<List<List<String>>> data = dataAnalysisService
					.aprioriAnalysis(result, params);
			ajaxResult.setData(data);
			ajaxResult.setSuccess(true);
			return ajaxResult;
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
	}

	@RequestMapping(value = "/cluster/kmeans", method = RequestMethod.POST)
	@ResponseBody
	public QueryResult executeCluster(@RequestParam("params") String params, @RequestParam("query") String query){
		// Params are logged before the query runs. The service then works on the result, which is
		// returned as the service left it without a success check, and any exception propagates
		// out of the handler.
		log.info("excute cluster with params:"+params);
		QueryResult result=queryService.execute(query, 0);
		dataAnalysisService.generateKMeansCluster(result, params);
		return result;
	}
	@RequestMapping(value = "/cluster/clara", method = RequestMethod.POST)
	@ResponseBody
	public QueryResult executeClaraCluster(@RequestParam("params") String params, @RequestParam("query") String query){
		log.info("excute cluster with params:"+params);
		QueryResult result=queryService.execute(query, 0);
		dataAnalysisService.generateClaraCluster(result, params);
		return result;
	}
	@RequestMapping(value = "/cluster/fuzzy", method = RequestMethod.POST)
	@ResponseBody
	public QueryResult executeFuzzyCluster(@RequestParam("params") String params, @RequestParam("query") String query){
		log.info("excute cluster with params:"+params);
		QueryResult result=queryService.execute(query, 0);
		dataAnalysisService.generateFuzzyCluster(result, params);
		return result;
	}
	/**
	 * Prints 2.0: the int 2 becomes the string "2", which Double.valueOf parses and which is
	 * unboxed to a double.
	 */
	public static void main(String[] args) {
		int i=2;
		double d=Double.valueOf(String.valueOf(i));
		System.out.println(d);
	}
}

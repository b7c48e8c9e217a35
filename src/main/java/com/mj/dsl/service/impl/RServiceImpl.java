/*
 * Runs statistical analyses on the rows of a query result through an Rserve connection: k-means,
 * CLARA and fuzzy clustering, linear-regression prediction, apriori association rules over binned
 * measures, and correlation between measures. Each public entry method runs in three steps: a
 * pre-process step pulls measure columns out of rows whose leading columns are dimensions, an R
 * step opens its own RConnection to R_URL, assigns vectors, evaluates R code and reads the result
 * back, and a post-process step writes the result into the CellSet or builds string rows for the
 * caller. The clustering entries replace the CellSet's flat row list with a map from cluster label
 * to rows. The only shared state is the static R_URL, read once, and the static rc used by the
 * static trial methods.
 */
package com.mj.dsl.service.impl;

import com.mj.dsl.data.CellConfig;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.olap.sql.QueryResult;
import com.mj.dsl.service.RService;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPDouble;
import org.rosuda.REngine.REXPFactor;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.RList;
import org.rosuda.REngine.Rserve.RConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean named rService; instance methods keep all their working state in
 * locals and their own connection, so the bean itself carries no per-call state.
 */
@Component("rService")
public class RServiceImpl implements RService {

	private static Logger log = LoggerFactory.getLogger(RServiceImpl.class);

	/**
	 * Used only by the static trial methods below. Each analysis method opens, and closes, its own
	 * connection, so that analyses running at the same time do not share one.
	 */
	private static RConnection rc = null;

	/**
	 * Read once when the class loads; every RConnection in this class except the one in
	 * AprioriTesting connects to this host.
	 */
	private static String R_URL = StringUtil.getProperty("R_URL");

	
	/**
	 * Returns the input untouched when it or its CellSet is null, or when rows hold no measure
	 * columns. Otherwise it flattens the measures, caps K at the row count, runs R kmeans, then
	 * moves the rows into clusterData grouped by label and clears the flat data. An empty data
	 * list throws IndexOutOfBoundsException at data.get(0).
	 */
	@Override
	public QueryResult generateKMeansCluster(QueryResult queryResult,int K,List<Integer> weightList) {
		if(queryResult==null){
			return queryResult;
		}
		CellSet cellSet = queryResult.getData();
		if(cellSet==null){
			return queryResult;
		}
		
		List<Object[]> data = cellSet.getData();
		CellConfig cellConf = cellSet.getConf();

		List<String> cellDims = cellConf.getDimension();
		// Each dimension takes one leading column in a row, and measure columns follow. With 3
		// dimensions the measures start at column 3.
		int dimNum = cellDims.size();		
		
		int rowNum = data.size(); 
		// The first row fixes the column count used for every row, so all rows are expected to
		// share its width.
		Object[] column = data.get(0);
		int colNum = 0;
		if(column!=null){
			colNum = column.length;
		}
		Map<Integer, List<Object[]>> clusterData =cellSet.getClusterData();

		// Caps the cluster count at the row count so R is never asked for more clusters than there
		// are rows, e.g. 4 rows with K=6 runs with K=4.
		if(rowNum<K){
			K = rowNum;
		}
		
		
		// With no measure columns there is nothing to cluster; the result comes back with its
		// success state unchanged.
		if(colNum==dimNum){
			return queryResult;
		}
		
		// Row-major flat array of rowNum*(colNum-dimNum) values, e.g. 3 rows of 4 columns with 2
		// dimensions gives 6 values ordered r0m0, r0m1, r1m0, r1m1, r2m0, r2m1.
		double[] preData = clusterDataPreProcess(data,dimNum);

		int[] clusterIndex = new int[rowNum];
		// If the R call fails, the result is marked failed and returned with its rows ungrouped.
		try {
			// The column count passed to R is the measure count only, matching the width of each
			// row in preData.
			clusterIndex = kMeansCluster(preData,rowNum,colNum-dimNum,K);
		} catch (Exception e) {
			log.error("generateKMeansCluster failed:",e);
			e.printStackTrace();
			queryResult.setSuccess(false);
			queryResult.setErrorMsg(e.getMessage());
			queryResult.setErrorLevel(Constants.ERROR_MESSAGE_LEVEL_ERROR);
			return queryResult;
		}
		
		// Each row lands under the label R gave it, in the range 1..K; after this the caller reads
		// clusterData, since the flat row list is set to null.
		clusterData = clusterDataPostProcess(clusterIndex,data);
		cellSet.setClusterData(clusterData);
		cellSet.setData(null);
		queryResult.setData(cellSet);
		
		return queryResult;
	}

	
	/**
	 *   R计算聚类，返回聚类结果
	 */
	public int[] kMeansCluster(double[] preData, int rowNum, int colNum,int	clusterNum) 
			throws Exception {
		
		log.info("kMeans cluster caculation started...");
		
		RConnection rc = new RConnection(R_URL);
		
		long start = System.currentTimeMillis();
		
		rc.assign("vec", preData);  
		rc.assign("clusterNum", String.valueOf(clusterNum));  
		rc.assign("rowNum", String.valueOf(rowNum));  
		rc.assign("colNum", String.valueOf(colNum));
		
		rc.eval("rowNum <- strtoi(rowNum)");
		rc.eval("colNum <- strtoi(colNum)");
		rc.eval("clusterNum <- strtoi(clusterNum)");
		// byrow=TRUE matches the row-major order of preData; R's default column-major fill would
		// spread one row's measures over several matrix rows.
		rc.eval("m <- matrix(vec,nrow = rowNum,ncol = colNum, byrow=TRUE)");
		rc.eval("cl <- kmeans(m, clusterNum)");

		REXP rexp=rc.eval("cl$cluster"); 
		int[] clusterIndex = rexp.asIntegers();
		
		rc.close();
		
		long end = System.currentTimeMillis();
		log.info("kMeans cluster caculation finished, spent time: "+ (end - start));

		return clusterIndex;
	}


	/**
	 *   R计算聚类，返回聚类结果
	 */
	public int[] claraCluster(double[] preData, int rowNum, int colNum, int clusterNum) 
			throws REngineException, REXPMismatchException {
		log.info("clara cluster caculation started...");
		
		RConnection rc = new RConnection(R_URL);
		long start = System.currentTimeMillis();
		
		rc.assign("vec", preData);  
		rc.assign("clusterNum", String.valueOf(clusterNum));  
		rc.assign("rowNum", String.valueOf(rowNum));  
		rc.assign("colNum", String.valueOf(colNum));
		
		rc.eval("rowNum <- strtoi(rowNum)");
		rc.eval("colNum <- strtoi(colNum)");
		rc.eval("clusterNum <- strtoi(clusterNum)");
		rc.eval("vec <- matrix(vec,nrow = rowNum,ncol = colNum, byrow=TRUE)");
		rc.eval("clarax <- cluster::clara(vec, clusterNum, samples=50,trace = 0)");

		REXP rexp=rc.eval("clarax$clustering"); 
		int[] clusterIndex = rexp.asIntegers();
		
		rc.close();
		long end = System.currentTimeMillis();
		
		log.info("clara cluster caculation finished, spent time: "+ (end - start));
		return clusterIndex;
	}

	/**
	 * 将各行的度量列数据按行展开为一个数组，非数值按0处理
	 */
	public double[] clusterDataPreProcess(List<Object[]> data,int dimNum) {
		if(data==null){
			return null;
		}
		int rowNum = data.size(); 
		Object[] column = data.get(0);
		int colNum = 0;
		int globalIndex = 0;
		if(column!=null){
			colNum = column.length;
		}
		int dataNum = rowNum*(colNum-dimNum);
		double[] arrayData = new double[dataNum];
		for (Object[] object : data) {
			for(int index=0; index<colNum; index++){
				if(index<dimNum){
					continue;
				}
				Object obj = object[index];
				if(obj==null||!StringUtil.isNumeric(String.valueOf(obj))){
					arrayData[globalIndex++] = 0;
				}else{
					arrayData[globalIndex++] = Double.valueOf(String.valueOf(object[index]));								
				}
			}	
		}
		return arrayData;
	}


	/**
	 *  对聚类结果，进行打包，加入到原来的结构中，
	 */
	public Map<Integer, List<Object[]>> clusterDataPostProcess(int[] clusterIndex, List<Object[]> data) {
		Map<Integer, List<Object[]>> resultData = new HashMap<Integer, List<Object[]>>();
		int index = 0;
		for (Object[] objArray : data) {
			int indexVal = clusterIndex[index++];
			List<Object[]> indexList = resultData.get(indexVal);
			if(indexList!=null){
				indexList.add(objArray);
			}else{
				indexList = new ArrayList<Object[]>();
				indexList.add(objArray);
				resultData.put(indexVal, indexList);
			}
		}
		return trancateClusterResult(resultData,data.size());
	}
	
	

	/**
	 * Below 100000 rows the map is returned as is. Otherwise each cluster keeps only its first
	 * 100000/clusterCount rows, e.g. 250000 rows in 3 clusters keep at most 33333 rows per
	 * cluster, while a cluster of 20000 stays whole, so the total can end below 100000.
	 */
	private Map<Integer, List<Object[]>> trancateClusterResult(Map<Integer, List<Object[]>> resultData, int totalNumber) {
		if(resultData==null){
			return resultData;
		}
		if(totalNumber<100000){
			return resultData;
		}
		
		Map<Integer, List<Object[]>> trancatedResult = new HashMap<Integer, List<Object[]>>();
		
		int clusterNum = resultData.keySet().size();
		int numberPerCluster = 0;
		if(clusterNum>0){
			numberPerCluster = 100000/clusterNum;
		}
		
		for(Map.Entry<Integer, List<Object[]>> entry : resultData.entrySet()){
			int key = entry.getKey();
			List<Object[]> value = entry.getValue();
			if(value.size()>numberPerCluster){
				List<Object[]> trancateValue = new ArrayList<Object[]>();
				int index=0;
				for (Object[] objects : value) {
					if(index++<numberPerCluster){
						trancateValue.add(objects);
					}
				}
				trancatedResult.put(key, trancateValue);
			}else{
				trancatedResult.put(key, value);
			}	
		}
		
		return trancatedResult;
	}



	/**
	 * 
	 * @modelList   自变量集合
	 * @predicateList 预测值集合
	 * @modelItemList  自变量预测值集合
	 * @return 预测值、整体p值、各自变量系数的p值
	 * @throws REngineException
	 * @throws REXPMismatchException
	 */
	private static List<Double> linearDataAnalysis(List<double[]> modelList, List<double[]> predicateList,
			List<Double> modelItemList)
			throws REngineException, REXPMismatchException {
		
		log.info("analysis Linear Data started...");
		
		List<Double> result = new ArrayList<Double>();
		
		long start = System.currentTimeMillis();
		// Only the first predicate column is used, so predicateList must hold at least one entry.
		double[] predicateArray = predicateList.get(0);
	
		RConnection rc = new RConnection(R_URL);
		double predicateVal = 0;
		int index = 1;
		String formular = "";
		String params = "";
		
		rc.assign("predicate", predicateArray);
		
		if(modelList!=null&&modelList.size()>0){
			for(double[] colValues : modelList){
				// index is post-incremented, so the name assigned is model_k and index-1 recovers
				// k for the formula; two columns build "predicate ~ model_1+model_2+0", where +0
				// drops the intercept.
				rc.assign("model_"+index++, colValues);
				formular += "model_"+(index-1)+"+";
			}
			formular = formular.substring(0, formular.length()-1);
			formular = "predicate ~ "+formular+"+0";
			
			if(modelItemList!=null&&modelItemList.size()>0){
				index = 1;
				for(Double d: modelItemList){
					double item = d;
					rc.assign("item_"+index, String.valueOf(item));
					rc.eval("item_"+index+" <- strtoi(item_"+index+")");
					// The new-data frame carries the Java text of each item, matched to model_k by
					// position, e.g. items 7.0 and 70.0 give "model_1=7.0,model_2=70.0";
					// modelItemList must follow the order of modelList.
					params += "model_"+index+"="+item+",";
					index++;
				}	
				params = params.substring(0,params.length()-1);
				rc.eval("linear <- lm("+formular+")");
							
				rc.eval("param<-data.frame("+params+")");
				
				// With interval "prediction" the result is a one-row matrix of fit, lower and
				// upper bound, so linear indices 1, 2 and 3 read those three values.
				rc.eval("data.pred<-predict(linear,param,interval=\"prediction\",level=0.95)");
					
				REXP rexp=rc.eval("data.pred[1]"); 
				Double fit = rexp.asDouble();
				Integer intFit =0;
			    if(fit!=null){
					// intValue truncates toward zero, e.g. 2456.8 becomes 2456 and -3.7 becomes
					// -3.
					intFit = fit.intValue();
				}
			    rexp=rc.eval("data.pred[2]");
				double lwr = rexp.asDouble();
				rexp=rc.eval("data.pred[3]");
				double upr = rexp.asDouble();
			   
				fit = Double.valueOf(intFit.toString());
				
			    result.add(fit);
				
			    
			    // fstatistic holds the F value and its two degrees of freedom; the upper tail of
			    // pf at that point is the model-wide p-value.
			    rc.eval("sum <- summary(linear)$fstat");
			    rc.eval("p.value <- pf(sum[1], sum[2], sum[3], lower.tail = FALSE)");
			    rexp = rc.eval("p.value");
			    double pValue = rexp.asDouble();
			    result.add(pValue);
			    
			    
			    int modelNum = modelList.size();
			    // The coefficient matrix has four columns, so length/4 is its row count; summary
			    // leaves out coefficients that R could not estimate, hence the cap, e.g. two
			    // regressors with one aliased give length 4 and only one row read.
			    rc.eval("coe <- summary(linear)$coefficients");
			    rc.eval("length <- length(coe)");
			    int length = rc.eval("length").asInteger();
			    if(modelNum>(length/4)){
			    	modelNum = length/4;
			    }
			    int i=1;
			    while(i<=modelNum){
				    // Column 4 of the coefficient matrix is Pr(>|t|), so each value added is a
				    // p-value, in model_1, model_2 order.
				    rc.eval("t.value <- summary(linear)$coefficients["+i+",4]");
				    double tValue = rc.eval("t.value").asDouble();
				    result.add(tValue);
				    i++;
			    }
			    rc.close();
			}else{
				rc.close();
				return result;
			}
		} else{
			rc.close();
			return result;
		}
		long end = System.currentTimeMillis();
		log.info("analysis Linear Data finished, spent time: "+ (end - start));
		
		return result;
	}
	
	/**
	 * predicateItemMap keys are positions in the measure list; those measures become regressors
	 * and their target values go into predicateItemSeqList in measure-list order, so they line up
	 * with modelList. Every other measure is added to predicateList and its first ten values are
	 * stored on the CellSet, the last such measure overwriting earlier ones; the regression reads
	 * only predicateList.get(0).
	 */
	private void linearDataAnalysisPreProcess(QueryResult queryResult, List<double[]> modelList,
			List<double[]> predicateList, List<Double> predicateItemSeqList, Map<Long, Double> predicateItemMap) {
		Map<String,Double> mesureCodeMap = new HashMap<String, Double>();
		List<String> measurePredicateList = new ArrayList<String>();
		
		for (Map.Entry<Long, Double> entry : predicateItemMap.entrySet()) {
			long measureId = entry.getKey().longValue();
			double value = entry.getValue();
			// The key is narrowed to int and used as a list index, so a key outside the measure
			// list throws IndexOutOfBoundsException.
			String measureCode = queryResult.getData().getConf().getMeasure().get((int) measureId);
			measurePredicateList.add(measureCode);
			mesureCodeMap.put(measureCode, value);
		}
				
		CellSet cellSet = queryResult.getData();
		CellConfig config = cellSet.getConf();
		List<String> measureCodeList = config.getMeasure();
		List<String> dimCodeList = config.getDimension();
		
		int index = 0;
		if(dimCodeList!=null){
			index = dimCodeList.size();
		}
		
		List<Object[]> cellData = cellSet.getData();
		
		int listNum = measureCodeList.size();

		for(int i=0; i<listNum; i++){
			String measureCode = measureCodeList.get(i);
			if(measureCode!=null&&measurePredicateList.contains(measureCode)){
				// Measure columns follow the leading dimension columns, so measure i sits at
				// i+index.
				Object[] objs = generateColumnFromData(cellData,i+index);
				double[] list = convertObjectsToDoubles(objs,objs.length); 
				modelList.add(list);
				predicateItemSeqList.add(mesureCodeMap.get(measureCode));
			}else{
				Object[] objects = generateColumnFromData(cellData,i+index);
				double[] objectArray = convertObjectsToDoubles(objects,objects.length);
				predicateList.add(objectArray);
				List<Double> doubleList = handlePredicateList(objectArray);
				cellSet.setPredicateList(doubleList);
			}
		}
	}

	
	
	/**
	 * Keeps at most the first ten values, e.g. 25 values give 10 and 6 values give all 6.
	 */
	private List<Double> handlePredicateList(double[] objectArray) {
		List<Double> doubleList = new ArrayList<Double>();
		if(objectArray.length>10){
			for(int i=0; i<10; i++){
				double item = objectArray[i];
				doubleList.add(item);
			}
		}else{
			for (double item : objectArray) {
				doubleList.add(item);
			}	
		}
		return doubleList;
	}


	/**
	 * Reads the same column index from every row, in row order; each row must be wider than index.
	 */
	private Object[] generateColumnFromData(List<Object[]> cellData, int index) {
		List<Object> result = new ArrayList<Object>();
		for (Object[] objects : cellData) {
			Object column = objects[index];
			result.add(column);
		}
		return result.toArray();
	}
	
	

	/**
	 * Parses each element's text, so a null element throws NullPointerException and non-numeric
	 * text throws NumberFormatException, unlike clusterDataPreProcess, which maps such values to
	 * 0.
	 */
	private double[] convertObjectsToDoubles(Object[] objs, int length) {
		double[] doubles = new double[length];
		for(int i=0; i<length; i++){
			Object obj = objs[i];
			double item = Double.valueOf(obj.toString());
			doubles[i]= item;
		}
		return doubles;
	}



	/**
	 * When the CellSet holds more than ten rows it is cut down to rows taken from the end
	 * backwards. The result list is then turned into text: the fit as a number, the overall
	 * p-value as a verdict plus a note on data size, and each coefficient p-value as a
	 * contribution verdict.
	 */
	private List<String> linearDataAnalysisPostProcess(QueryResult queryResult, List<Double> result, List<double[]> predicateList) {
		//handle result data
		if(queryResult!=null){
			CellSet cellSet = queryResult.getData();
			List<Object[]> data = cellSet.getData();
			if(data!=null&&data.size()>10){
				List<Object[]> resultData = new ArrayList<Object[]>();
				// i runs from size-1 down to size-9, keeping nine rows newest first, e.g. 15 rows
				// keep rows 14 to 6.
				for(int i=data.size()-1; i>(data.size()-10); i--){
					Object[] objects = data.get(i);
					resultData.add(objects);
				}
				cellSet.setData(resultData);
			}
		}
		int number=0;
		if(predicateList!=null){
			number = predicateList.get(0).length;
		}
		
		List<String> strList = new ArrayList<String>();
		// The flags rely on the order linearDataAnalysis returns: fit first, overall p-value
		// second, coefficient p-values after.
		boolean first =true,second=false;
		if(result!=null){
			for(Double item: result){
				String showValue ="";				
		        if(first){
		        	first = false;
		        	second = true;
		        	showValue = String.valueOf(item);
		        	strList.add(showValue);
		        	continue;
		        }
		        if(second){
		        	second = false;
		        	// Bands at 0.001, 0.01, 0.05 and 0.1, e.g. 0.03 takes the third message;
		        	// values above 0.1, and NaN, which fails every comparison, take the last one.
		        	if(item<=0.001){
		        		showValue = "预测结果很准确，推荐预测值。";
		        	}else if(item>0.001&&item<=0.01){
		        		showValue = "预测结果准确，推荐预测值。";
		        	}else if(item>0.01&&item<=0.05){
		        		showValue = "预测结果一般，有可能预测值可信。";
		        	}else if(item>0.05&&item<=0.1){
		        		showValue = "预测结果不可信，不推荐预测值。";
		        	}else{
		        		showValue = "无法基于现有数据进行准确推测，请修改因变量或提供更多／更准确的数据从新进行预测。";
		        	}
		        	// number counts the rows of the predicted column. At or below 100 a small-data
		        	// warning is appended, from 101 to 999 a moderate one, and from 1000 nothing.
		        	if(number<=100){
		        		showValue += "历史数据量很少，基于少量数据量得出的预测，可能与实际准确值差距很大";
		        	} else if(number>100&&number<1000){
		        		showValue += "历史数据量一般，基于一般数据量得出的预测，可能与实际准确值有误差";
		        	}
		        	strList.add(showValue);
		        	continue;
		        }
		        // Same bands applied to each coefficient p-value, one message per regressor in
		        // model_1, model_2 order.
		        if(item<=0.001){
	        		showValue = "贡献度很大，推荐该度量加入预测";
	        	}else if(item>0.001&&item<=0.01){
	        		showValue = "贡献度相对比较大，推荐该度量加入预测";
	        	}else if(item>0.01&&item<=0.05){
	        		showValue = "贡献度一般，该度量可以加入预测";
	        	}else if(item>0.05&&item<=0.1){
	        		showValue = "贡献度很小，可以从预测中去除该度量";
	        	}else{
	        		showValue = "无贡献度，需要从预测中去除该度量";
	        	}
		        strList.add(showValue);
			}
		}
		return strList;
	}

	

	/**
	 * Only R engine and result-type errors are caught; they leave the result empty, so the
	 * post-process step still trims the rows but returns an empty message list. Other runtime
	 * exceptions propagate to the caller.
	 */
	@Override
	public List<String> linearDataAnalysis(QueryResult queryResult,
			Map<Long, Double> predicateItemMap) {
	
		List<Double> result = new ArrayList<Double>();
		List<double[]> modelList = new ArrayList<double[]>();
		List<double[]> predicateList = new ArrayList<double[]>();
		List<Double> predicateItemSeqList = new ArrayList<Double>();
		
		linearDataAnalysisPreProcess(queryResult,modelList,predicateList,predicateItemSeqList,predicateItemMap);
		
		try {
			result = linearDataAnalysis(modelList, predicateList, predicateItemSeqList);
		} catch (REngineException e) {
			e.printStackTrace();
		} catch (REXPMismatchException e) {
			e.printStackTrace();
		}
		
		return linearDataAnalysisPostProcess(queryResult,result, predicateList);
	}

	/**
	 * Same flow and early returns as generateKMeansCluster, using claraCluster for the R step; a
	 * failure marks the result failed and returns it with its rows still ungrouped.
	 */
	@Override
	public QueryResult generateClaraCluster(QueryResult queryResult, int K) {		
		if(queryResult==null){
			return queryResult;
		}
		CellSet cellSet = queryResult.getData();
		if(cellSet==null){
			return queryResult;
		}
		
		List<Object[]> data = cellSet.getData();
		CellConfig cellConf = cellSet.getConf();

		List<String> cellDims = cellConf.getDimension();
		int dimNum = cellDims.size();		

		int rowNum = data.size(); 
		Object[] column = data.get(0);
		int colNum = 0;
		if(column!=null){
			colNum = column.length;
		}
		Map<Integer, List<Object[]>> clusterData =cellSet.getClusterData();
		
		if(rowNum<K){
			K = rowNum;
		}
		
		if(colNum==dimNum){
			return queryResult;
		}
		
		double[] preData = clusterDataPreProcess(data,dimNum);

		int[] clusterIndex = new int[rowNum];
		try {
			clusterIndex = claraCluster(preData,rowNum,colNum-dimNum,K);
		} catch (Exception e) {
			e.printStackTrace();
			queryResult.setSuccess(false);
			queryResult.setErrorMsg(e.getMessage());
			queryResult.setErrorLevel(Constants.ERROR_MESSAGE_LEVEL_ERROR);
			return queryResult;
		}
		clusterData = clusterDataPostProcess(clusterIndex,data);
		cellSet.setClusterData(clusterData);
		cellSet.setData(null);
		queryResult.setData(cellSet);
		
		return queryResult;
	}
	


	/**
	 * Same flow as generateKMeansCluster with fuzzyCluster for the R step; failures are logged,
	 * marked on the result, and leave the rows ungrouped.
	 */
	@Override
	public QueryResult generateFuzzyCluster(QueryResult queryResult, int K) {
		if(queryResult==null){
			return queryResult;
		}
		CellSet cellSet = queryResult.getData();
		if(cellSet==null){
			return queryResult;
		}
		
		List<Object[]> data = cellSet.getData();
		CellConfig cellConf = cellSet.getConf();

		List<String> cellDims = cellConf.getDimension();
		int dimNum = cellDims.size();		
		
		int rowNum = data.size(); 
		Object[] column = data.get(0);
		int colNum = 0;
		if(column!=null){
			colNum = column.length;
		}
		Map<Integer, List<Object[]>> clusterData =cellSet.getClusterData();
		
		if(rowNum<K){
			K = rowNum;
		}
		
		if(colNum==dimNum){
			return queryResult;
		}

		double[] preData = clusterDataPreProcess(data,dimNum);

		int[] clusterIndex = new int[rowNum];
		try {
			clusterIndex = fuzzyCluster(preData,rowNum,colNum-dimNum,K);
		} catch (Exception e) {
			log.error("generateFuzzyCluster failed ",e);
			e.printStackTrace();
			queryResult.setSuccess(false);
			queryResult.setErrorMsg(e.getMessage());
			queryResult.setErrorLevel(Constants.ERROR_MESSAGE_LEVEL_ERROR);
			return queryResult;
		}
		
		clusterData = clusterDataPostProcess(clusterIndex,data);
		cellSet.setClusterData(clusterData);
		cellSet.setData(null);
		queryResult.setData(cellSet);
		
		return queryResult;
	}


	/**
	 *   R计算聚类，返回聚类结果
	 */
	private int[] fuzzyCluster(double[] preData, int rowNum, int colNum, int clusterNum) 
			throws Exception {

		log.info("fuzzy cluster caculation started...");

		RConnection rc = new RConnection(R_URL);
		
		long start = System.currentTimeMillis();
		
		rc.assign("vec", preData);  
		rc.assign("clusterNum", String.valueOf(clusterNum));  
		rc.assign("rowNum", String.valueOf(rowNum));  
		rc.assign("colNum", String.valueOf(colNum));
		
		rc.eval("rowNum <- strtoi(rowNum)");
		rc.eval("colNum <- strtoi(colNum)");
		rc.eval("clusterNum <- strtoi(clusterNum)");
		rc.eval("vec <- matrix(vec,nrow = rowNum,ncol = colNum, byrow=TRUE)");
		rc.eval("fuzzyx <- cluster::fanny(vec, clusterNum)");

		REXP rexp=rc.eval("fuzzyx$clustering"); 
		int[] clusterIndex = rexp.asIntegers();
	
		rc.close();
		long end = System.currentTimeMillis();
		
		log.info("fuzzy cluster caculation finished, spent time: "+ (end - start));
		return clusterIndex;
	}

	
	
	/**
	 * Prototype of range splitting: walks the distinct keys in ascending order adding their
	 * counts, and each time the running count reaches 10 the key becomes a boundary and the count
	 * resets. The smallest key is prepended if absent and consecutive boundaries are printed. With
	 * the sample map, keys 3.4 (36), 7.4 (26) and 23.4 (70) become boundaries, giving [2.4~3.4],
	 * [3.4~7.4] and [7.4~23.4].
	 */
	public static void main(String[] args) throws Exception {
		Map<Double,Integer> keyMap = new HashMap<Double, Integer>();
				
		keyMap.put(5.4, 4);
		keyMap.put(3.4, 33);
		keyMap.put(7.4, 22);
		keyMap.put(11.4,4);
		keyMap.put(23.4, 66);
		keyMap.put(2.4, 3);
		
		
		TreeSet ts=new TreeSet(keyMap.keySet());  
		
		int rangeNum = 0;
		int splitNum = 10;
	    List<Double> splitRange = new ArrayList<Double>();
	    
        System.out.println(ts);
        Double previous=0.0;
        boolean first = true;
        for (Object item : ts) {
			Double temp = Double.valueOf(item.toString());
			if(first){
				previous = temp ;
				first = false;
			}
			int tempNum = keyMap.get(temp);
			rangeNum += tempNum;
			if(rangeNum<splitNum){
				continue;
			}
			rangeNum = 0;
			splitRange.add(temp);
		}
        if(splitRange.get(0)!=previous){
        	splitRange.add(0, previous);
        }
        
        first =true;
        for(Double index:splitRange){
        	if(first){
        		first = false;
        		previous = index;
        		continue;
        	}
        	System.out.println("["+previous+"~"+index+"]");
        	previous = index;
        }
	}
	
	public static void RAlgorithmTesting(){
	}
	
	/**
	 * Trial run of clara and fanny on six two-value rows through the static connection.
	 */
	public static void ClusterTesting() throws REngineException, REXPMismatchException{
		 
		rc = new RConnection(R_URL);
		double[] test = {5.1,3.5,7.1,6.2,8.8,7.8,4.5,5.6,8.0,6.4,3.5,7.1};
	 
		rc.assign("vec", test);  
		rc.assign("clusterNum", String.valueOf(2));  
		rc.assign("rowNum", String.valueOf(6));  
		rc.assign("colNum", String.valueOf(2));
			 
		rc.eval("rowNum <- strtoi(rowNum)");
		rc.eval("colNum <- strtoi(colNum)");
		rc.eval("clusterNum <- strtoi(clusterNum)");
		// Setting dim fills column by column, so the twelve values form two columns of six, unlike
		// the byrow matrices built in claraCluster and fuzzyCluster.
		rc.eval("dim(vec) <- c(rowNum,colNum)");
		rc.eval("clarax <- cluster::clara(vec, clusterNum, samples=50,trace = 0)");
		
		REXP rexp=rc.eval("clarax$clustering"); 
		int[] clusterIndex = rexp.asIntegers();

		rc.eval("print(clarax$clustering)");
		System.out.println("clara"+clusterIndex.length);
		
		
		rc.eval("fannyx <- cluster::fanny(vec, clusterNum)");
		
		rexp=rc.eval("fannyx$clustering"); 
		clusterIndex = rexp.asIntegers();
				 
		rc.eval("print(fannyx$clustering)");
		System.out.println("clara"+clusterIndex.length);	
	}
	
	/**
	 * Trial of regression: fits y on x and z with an intercept directly in R, predicts at x=7 and
	 * z=70 and prints fit and bounds, then runs linearDataAnalysis on the same columns and on a
	 * second set of three rows.
	 */
	public static void linearRegression() throws REngineException, REXPMismatchException{

		rc = new RConnection(R_URL);
		double[] x = {5.1,3.5,7.1,6.2,8.8,7.8,4.5,5.6,8.0,6.4,3.5,7.1,6.2,8.8,7.8,4.5,5.6,8.0,6.4,3.5,7.1,6.2,8.8,7.8,4.5,5.6,8.0,6.4,
				3.5,7.1,6.2,8.8,7.8,4.5,5.6,8.0,6.4,3.5,7.1,6.2,8.8,7.8,4.5,5.6,8.0,6.4,3.5,7.1,6.2,8.8,7.8,4.5,5.6,8.0,6.4,3.5,7.1,6.2,8.8,7.8,4.5,5.6,8.0,6.4,
				3.5,7.1,6.2,8.8,7.8,4.5,5.6,8.0,6.4,3.5,7.1,6.2,8.8,7.8,4.5,5.6,8.0,6.4,3.5,7.1,6.2,8.8,7.8,4.5,5.6,8.0,6.4,3.5,7.1,6.2,8.8,7.8,4.5,5.6,8.0,6.4};
		
		double[] y = {1907,1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493,
				1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493,
				1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493};

		double[] z = {50,30,70,60,80,70,40,50,80,60,30,70,60,80,70,40,50,80,60,30,70,60,80,70,40,50,80,60,
				30,70,60,80,70,40,50,80,60,30,70,60,80,70,40,50,80,60,30,70,60,80,70,40,50,80,60,30,70,60,80,70,40,50,80,60,
				30,70,60,80,70,40,50,80,60,30,70,60,80,70,40,50,80,60,30,70,60,80,70,40,50,80,60,30,70,60,80,70,40,50,80,60};

		List<double[]> modelList = new ArrayList<double[]>();
		double[] predicateList = {1907,1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493,
				1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493,
				1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493,
				1287,2700,2373,3260,3000,1947,2273,3113,2493,1287,2700,2373,3260,3000,1947,2273,3113,2493,
				1287,2700,2373,3260,3000,1947,2273,3113,2493};
		List<Double> modelItemList = new ArrayList<Double>();
		
		modelList.add(x);
		modelList.add(z);
		
		modelItemList.add(7.0);
		modelItemList.add(70.0);
		
		rc.assign("x", x);  
		rc.assign("y", y);	
		rc.assign("z", z);	

		
		int xVal= 7,zVal = 70;
		
		rc.assign("xVal", String.valueOf(xVal));
		rc.assign("zVal", String.valueOf(zVal));
		
		rc.eval("xVal <- strtoi(xVal)");
		rc.eval("zVal <- strtoi(zVal)");
			 
		
		// +1 keeps the intercept, whereas linearDataAnalysis fits with +0, so the two printed fits
		// can differ.
		rc.eval("linear <- lm(y~x+z+1)");
		
		rc.eval("newdata<-data.frame(x=xVal,z=zVal)");
		
		rc.eval("data.pred<-predict(linear,newdata,interval=\"prediction\",level=0.95)");
		
		
		
		rc.eval("print(data.pred[1])");
		REXP rexp=rc.eval("data.pred[1]"); 
		Double fit = rexp.asDouble();
	    Integer intFit = fit.intValue();
		System.out.println("fit ================ "+fit);
		System.out.println("fit ================ "+Double.valueOf(intFit.toString()));
		
		rexp=rc.eval("data.pred[2]");
		
		double lwr = rexp.asDouble();
		rexp=rc.eval("data.pred[3]");
		double upr = rexp.asDouble();
	   
	    System.out.println("fit:"+fit);
	    System.out.println("lwr:"+lwr);
	    System.out.println("upr:"+upr);		
	    
	    List<double[]> preList = new ArrayList<double[]>();
	    preList.add(predicateList);
	    
	    List<Double> list = linearDataAnalysis(modelList,preList,modelItemList);
	    for(Double d :list){
	    	System.out.println("linear analysis: "+d);
	    }
	    
	    
	    double[] xx = {774829,791201,810549};
	    double[] yy = {624823,639473,651942};
	    double[] zz = {410603,399473,403707};
	    modelList.clear();
	    modelList.add(xx);
	    modelList.add( yy);
	    modelItemList.clear();
		
		
		modelItemList.add(7.0);
		modelItemList.add(70.0);
		
		preList = new ArrayList<double[]>();
		preList.add(zz);
	    
	    list = linearDataAnalysis(modelList,preList,modelItemList);
	    
	    
	}
	
	
	
	/**
	 * Trial of apriori on eight item lists, connecting with RConnection's default host rather than
	 * R_URL, with support 0.5, confidence 0.75 and rules of at least two items.
	 */
	public static void AprioriTesting() throws REngineException, REXPMismatchException{
		String[] data1 = {"啤酒","尿布","香蕉"};
		String[] data2 = {"啤酒","香蕉","尿布","餐巾纸", "电池"};
		String[] data3 = {"啤酒","面包","尿布"};
		String[] data4 = {"电池","矿泉水", "啤酒", "手机"};
		String[] data5 = {"矿泉水","尿布","电池", "啤酒"};
		String[] data6 = {"尿布", "矿泉水","啤酒"};
		String[] data7 = {"尿布","矿泉水","啤酒"};
		String[] data8 = {"手机","啤酒","矿泉水"};
		
		
		String param_supp = "0.5";
		String param_conf = "0.75";
		
		
		rc = new RConnection();
		StringBuffer concatList = new StringBuffer("a_list <- list(");
		
		// Appends data1 to data8 each with a trailing comma; the last comma is deleted before the
		// closing parenthesis.
		for(int i=1; i<9; i++){
			concatList.append("data"+i+",");
		}
		
		concatList.deleteCharAt(concatList.length()-1);
		concatList.append(")");
		System.out.println(concatList);
		rc.assign("data1", data1);  
		rc.assign("data2", data2);  
		rc.assign("data3", data3);  
		rc.assign("data4", data4);  
		rc.assign("data5", data5);  
		rc.assign("data6", data6);  
		rc.assign("data7", data7);  
		rc.assign("data8", data8);  
		rc.assign("param_supp", param_supp);
		rc.assign("param_conf", param_conf);
		rc.eval("param_supp <-  as.numeric(param_supp)");
		rc.eval("param_conf <-  as.numeric(param_conf)");
		
		
		rc.eval("library(arules)");
		rc.eval(concatList.toString());
		
		rc.eval("rules <- apriori(a_list, parameter = list(supp=param_supp, conf=param_conf, minlen = 2, target = \"rules\"))");
		
		rc.eval("result <- as(rules,\"data.frame\")");
		
		REXP rexp=rc.eval("result");
		RList list = rexp.asList();
		
		List<String[]> rList = new ArrayList<String[]>();
		List<List<String>> paramList = new ArrayList<List<String>>();
		
		int colSize = 0, rowSize=0;
		String[] array = null, rules =null;
		// Column 0 of the rule data frame is the rule text as a factor; every later column is cast
		// to REXPDouble and read as strings.
		for(int i=0; i<list.size(); i++){
			if(i==0){
			    REXPFactor obj = (REXPFactor)list.get(i);
			    rules = obj.asStrings();
			    if(i==0){
			    	rowSize= rules.length;
			    }
			} else {
				REXPDouble obj = (REXPDouble)list.get(i);
		        array = obj.asStrings();
				rList.add(array);
			} 
		}	
		// Transposes the column arrays into rows, so row j becomes [rule j, column1[j],
		// column2[j], ...].
		colSize = array.length;
		for(String rule: rules){
			List<String> row = new ArrayList<String>();
			row.add(rule);
			paramList.add(row);
		}
		
        for(int i=0; i<colSize; i++){
	       String[] col = rList.get(i);
		   for(int j=0; j<rowSize; j++){
			 List<String> row = paramList.get(j);
			 row.add(col[j]);
		   } 
	    }
	    
		for(int k=0; k<rowSize; k++){
			System.out.println(paramList.get(k).toString());
		}
	}



	/**
	 * Reads options from params: split is the bin count per measure, default 5; param_supp and
	 * param_conf replace the defaults 0.1 and 0.75 only when strictly between 0 and 1; project_id
	 * is parsed as a long. Non-numeric text in any of these throws NumberFormatException. R
	 * failures are printed and leave the rule list empty.
	 */
	@Override
	public List<List<List<String>>> aprioriAnalysis(QueryResult queryResult,Map<String, String> params) {
		log.info("apriori analysis process started, ");
		
		long start = System.currentTimeMillis();

		List<List<String>> indexList = new ArrayList<List<String>>();
		double support = 0.1, confidence = 0.75;
		int splitNum = 5;
		long projectId = 0L;
		if(params!=null){
			Object splitObj = params.get("split");
			if(splitObj!=null){
				splitNum = Integer.valueOf(splitObj.toString());
			}
			Object suppObj = params.get("param_supp");
			if(suppObj!=null){
				double temp = Double.valueOf(suppObj.toString());
				if(temp>0&&temp<1){
					support = temp;
				}
			}
			Object confObj = params.get("param_conf");
			if(confObj!=null){
				double temp = Double.valueOf(confObj.toString());
				if(temp>0&&temp<1){
					confidence = temp;
				}
			}
			Object objProjectId = params.get("project_id");
			if(objProjectId!=null){
				projectId = Long.valueOf(objProjectId.toString());
			}
		}

	    // indexList is filled by the pre-process step with one list of range legends per measure.
	    List<String[]> convertedColumns = aprioriAnalysisPreProcess(queryResult,indexList,splitNum);
		
	    List<List<String>> ruleResult =  new ArrayList<List<String>>();
		try {
			ruleResult = aprioriAnalysis(convertedColumns,support,confidence,queryResult,projectId);
		} catch (REngineException | REXPMismatchException e) {
			e.printStackTrace();
		}
		
		List<List<List<String>>> result = aprioriAnalysisPostProcess(indexList,ruleResult);
		
		long end = System.currentTimeMillis();
		log.info("apriori analysis process finished, spent time: "+ (end - start));
		
		return result;
	}


	/**
	 * Builds an R data frame with one column per measure, each holding range-label strings and
	 * named after the measure's header text, runs apriori on it and returns one row per rule: the
	 * rule text followed by the frame's numeric columns as strings.
	 */
	private List<List<String>> aprioriAnalysis(List<String[]> convertedColumns, 
			double param_supp, double param_conf, QueryResult queryResult, long projectId) 
					throws REngineException, REXPMismatchException {
		
		log.info("apriori analysis logic started...");
		
		long start = System.currentTimeMillis();
		CellSet cellSet = queryResult.getData();
		CellConfig config = cellSet.getConf();
		List<String> measureCodeList = config.getMeasure();
		List<String> measureNameList = new ArrayList<String>();
		for(String measureCode: measureCodeList){
			// Header cells hold dimensions first, so the k-th measure name is head[dimCount+k], k
			// being the number of names already added; backticks let names with spaces or other
			// symbols stand as R column names.
			measureNameList.add("`"+cellSet.getHead()[config.getDimension().size()+measureNameList.size()].getValue()+"`");
		}
		
		RConnection rc = new RConnection(R_URL);
		int rowNum = convertedColumns.size();
		// Each entry of convertedColumns is one measure's labels, so rowNum here counts measures
		// and colNum counts data rows.
		int colNum = convertedColumns.get(0).length; 
		String[] totalList = new String[rowNum*colNum];
		int point = 0;
		
		StringBuffer concatList = new StringBuffer("tmp_matrix <- data.frame(");
		for(int i=0; i<rowNum; i++){
			String[] temps = convertedColumns.get(i);
			for(String temp :temps){
				totalList[point++] = temp;
			}
			
			// Measure i is sent as data{i}, e.g. two measures build "tmp_matrix <-
			// data.frame(`Sales`=data0,`Cost`=data1)".
			concatList.append(measureNameList.get(i)+"=data"+i+",");
			rc.assign("data"+i, convertedColumns.get(i));	
		}
		
		concatList.deleteCharAt(concatList.length()-1);
		concatList.append(")");
		System.out.println(concatList.toString());
		rc.eval(concatList.toString());
		
		
		
		rc.assign("row", String.valueOf(rowNum));  
		rc.assign("column", String.valueOf(rowNum));  
		rc.eval("column <-  as.numeric(column)");
		
		rc.assign("param_supp", String.valueOf(param_supp));
		rc.assign("param_conf", String.valueOf(param_conf));
		rc.eval("param_supp <-  as.numeric(param_supp)");
		rc.eval("param_conf <-  as.numeric(param_conf)");
		
		rc.eval("library(arules)");
		rc.eval("rules <- apriori(tmp_matrix, parameter = list(supp=param_supp, conf=param_conf, minlen = 2, target = \"rules\"))");
		rc.eval("result <- as(rules,\"data.frame\")");
		
		
		rc.eval("print(result)");
		REXP rexp=rc.eval("result");
		RList list = rexp.asList();
		// The connection is closed once the result is read, before the Java-side parsing below.
		rc.close();
		
		List<String[]> rList = new ArrayList<String[]>();
		List<List<String>> paramList = new ArrayList<List<String>>();
		
		int colSize = 0, rowSize=0;
		String[] array = null, rules =null;
		for(int i=0; i<list.size(); i++){
			if(i==0){
			    REXPFactor obj = (REXPFactor)list.get(i);
			    rules = obj.asStrings();
			    if(i==0){
			    	rowSize= rules.length;
			    }
			} else {
				REXPDouble obj = (REXPDouble)list.get(i);
		        array = obj.asStrings();
				rList.add(array);
			} 
		}
		if(array==null||array.length==0){ //没有规则结果
			
			return paramList;
		}
		
		colSize = array.length;
		for(String rule: rules){
			List<String> row = new ArrayList<String>();
			row.add(rule);
			paramList.add(row);
		}
		
        // Transposes the numeric columns into the rule rows, as in AprioriTesting.
        for(int i=0; i<rList.size(); i++){
	       String[] col = rList.get(i);
		   for(int j=0; j<rowSize; j++){
			 List<String> row = paramList.get(j);
			 row.add(col[j]);
		   } 
	    }
	    
		for(int k=0; k<rowSize; k++){
			// Entry 3 is the third numeric column of the rule row; its text is cut to four
			// characters rather than rounded, e.g. 1.333333 becomes 1.33 and 0.99999 becomes 0.99.
			String confValue = paramList.get(k).get(3);
			if(confValue.length()>4){
				confValue = confValue.substring(0, 4);
				paramList.get(k).set(3, confValue);
			}
			System.out.println(paramList.get(k).toString());
		}

		long end = System.currentTimeMillis();
		log.info("apriori analysis process finished, spent time: "+ (end - start));
		
		return paramList;
	}


	/**
	 * For measure i, extracts its column, computes boundaries with generateDefaultRange, registers
	 * range labels and legends, then replaces each value by the text of its range, producing one
	 * String array per measure. The column array is a new copy from generateColumnFromData, so the
	 * CellSet's rows are not changed. A null value throws at Double.valueOf.
	 */
	private List<String[]> aprioriAnalysisPreProcess(QueryResult queryResult, List<List<String>> containerList, int splitNum) {
		log.info("apriori analysis pre process started...");
		
		List<Object> result = new ArrayList<Object>();
		List<String[]> convertedData = new ArrayList<String[]>();
		List<String[]> originColumns = new ArrayList<String[]>();
		CellSet cellSet = queryResult.getData();
		List<Object[]> data = cellSet.getData();
		CellConfig config = cellSet.getConf();
		List<String> measureCodeList = config.getMeasure();
		List<String> dimCodeList = config.getDimension();
		int measureNum=0 , dimNum=0;
		if(measureCodeList!=null){
			measureNum = measureCodeList.size();
		}
		if(dimCodeList!=null){
			dimNum = dimCodeList.size();
		}
		for(int i=0; i<measureNum; i++){
			Object[] measureColumn = generateColumnFromData(data,dimNum+i);
		    
			List<Double> indexList = generateDefaultRange(measureColumn, splitNum,i);
			
			int point = 0;
			// Offsets range keys by splitNum*i so measures do not share keys, e.g. with split 5
			// measure 0 uses range_0 upward and measure 1 uses range_5 upward.
			int startIndex = splitNum*i;
			
		    Map<String,String> rangeMap = new HashMap<String, String>();
			generateRangeIndexList(containerList, rangeMap, startIndex, indexList);
			for(Object object: measureColumn){
				Double item = Double.valueOf(object.toString());
				
				// Boundaries are scanned from the highest down, and the first one not above the
				// value picks the label: the range starting there, or the range ending there when
				// the value equals it. A value equal to the first boundary takes the first range.
				int index = indexList.size()-1;
				while(index>=0){
					if(indexList.get(index)<=item){
						if(index==0){
							String key = "range_"+(index+startIndex);
							measureColumn[point] = rangeMap.get(key);
						}else{
							// With boundaries [0,10,20,35]: 25 stops at 20 and takes range 2,
							// [20~~35]; 20 equals its boundary and takes range 1, [10~~20]; 35
							// takes range 2; 0 takes range 0.
							String key = "range_"+(index+startIndex-(indexList.get(index)<item?0:1));
							measureColumn[point] = rangeMap.get(key);							
						}
						break;
					}
					index--;
				}
				
				point++;
			}
			String[] stringColumn = new String[measureColumn.length];
			for(int j=0; j<measureColumn.length; j++){
				stringColumn[j] = measureColumn[j].toString();
			}
			convertedData.add(stringColumn);
		}	
		return convertedData;
	}

	/**
	 * Pairs consecutive boundaries into ranges keyed range_(startIndex+k) with text "[lo~~hi]",
	 * and appends one legend list per call to containerList. Example: boundaries [1.0,4.0,9.0]
	 * with startIndex 5 map range_5 to [1.0~~4.0] and range_6 to [4.0~~9.0].
	 */
	public void generateRangeIndexList(List<List<String>> containerList, Map<String, String> rangeMap, int startIndex,
			List<Double> indexList) {
		List<String> rangeIndexList = new ArrayList<String>();
		boolean first = true;
		Double previous = 0.0;
		int index=0;
		for(Double item: indexList){
			if(first){
				previous = item;
				first = false;
				continue;
			}
			String value = "range_"+(startIndex+index)+"--> ["+previous+"~~"+item+"]";
			rangeIndexList.add(value);
			rangeMap.put("range_"+(startIndex+index), "["+previous+"~~"+item+"]");
			
			index++;
			previous = item;
		}
		containerList.add(rangeIndexList);
	}


	/**
	 * Sorts the distinct values and picks every (interval+2)-th of them as an inner boundary,
	 * where interval is distinct count divided by split, then puts the minimum first and the
	 * maximum last. Example: 10 distinct values with split 5 give interval 2, picking the 4th and
	 * 8th, so boundaries are [v0,v3,v7,v9]. A split of 0 throws ArithmeticException.
	 */
	private List<Double> generateDefaultRange(Object[] measureColumn, int split, int startIndex) {
		List<Double> result = new ArrayList<Double>();

		int totalNum = measureColumn.length;
		int splitNum = totalNum/split;

		Map<Double,Integer> keyMap = new HashMap<Double, Integer>();

		for (Object item : measureColumn) {
			Double temp = Double.valueOf(item.toString());
			if(keyMap.containsKey(temp)){
				int num = keyMap.get(temp);
				keyMap.put(temp, num+1);				
			}else{
				keyMap.put(temp, 1);
			}
		}
		TreeSet ts=new TreeSet(keyMap.keySet());  

		int interval = ts.size()/split;
		int point = 0;
		Double firstValue = (Double) ts.first();
		Double lastValue = (Double) ts.last();
		for (Object item : ts) {
			// point is compared before it is incremented, so after each reset interval+2 values
			// pass before the next boundary.
			if(point++>interval){
				Double temp = Double.valueOf(item.toString());
				result.add(temp);
				point = 0;
			}
		}
		// If no boundary is picked (one distinct value, or too few for split), the first and last
		// values are the only boundaries, so a column of equal values v gets the one range
		// [v~~v]. An empty column already throws NoSuchElementException at ts.first().
		if(result.isEmpty()||result.get(0)!=firstValue){
			result.add(0, firstValue);
		}
		if(result.size()<2||!result.contains(lastValue)){
			result.add(result.size(), lastValue);
		}
		
		return result;	
	}

	/**
	 * Index 0 of the result holds the rule rows and index 1 the range legends.
	 */
	private List<List<List<String>>> aprioriAnalysisPostProcess(List<List<String>> indexList, List<List<String>> ruleResult) {
		log.info("apriori analysis post process started...");
		
		List<List<List<String>>> result = new ArrayList<List<List<String>>>();
		result.add(ruleResult);
		result.add(indexList);
		return result;
	}


	/**
	 * Treats the targetCode measure as the reference column and correlates every other measure
	 * with it using R's cor, Pearson by default, returning rows of [target code, other code,
	 * coefficient].
	 */
	@Override
	public  List<List<String>> correlationAnalysis(QueryResult queryResult, String targetCode) {
		log.info("corelation analysis process started...");
		
		long start = System.currentTimeMillis();

		List<double[]> modelList = new ArrayList<double[]>();
		List<double[]> predicateList = new ArrayList<double[]>();
		List<Double> predicateItemSeqList = new ArrayList<Double>();
		
		correlationAnalysisPreProcess(queryResult,modelList,predicateList,predicateItemSeqList,targetCode);
		List<Double> analysisResult = new ArrayList<Double>();
		try {
			analysisResult = correlationAnalysis( modelList, predicateList);
		} catch (REngineException e) {
			e.printStackTrace();
		} catch (REXPMismatchException e) {
			e.printStackTrace();
		}
		
		List<List<String>> result = correlationAnalysisPostProcess(queryResult,analysisResult,predicateList,targetCode);
		
		long end = System.currentTimeMillis();
		log.info("correlation analysis process finished, spent time: "+ (end - start));
				
		return result;
	}
	
	

	/**
	 * One connection serves all columns: t_0 stays the reference while t_1 is reassigned per model
	 * column, so results follow modelList order. A column of constant values makes cor return NA.
	 */
	private List<Double> correlationAnalysis( List<double[]> modelList,
			List<double[]> predicateList) 
					throws REngineException, REXPMismatchException {
		log.info("correlation analysis logic started...");
		

		List<Double> result = new ArrayList<Double>();
		long start = System.currentTimeMillis();
		double[] predicateArray = predicateList.get(0);
	
		RConnection rc = new RConnection(R_URL);
		rc.assign("t_0", predicateArray);
		
		if(modelList!=null&&modelList.size()>0){
			for(double[] colValues : modelList){
				rc.assign("t_1", colValues);
				rc.eval("result <- cor(t_0,t_1)");   //cor函数计算两列的相关系数
				double tValue = rc.eval("result").asDouble();				
				result.add(tValue);
			}

			rc.eval("t_0 <- 0");
			rc.eval("t_1 <- 0");
			rc.close();
		}else{
			rc.close();
			return result;
		}
		
		long end = System.currentTimeMillis();
		log.info("correlation analysis logic finished, spent time: "+ (end - start));
		
		return result;
	}
	

	/**
	 * Measures whose code differs from targetCode, ignoring case, become model columns; the
	 * matching measure, or one with a null code, fills predicateList and the CellSet's first-ten
	 * preview, later matches overwriting that preview. A null targetCode throws
	 * NullPointerException. The method returns true in every case.
	 */
	private boolean correlationAnalysisPreProcess(QueryResult queryResult, List<double[]> modelList,
			List<double[]> predicateList, List<Double> predicateItemSeqList,
			String targetCode) {
		log.info("corelation analysis pre process started...");
		
		boolean valid =true;
		Map<String,Double> mesureCodeMap = new HashMap<String, Double>();
				
		CellSet cellSet = queryResult.getData();
		CellConfig config = cellSet.getConf();
		List<String> measureCodeList = config.getMeasure();
		List<String> dimCodeList = config.getDimension();
		
		int index = 0;
		if(dimCodeList!=null){
			index = dimCodeList.size();
		}
		
		List<Object[]> cellData = cellSet.getData();
		int listNum = measureCodeList.size();
		for(int i=0; i<listNum; i++){
			String measureCode = measureCodeList.get(i);
			if(measureCode!=null&&!targetCode.equalsIgnoreCase(measureCode)){ //不是预测列，则是模型数据列
				Object[] objs = generateColumnFromData(cellData,i+index);
				double[] list = convertObjectsToDoubles(objs,objs.length); 
				modelList.add(list);
				predicateItemSeqList.add(mesureCodeMap.get(measureCode));
			}else{  //是预测列
				Object[] objects = generateColumnFromData(cellData,i+index);
				double[] objectArray = convertObjectsToDoubles(objects,objects.length); 
				predicateList.add(objectArray);
				List<Double> doubleList = handlePredicateList(objectArray);
				cellSet.setPredicateList(doubleList);
			}
		}
		return valid;
	}
	
	
	/**
	 * Pairs each coefficient with a measure code by position.
	 */
	private List<List<String>> correlationAnalysisPostProcess(QueryResult queryResult,
			List<Double> analysisResult, List<double[]> predicateList,String targetCode) {
		log.info("corelation analysis post process started...");
		
		List<List<String>> resultList = new ArrayList<List<String>>();

		CellSet cellSet = queryResult.getData();
		CellConfig config = cellSet.getConf();
		List<String> measureCodeList = config.getMeasure();
		List<String> dimCodeList = config.getDimension();
		
		
		List<String> codeList = new ArrayList<String>();
		if(measureCodeList!=null){
			codeList.addAll(measureCodeList);
			// remove drops the first code equal to targetCode, case-sensitively; the remaining
			// codes line up with analysisResult only when targetCode matches one measure code
			// exactly, e.g. measures [A,B,C] with target B give rows [B,A,r(A)] and [B,C,r(C)].
			codeList.remove(targetCode);
		}
		
		
		for(int i=0; i<analysisResult.size(); i++){
			List<String> row = new ArrayList<String>();
			String measureCode = codeList.get(i);
			row.add(targetCode);   //主目标度量编号
			row.add(measureCode);  //相关目标度量编号
			row.add(String.valueOf(analysisResult.get(i)));
			resultList.add(row);
		}
		
		return resultList;
	}
}

/*
 * Manages boards and their charts through JPA DAOs, soft-deleting rows by setting isDel to 1 and
 * reading only rows with isDel 0. A chart's query and rendered result sit in a separate
 * ChartJsonDO row. When that row's config is null, generateConfig reruns the query through
 * QueryService and writes the result back, so some reads also write. Saving a chart writes the
 * chart, its JSON row, a SQL history row and, for Excel-backed charts, a dependency row in one
 * transaction. Deleting a board cascades to each live chart through deleteChart, and Excel exports
 * go through ExcelWriter with a record row per export.
 */
package com.mj.dsl.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.data.writer.impl.ExcelWriter;
import com.mj.dsl.dto.BoardDto;
import com.mj.dsl.dto.ChartDto;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.exception.ExecuteSqlException;
import com.mj.dsl.jpa.dao.BoardDAO;
import com.mj.dsl.jpa.dao.ChartDAO;
import com.mj.dsl.jpa.dao.ChartJsonDAO;
import com.mj.dsl.jpa.dao.DependDAO;
import com.mj.dsl.jpa.dao.ProjectDAO;
import com.mj.dsl.jpa.dao.RecordExcelExportDAO;
import com.mj.dsl.jpa.dao.RecordLoginDAO;
import com.mj.dsl.jpa.dao.SqlHistoryDAO;
import com.mj.dsl.jpa.domain.BoardDO;
import com.mj.dsl.jpa.domain.ChartDO;
import com.mj.dsl.jpa.domain.ChartJsonDO;
import com.mj.dsl.jpa.domain.DependDO;
import com.mj.dsl.jpa.domain.ProjectDO;
import com.mj.dsl.jpa.domain.RecordExcelExportDO;
import com.mj.dsl.jpa.domain.SqlHistoryDO;
import com.mj.dsl.olap.sql.QueryResult;
import com.mj.dsl.olap.sql.SqlExecutor;
import com.mj.dsl.service.BoardService;
import com.mj.dsl.service.QueryService;
import com.mj.dsl.util.ArrayListUtil;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.Platform;
import com.mj.dsl.util.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("boardService")
public class BoardServiceImpl implements BoardService {

	@Autowired
	private BoardDAO boardDAO;
	
	@Autowired
	private ChartDAO chartDAO;
	
	@Autowired
	private ChartJsonDAO chartJsonDAO;

	@Autowired
	private QueryService queryService;
	
	@Autowired
	private RecordExcelExportDAO recordExcelExportDAO;
	
	@Autowired
	private SqlHistoryDAO sqlHistoryDAO;
	
	@Autowired
	private DependDAO dependDAO;
	
	@Autowired
	private RecordLoginDAO recordLoginDAO;
	
	@Autowired
	private ProjectDAO projectDAO;
	
	
	@Override
	public BoardDto select(int boardId) {
		BoardDO board = boardDAO.findOne(boardId);
		// A missing board falls through to toDTO, which returns null, so callers get null both for
		// a missing board and for a soft-deleted one.
		if (board != null && board.getIsDel() == 1) {
			return null;
		}
		return toDTO(board);
	}

	@Override
	public BoardDto save(BoardDto board) {
		// Whatever the DAO stores, this overload returns null, so callers that need the saved
		// board use the other save overload.
		boardDAO.save(toDO(board));
		
		return null;
	}

	@Override
	public List<BoardDto> selectByProjectId(int projectId) {
		List<BoardDO> boardDOs = boardDAO.findByProjectIdAndIsDel(projectId, 0);
		
		// A project with no live boards yields null rather than an empty list, so callers must
		// check for null.
		if (ArrayListUtil.isBlank(boardDOs)) {
			return null;
		}
		
		List<BoardDto> boards = new ArrayList<>();
		for (BoardDO boardDO : boardDOs) {
			boards.add(toDTO(boardDO));
		}
		
		return boards;
	}

	@Override
	public int selectByProjectIdAndBoardName(int projectId, String boardName) {
		// Counts live boards in the project with exactly this name, giving 0 when nothing matches.
		List<BoardDO> boards = boardDAO.findByProjectIdAndBoardNameAndIsDel(projectId, boardName, 0);
		if (ArrayListUtil.isBlank(boards)) {
			return 0;
		}
		return boards.size();
	}

	@Override
	public ChartDto selectChart(int chartId) {
		ChartDO chartDO = chartDAO.findOne(chartId);
		if (chartDO == null || chartDO.getIsDel() == 1) {
			return null;
		}
		ChartDto chartDto = toDTO(chartDO);
		// If no JSON row exists, the DTO is returned without id, json or config.
		ChartJsonDO chartJson = chartJsonDAO.findByChartId(chartId);
		if (chartJson != null) {
			// The DTO's id field holds the ChartJsonDO id, not the chart id, so save(ChartDto) can
			// later update this same JSON row.
			chartDto.setId(chartJson.getId());
			chartDto.setJson(chartJson.getJson());
			
			if (chartJson.getConfig() == null) {  //兼容之前没有数据的图表, 根据json数据生成图表result
				// generateConfig returns null when the query fails, and that null is saved back,
				// so the query runs again on the next read.
				String config = generateConfig(chartJson.getJson(), chartDto.getcType());
				chartDto.setConfig(config);
				chartJson.setConfig(config);
				chartJsonDAO.save(chartJson);
			} else {
				chartDto.setConfig(chartJson.getConfig());
			}
		}
		return chartDto;
	}

	
	/**
	 * 根据json数据生成图表result
	 * @param json
	 * @param cType
	 * @return
	 */
	private String generateConfig(String json, int cType) {
		// On success the result is packed as an object with result, condition and sql keys, the
		// shape that autoUpdateChart and save(...) read condition and sql from.
		QueryResult result = queryService.execute(json, cType);
		if (result.isSuccess()) {
			JSONObject obj = new JSONObject();
			obj.put("result", result.getData());
			// The cast requires QueryService to return the condition as a fastjson JSONObject; any
			// other type throws ClassCastException.
			JSONObject condition = (JSONObject)result.getCondition();
			obj.put("condition", condition);
			obj.put("sql", result.getSql());
			return obj.toJSONString();
		}
		return null;
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public Integer deleteChart(int chartId) {
		// The chart and its SQL history rows are flagged deleted and its dependency rows are
		// removed in one transaction; the ChartJsonDO row is left untouched.
		chartDAO.updateDel(1, chartId);
		sqlHistoryDAO.updateDel(1, chartId);
		
		List<DependDO> depends = dependDAO.findByTypeAndObjectId(Constants.OBJECT_TYPE_CHART, chartId);
		if (ArrayListUtil.isNotBlank(depends)) {
			dependDAO.delete(depends);
		}
		return chartId;
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public Integer delete(int boardId) {
		// deleteChart is called directly on this object, so each chart deletion runs inside this
		// method's transaction and a runtime failure rolls back the board flag too.
		boardDAO.updateDel(1, boardId);
		
		List<ChartDO> charts = chartDAO.findByBoardIdAndIsDel(boardId, 0);
		if (ArrayListUtil.isNotBlank(charts)) {
			for (ChartDO chart : charts) {
				deleteChart(chart.getChartId());
			}
		}
		return boardId;
	}

	@Override
	@Transactional
	public ChartDto save(int boardId, String chartName, int cType, int loginId, String remark, int uid, String config, 
			int isExcel, int excelId, int projectId) {
		// A new chart goes after the last live chart: with live orders 0, 1 and 2 it gets 3, and
		// on an empty board chartMaxOrder returns -1, so it gets 0.
		int order = chartMaxOrder(boardId) + 1;
		ChartDO chart = new ChartDO();
		chart.setChartId(null);
		chart.setBoardId(boardId);
		chart.setChartName(chartName);
		chart.setCtime(TimeUtil.getTimeStamp());
		chart.setcType(cType);
		chart.setIsDel(0);
		chart.setLoginId(loginId);
		chart.setOrder(order);
		chart.setRemark(remark);
		chart.setUid(uid);
		ChartDO chartDO = chartDAO.save(chart);
		
		// chartId is read from the entity returned by save, which carries the generated id.
		int chartId = chartDO.getChartId();
		//保存到mj_chart_json
		ChartJsonDO chartJson = new ChartJsonDO();
		chartJson.setChartId(chartId);
		// json is stored empty, so later reruns rely on the condition inside config, which
		// autoUpdateChart takes ahead of json.
		chartJson.setJson("");
		chartJson.setConfig(config);
		chartJsonDAO.save(chartJson);

		//保存到mj_sql_history
		JSONObject json = JSONObject.parseObject(config);
		String sql = json.getString("sql");
		JSONObject condition = json.getJSONObject("condition");
		Integer dataSourceId = condition.getInteger("dataSourceId");
		// -1 stands in the history row when the condition carries no dataSourceId.
		if(dataSourceId == null){
			dataSourceId = -1;
		}
		
		SqlHistoryDO sqlHistory = new SqlHistoryDO();
		sqlHistory.setSqlId(null);
		sqlHistory.setChartId(chartId);
		sqlHistory.setCtime(TimeUtil.getTimeStamp());
		sqlHistory.setDataSourceId(dataSourceId);
		sqlHistory.setOrder(0);
		sqlHistory.setSql(sql);
		sqlHistory.setIsDel(0);
		sqlHistoryDAO.save(sqlHistory);
		
		// Only isExcel == 1 records a dependency on the Excel source; in every other case excelId
		// and projectId are ignored.
		if(isExcel == 1) {  //保存到mj_depend表中
			DependDO depend = new DependDO();
			depend.setId(null);
			depend.setDependId(excelId);
			depend.setDependType(Constants.OBJECT_TYPE_EXCEL);
			depend.setObjectId(chartId);
			depend.setType(Constants.OBJECT_TYPE_CHART);
			depend.setProjectId(projectId);
			dependDAO.save(depend);
		}
		
		ChartDto chartWithJson = toDTO(chartDO);
		chartWithJson.setConfig(config);
		return chartWithJson;
	}
	
	@Override
	public BoardDto save(String position, String desc, String boardName, int loginId, int projectId, int uid) {
		// Same ordering rule as charts: one past the last live board's order, or 0 for a project
		// with no live boards.
		int order = boardMaxOrder(projectId) + 1;
		BoardDO board = new BoardDO();
		board.setBoardId(null);
		board.setAveragelist(position);
		board.setBoardDescribe(desc);
		board.setBoardName(boardName);
		board.setBoardOrder(order);
		board.setCtime(TimeUtil.getTimeStamp());
		board.setIsAutoupdate(0);
		board.setIsBooked(0);
		board.setIsDel(0);
		board.setLoginId(loginId);
		board.setNeedReport(0);
		board.setProjectId(projectId);
		board.setUid(uid);
		
		BoardDO boardDO = boardDAO.save(board);
		return toDTO(boardDO);
	}

	/**
	 * Uses the last element's order, which is the maximum only if findByProjectIdAndIsDel returns
	 * boards sorted by order.
	 */
	private int boardMaxOrder(int projectId) {
		List<BoardDO> boards = boardDAO.findByProjectIdAndIsDel(projectId, 0);
		if (ArrayListUtil.isBlank(boards)) {
			return -1;
		}
		return boards.get(boards.size() - 1).getBoardOrder(); //获取最后一个项目的order
	}
	
	/**
	 * 查询图表中最大order
	 * @param boardId
	 * @return
	 */
	private int chartMaxOrder(int boardId) {
		// As with boards, the last element's order is the maximum only if the DAO returns charts
		// sorted by order.
		List<ChartDO> charts = chartDAO.findByBoardIdAndIsDel(boardId, 0);
		if (ArrayListUtil.isBlank(charts)) {
			return -1;
		}
		return charts.get(charts.size() - 1).getOrder(); //获取最后一个项目的order
	}

	@Override
	public List<ChartDto> selectCharts(int boardId) {
		
		List<ChartDO> chartDOs = chartDAO.findByBoardIdAndIsDel(boardId, 0);
		// An empty board yields null rather than an empty list.
		if (ArrayListUtil.isBlank(chartDOs)) {
			return null;
		}
		
		ChartJsonDO chartJsonDO = null;
		ChartDto chart = null;
		List<ChartDto> charts = new ArrayList<>();
		for (ChartDO chartDO : chartDOs) {
			
			chart = toDTO(chartDO);
			
			// A chart with no JSON row is skipped, so the list can be shorter than the board's
			// live charts.
			ChartJsonDO chartJson = chartJsonDAO.findByChartId(chart.getChartId());
			if (chartJson == null) {
				continue;
			}
			
			// Charts without a stored config are backfilled and saved the same way as in
			// selectChart.
			if (chartJson.getConfig() == null) {  //兼容之前没有数据的图表, 根据json数据生成图表result
				String config = generateConfig(chartJson.getJson(), chart.getcType());
				chart.setConfig(config);
				chartJson.setConfig(config);
				chartJsonDAO.save(chartJson);
			} else {
				chart.setConfig(chartJson.getConfig());
			}
			
			chartJsonDO = chartJsonDAO.findByChartId(chartDO.getChartId());
			chart.setJson(chartJsonDO.getJson());
			
			charts.add(chart);
		} 
		
		return charts;
		
	}

	@Override
	public void refreshChart(int chartId) {
		ChartDO chart = chartDAO.findOne(chartId);
		// A missing or soft-deleted chart is ignored without error.
		if (chart == null || chart.getIsDel() == 1) {
			return;
		}
		autoUpdateChart(chart);
	}

	@Override
	public void refreshBoard(int boardId) {
		// Each live chart is rerun on its own, and a failed query leaves only that chart's stored
		// config unchanged.
		for (ChartDO chart : chartDAO.findByBoardIdAndIsDel(boardId, 0)) {
			autoUpdateChart(chart);
		}
	}

	/**
	 * 重新执行图表保存的查询，并保存新的图表result
	 */
	@Override
	public void autoUpdateChart(ChartDO chart) {
		ChartJsonDO chartJson = chartJsonDAO.findByChartId(chart.getChartId());
		if (chartJson == null) {
			return;
		}
		// 查询条件取自config中的condition，没有时取json
		String json = chartJson.getJson();
		// A stored condition, for example {...}, is wrapped into a one-element array [{...}] and
		// used as the query in place of json.
		if (chartJson.getConfig() != null) {
			JSONObject condition = JSONObject.parseObject(chartJson.getConfig()).getJSONObject("condition");
			if (condition != null) {
				JSONArray array = new JSONArray();
				array.add(condition);
				json = array.toJSONString();
			}
		}
		String config = generateConfig(json, chart.getcType());
		// A null config means the query failed, so the previous result is kept instead of being
		// overwritten.
		if (config != null) {
			chartJson.setConfig(config);
			chartJsonDAO.save(chartJson);
		}
	}

	@Override
	public void saveExcel(String chartName, String filePath, CellSet cs)
			throws IOException, DataException {
		// The single name and CellSet are wrapped in one-element lists so both export methods
		// share the saveExcels path.
		List<String> chartNames = new ArrayList<String>();
    	List<CellSet> css = new ArrayList<CellSet>();
    	chartNames.add(chartName);
    	css.add(cs);
    	saveExcels(chartNames, filePath, css);
	}

	@Override
	public void saveExcels(List<String> chartNames, String filePath,
			List<CellSet> css) throws IOException, DataException {
		// A new writer is built for each call from the path and the chart names; IOException and
		// DataException pass straight to the caller.
		ExcelWriter writer = new ExcelWriter(filePath, chartNames);
    	writer.writeExcel(css);
	}

	@Override
	public int saveExportRecord(int chartId) {
		ChartDO chart = chartDAO.findOne(chartId);
		// -1 signals an unknown chart id; a soft-deleted chart is still recorded because isDel is
		// not checked.
		if(chart == null) {
			//chartId错误
			return -1;
		}
			
		RecordExcelExportDO record = new RecordExcelExportDO();
		record.setBoardId(chart.getBoardId());
		record.setChartId(chartId);
		record.setDatee(new Date());
		// The uid recorded is the chart's stored uid, not one supplied by the caller.
		record.setUid(chart.getUid());
		RecordExcelExportDO saveRetDO = recordExcelExportDAO.save(record);
		return saveRetDO.getId();
	}
	
	private BoardDO toDO(BoardDto board) {
		if (board == null) {
			return null;
		}
		BoardDO boardDO = new BoardDO();
		boardDO.setBoardId(board.getBoardId());
		boardDO.setBoardOrder(board.getBoardOrder());
		boardDO.setBoardName(board.getBoardName());
		boardDO.setBoardDescribe(board.getBoardDescribe());
		boardDO.setAveragelist(board.getAveragelist());
		boardDO.setCtime(board.getCtime());
		boardDO.setIsAutoupdate(board.getIsAutoupdate());
		boardDO.setIsBooked(board.getIsBooked());
		boardDO.setIsDel(board.getIsDel());
		boardDO.setLoginId(board.getLoginId());
		boardDO.setNeedReport(board.getNeedReport());
		boardDO.setProjectId(board.getProjectId());
		boardDO.setUid(board.getUid());
		
		return boardDO;
	}

	private BoardDto toDTO(BoardDO board) {
		if (board == null) {
			return null;
		}
		BoardDto boardDto = new BoardDto();
		boardDto.setBoardId(board.getBoardId());
		boardDto.setBoardOrder(board.getBoardOrder());
		boardDto.setBoardName(board.getBoardName());
		boardDto.setBoardDescribe(board.getBoardDescribe());
		boardDto.setAveragelist(board.getAveragelist());
		boardDto.setCtime(board.getCtime());
		boardDto.setIsAutoupdate(board.getIsAutoupdate());
		boardDto.setIsBooked(board.getIsBooked());
		boardDto.setIsDel(board.getIsDel());
		boardDto.setLoginId(board.getLoginId());
		boardDto.setNeedReport(board.getNeedReport());
		boardDto.setProjectId(board.getProjectId());
		boardDto.setUid(board.getUid());
		return boardDto;
	}

	/**
	 * Unlike the board mapper there is no null check; each caller in this class passes a chart
	 * that is non-null. id, json and config are not copied and are filled from ChartJsonDO by the
	 * callers.
	 */
	private ChartDto toDTO(ChartDO chartDO) {
		ChartDto chart = new ChartDto();
		chart.setBoardId(chartDO.getBoardId());
		chart.setChartId(chartDO.getChartId());
		chart.setChartName(chartDO.getChartName());
		chart.setCtime(chartDO.getCtime());
		chart.setcType(chartDO.getcType());
		chart.setIsDel(chartDO.getIsDel());
		chart.setLoginId(chartDO.getLoginId());
		chart.setOrder(chartDO.getOrder());
		chart.setRemark(chartDO.getRemark());
		chart.setUid(chartDO.getUid());
		
		return chart;
	}

	private ChartDO toDO(ChartDto chartDto) {
		ChartDO chart = new ChartDO();
		chart.setBoardId(chartDto.getBoardId());
		chart.setChartId(chartDto.getChartId());
		chart.setChartName(chartDto.getChartName());
		chart.setCtime(chartDto.getCtime());
		chart.setcType(chartDto.getcType());
		chart.setIsDel(chartDto.getIsDel());
		chart.setLoginId(chartDto.getLoginId());
		chart.setOrder(chartDto.getOrder());
		chart.setRemark(chartDto.getRemark());
		chart.setUid(chartDto.getUid());
		
		return chart;
	}

	@Override
	@Transactional
	public ChartDto save(ChartDto chart) {
		ChartDO chartDO = chartDAO.save(toDO(chart));
		if (chartDO == null) {
			return null;
		}
		
		ChartJsonDO json = new ChartJsonDO();
		json.setId(chart.getId());
		json.setChartId(chart.getChartId());
		json.setConfig(chart.getConfig());
		json.setJson(chart.getJson());
		ChartJsonDO jsonDO = chartJsonDAO.save(json);
		
		// The returned DTO is built from the two saved rows, not from the incoming DTO.
		ChartDto newChart = toDTO(chartDO);
		newChart.setId(jsonDO.getId());
		newChart.setConfig(jsonDO.getConfig());
		newChart.setJson(jsonDO.getJson());
		return newChart;
	}

	@Override
	public int selectAll() throws ExecuteSqlException {
		// Connects to a MySQL source with fixed settings and lists users with logins after a fixed
		// time. For each of their live level-1 projects it calls selectCharts on every live board
		// and discards the lists, so the only effect is selectCharts backfilling missing configs.
		// It returns 0.
		DsInfoDto dsInfoDto = new DsInfoDto();
		dsInfoDto.setDbName("sampledb");
		dsInfoDto.setHost("192.168.1.186");
		dsInfoDto.setDbPassword("<DB_PASSWORD>");
		dsInfoDto.setDbType(Platform.mysql.getPlatform());
		dsInfoDto.setPort(3306);
		dsInfoDto.setDbUser("db_user");
		
		SqlExecutor sqlExecutor = new SqlExecutor(dsInfoDto);
		String sql = "select * from mj_user where uid in (select uid from mj_record_login where unix_timestamp(ltime) > unix_timestamp('2015-04-23 10:28:42'))";
		List<Map<String, Object>> resultSet = sqlExecutor.execute(sql, -1);
		for (Map<String, Object> res : resultSet) {
			// uid goes through String.valueOf so any numeric column type parses, but a null uid
			// becomes the string "null" and throws NumberFormatException.
			Integer uid = Integer.parseInt(String.valueOf(res.get("uid")));

			List<ProjectDO> projects = projectDAO.findByUidAndIsDel(uid, 0);
			for (ProjectDO project : projects) {
				if (project.getLevel() == 1) { //只处理level等于1的项目
					List<BoardDO> boards = boardDAO.findByProjectIdAndIsDel(project.getProjectId(), 0);
					for (BoardDO board : boards) {
						selectCharts(board.getBoardId());
					}
				}
			}
		}
		return 0;
	}
}

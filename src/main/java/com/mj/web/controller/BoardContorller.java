/*
 * Serves the board REST endpoints under /board: listing, creating, updating and deleting boards
 * and their charts, reordering charts, exporting a chart's query result as an Excel download,
 * sharing boards and triggering refreshes. Handlers read user_id from the HTTP session and answer
 * with a warn result when it is missing. Access is then gated by the private helpers chartLevel,
 * boardLevel and projectLevel, which walk from chart to board to project and yield the user's
 * project level, or null. Most modifying handlers also refuse when the session attribute "level",
 * written by boardsGets, equals the read-only constant. Exceptions are logged through the logger
 * and MessageUtil and answered with a generic error result.
 */
package com.mj.web.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.dto.BoardDto;
import com.mj.dsl.dto.ChartDto;
import com.mj.dsl.dto.ProjectDto;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.jpa.dao.ChartDAO;
import com.mj.dsl.jpa.dao.SharedObjectDAO;
import com.mj.dsl.jpa.domain.ChartDO;
import com.mj.dsl.jpa.domain.SharedObjectDO;
import com.mj.dsl.olap.sql.QueryResult;
import com.mj.dsl.service.BoardService;
import com.mj.dsl.service.ProjectService;
import com.mj.dsl.service.QueryService;
import com.mj.dsl.service.SharedService;
import com.mj.dsl.util.AjaxResult;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.MessageUtil;
import com.mj.dsl.util.Messages;
import com.mj.dsl.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 仪表盘相关 controller
 */
@Controller
@RequestMapping("/board")
public class BoardContorller {
	private static Logger log = LoggerFactory.getLogger(BoardContorller.class);
	@Autowired
	private BoardService boardService;
	/**
	 * Injected session. Handlers read user_id and login_id from it, and boardsGets writes the
	 * "level" attribute that the modifying handlers later compare with the read-only constant.
	 */
	@Autowired
	private HttpSession session;
	@Autowired
	private SharedService sharedService;
	@Autowired
	private QueryService queryService;
	@Autowired
	private ProjectService projectService;
	/**
	 * Used directly instead of through a service: chartDAO by chartLevel to find a chart's board,
	 * and sharedObjectDAO by boardSharedDelete to find a share's owner.
	 */
	@Autowired
	private ChartDAO chartDAO;
	@Autowired
	private SharedObjectDAO sharedObjectDAO;

	/**
	 * 获取项目下，所有仪表盘
	 * 
	 * @param projectId
	 * @return
	 */
	@RequestMapping(value = "", method = RequestMethod.GET)
	@ResponseBody
	public AjaxResult<List<BoardDto>> boardsGets(@RequestParam("project_id") Integer projectId) {
		// Lists the boards of one project. A null result from the per-user project lookup ends the
		// call with a "project does not exist" error before any board is read.
		AjaxResult<List<BoardDto>> results = new AjaxResult<List<BoardDto>>();
		try {
			Integer userId = (Integer) session.getAttribute("user_id");
			if (userId == null) {
				return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
			}
			// 根据userId ,projectId 查询用户对于该项目的操作权限
			ProjectDto project = projectService.selectByProjectIdAndUid(projectId, userId);
			if (project == null) {
				return AjaxResult.newErrorResult(Messages.getMessage("项目[#1]不存在", String.valueOf(projectId)));
			}

			// The project's level is cached in the session for the later write checks, so it
			// reflects whichever project was listed last in this session.
			session.setAttribute("level", (project.getLevel()));

			List<BoardDto> boards = boardService.selectByProjectId(projectId);
			results.setSuccess(true);
			results.setData(boards);

		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}

		return results;
	}

	/**
	 * Creates a board in a project. Two gates run in order: first the level cached in the session
	 * by boardsGets, then the level looked up for the requested project. A read-only value at
	 * either step, or a null lookup, refuses the call.
	 */
	@RequestMapping(value = "", method = RequestMethod.POST)
	@ResponseBody
	public AjaxResult<BoardDto> boardNew(@RequestParam("project_id") Integer projectId,
			@RequestParam("board_name") String boardName, @RequestParam("desc") String desc,
			@RequestParam("position") String position) {
		Integer userId = (Integer) session.getAttribute("user_id");
		// login_id may be null. Only user_id is required by the login check and login_id is passed
		// to the save as it is.
		Integer loginId = (Integer) session.getAttribute("login_id");
		if (userId == null) {
			return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
		}
		AjaxResult<BoardDto> results = new AjaxResult<BoardDto>();

		BoardDto boardDto = null;
		try {
			Integer level = (Integer) session.getAttribute("level");
			if (level == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			Integer projectLevel = projectLevel(projectId, userId);
			if (projectLevel == null || projectLevel == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}

			// A board name already used in the same project gives a warning instead of creating a
			// second board with that name.
			int num = boardService.selectByProjectIdAndBoardName(projectId, boardName);
			if (num > 0) {
				return AjaxResult.newWarnResult("仪表盘名已存在");
			}

			// 保存仪表盘对象
			boardDto = boardService.save(position, desc, boardName, loginId, projectId, userId);
			results.setSuccess(true);
			results.setData(boardDto);
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}

		return results;
	}

	/**
	 * Deletes a board after the cached-level check and a board-to-project level lookup. A board id
	 * that does not exist gives a null level and is refused as a permission error rather than
	 * reported missing.
	 */
	@RequestMapping(value = "/{board_id}", method = RequestMethod.DELETE)
	@ResponseBody
	public AjaxResult<Integer> boardDelete(@PathVariable("board_id") Integer boardId) {
		AjaxResult<Integer> results = new AjaxResult<Integer>();
		try {
			Integer userId = (Integer) session.getAttribute("user_id");
			if (userId == null) {
				return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
			}
			Integer level = (Integer) session.getAttribute("level");
			if (level == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			Integer boardLevel = boardLevel(boardId, userId);
			if (boardLevel == null || boardLevel == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			
			// The data field carries the id returned by boardService.delete, which replaces the
			// path value.
			boardId = boardService.delete(boardId);
			results.setSuccess(true);
			results.setData(boardId);
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}

		return results;
	}

	/**
	 * 获取仪表盘对象
	 * 
	 * @param boardId
	 * @return
	 */
	@RequestMapping(value = "/{board_id}", method = RequestMethod.GET)
	@ResponseBody
	public AjaxResult<BoardDto> boardGet(@PathVariable("board_id") Integer boardId) {
		// Fetches one board. A missing board is a warning and is checked before the permission
		// lookup; any non-null project level, read-only included, is enough to read it.
		AjaxResult<BoardDto> results = new AjaxResult<BoardDto>();

		try {
			Integer userId = (Integer) session.getAttribute("user_id");
			if (userId == null) {
				return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
			}
			BoardDto board = boardService.select(boardId);
			if (board == null) {
				return AjaxResult.newWarnResult("仪表盘对象不存在");
			}
			if (projectLevel(board.getProjectId(), userId) == null) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			results.setSuccess(true);
			results.setData(board);
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		return results;
	}

	/**
	 * 修改仪表盘配置
	 * 
	 * @param boardId
	 * @return
	 */
	@RequestMapping(value = "/{board_id}", method = RequestMethod.POST)
	@ResponseBody
	public AjaxResult<Integer> boardUpdate(@PathVariable("board_id") Integer boardId,
			@RequestParam("auto_update") Integer autoUpdate, @RequestParam("need_report") Integer needReport,
			@RequestParam("is_booked") Integer isBooked, @RequestParam("board_name") String boardName,
			@RequestParam("board_desc") String boardDesc) {
		// Overwrites the editable fields of an existing board. The board is loaded first so that
		// its own project id, not a request value, decides the permission.
		AjaxResult<Integer> results = new AjaxResult<Integer>();

		try {
			Integer userId = (Integer) session.getAttribute("user_id");
			if (userId == null) {
				return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
			}
			Integer level = (Integer) session.getAttribute("level");
			if (level == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			
			BoardDto board = boardService.select(boardId);
			if (board == null) {
				return AjaxResult.newWarnResult("仪表盘对象不存在");
			}
			Integer boardLevel = projectLevel(board.getProjectId(), userId);
			if (boardLevel == null || boardLevel == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			// Only these five fields change. Every other field of the loaded DTO is saved back as
			// it was loaded.
			board.setBoardName(boardName);
			board.setBoardDescribe(boardDesc);
			board.setIsAutoupdate(autoUpdate);
			board.setIsBooked(isBooked);
			board.setNeedReport(needReport);

			boardService.save(board);

			results.setSuccess(true);
			results.setData(boardId);
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		return results;
	}

	/**
	 * get all chart in board
	 * 
	 * @param boardId
	 * @return
	 */
	@RequestMapping(value = "/{board_id}/charts", method = RequestMethod.GET)
	@ResponseBody
	public AjaxResult<List<ChartDto>> chartsGets(@PathVariable("board_id") Integer boardId) {
		// Lists a board's charts. Here the login check runs outside the try, and any project
		// level, read-only included, allows reading; a missing board makes boardLevel null and is
		// answered as a permission error.
		Integer userId = (Integer) session.getAttribute("user_id");
		if (userId == null) {
			return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
		}
		AjaxResult<List<ChartDto>> results = new AjaxResult<List<ChartDto>>();
		try {
			if (boardLevel(boardId, userId) == null) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			List<ChartDto> chartDtos = boardService.selectCharts(boardId);
			results.setSuccess(true);
			results.setData(chartDtos);
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		return results;
	}
	
	/**
	 * Adds a chart to a board. The name length check runs before even the login check: 49
	 * characters pass, while 50 or more are rejected.
	 */
	@RequestMapping(value = "/{board_id}/chart/new", method = RequestMethod.POST)
	@ResponseBody
	public AjaxResult<ChartDto> chartNew(@PathVariable("board_id") Integer boardId, @RequestParam("config") String config,
			@RequestParam("c_type") Integer cType, @RequestParam("name") String name,
			@RequestParam("project_id") Integer projectId,
			@RequestParam("excel_id") Integer excelId) {
		AjaxResult<ChartDto> results = new AjaxResult<ChartDto>();
		try {
			if (name.length() >= 50) {
				return AjaxResult.newWarnResult("对象名称过长，请缩短到50个字符以内。");
			}

			Integer userId = (Integer) session.getAttribute("user_id");
			Integer loginId = (Integer) session.getAttribute("login_id");
			if (userId == null) {
				return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
			}
			Integer level = (Integer) session.getAttribute("level");
			if (level == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			// The board's own project level decides the permission; this is separate from the
			// project_id request parameter used below.
			Integer boardLevel = boardLevel(boardId, userId);
			if (boardLevel == null || boardLevel == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			
			// The project named by the request's project_id is looked up to supply its isExcel
			// flag, which goes to the service together with excel_id. A null lookup ends the call
			// before anything is saved.
			ProjectDto project = projectService.selectByProjectIdAndUid(projectId, userId);
			if (project == null) {
				return AjaxResult.newErrorResult(Messages.getMessage("项目[#1]不存在", String.valueOf(projectId)));
			}
			// 添加图形
			ChartDto chartDto = boardService.save(boardId, name, cType, loginId, "", userId, config, project.getIsExcel(), excelId, projectId);
			results.setSuccess(true);
			results.setData(chartDto);

		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}

		return results;
	}

	/**
	 * Deletes one chart. chartLevel resolves chart to board to project, so a missing chart, a
	 * missing board and a lack of project access all end as the same permission error.
	 */
	@RequestMapping(value = "/{chart_id}/chart", method = RequestMethod.DELETE)
	@ResponseBody
	public AjaxResult<Integer> chartDelete(@PathVariable("chart_id") Integer chartId) {
		AjaxResult<Integer> results = new AjaxResult<Integer>();
		try {
			Integer userId = (Integer) session.getAttribute("user_id");
			if (userId == null) {
				return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
			}
			Integer level = (Integer) session.getAttribute("level");
			if (level == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			Integer chartLevel = chartLevel(chartId, userId);
			if (chartLevel == null || chartLevel == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			
			// The data field is the id returned by deleteChart.
			int id = boardService.deleteChart(chartId);
			results.setSuccess(true);
			results.setData(id);
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		return results;
	}

	/**
	 * Reads one chart for any user who holds some level in its project; read-only users pass this
	 * check.
	 */
	@RequestMapping(value = "/{chart_id}/chart", method = RequestMethod.GET)
	@ResponseBody
	public AjaxResult<ChartDto> chartGet(@PathVariable("chart_id") Integer chartId) {
		AjaxResult<ChartDto> results = new AjaxResult<ChartDto>();
		try {
			Integer userId = (Integer) session.getAttribute("user_id");
			if (userId == null) {
				return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
			}
			if (chartLevel(chartId, userId) == null) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			ChartDto chartDto = boardService.selectChart(chartId);
			results.setSuccess(true);
			results.setData(chartDto);
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}

		return results;
	}

	/**
	 * Replaces only the config string and chart type of an existing chart and saves it. The
	 * updated DTO is returned so that the caller sees the stored values.
	 */
	@RequestMapping(value = "/{chart_id}/chart", method = RequestMethod.POST)
	@ResponseBody
	public AjaxResult<ChartDto> chartUpdate(@PathVariable("chart_id") Integer chartId,
			@RequestParam("config") String config, @RequestParam("c_type") Integer cType) {
		AjaxResult<ChartDto> results = new AjaxResult<ChartDto>();
		try {
			Integer userId = (Integer) session.getAttribute("user_id");
			if (userId == null) {
				return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
			}
			Integer level = (Integer) session.getAttribute("level");
			if (level == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			Integer chartLevel = chartLevel(chartId, userId);
			if (chartLevel == null || chartLevel == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			
			// A null from the service is answered with a failure result that is built by hand and
			// carries its own message, instead of through newErrorResult.
			ChartDto chartDto = boardService.selectChart(chartId);
			if (chartDto == null) {
				results.setSuccess(false);
				results.setErrorMsg("图表不存在.");
				return results;
			}
			chartDto.setConfig(config);
			chartDto.setcType(cType);
			boardService.save(chartDto);
			results.setSuccess(true);
			results.setData(chartDto);
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		return results;
	}

	/**
	 * 修改图形顺序
	 * 
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/chart/order", method = RequestMethod.POST)
	@ResponseBody
	public AjaxResult<String> chartOrderUpdate(@RequestParam("params") String params) {
		// Reassigns chart order from a JSON array of chart ids, using each id's array index as its
		// new order value.
		AjaxResult<String> results = new AjaxResult<String>();
		try {
			Integer userId = (Integer) session.getAttribute("user_id");
			if (userId == null) {
				return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
			}
			Integer level = (Integer) session.getAttribute("level");
			if (level == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}

			// params: 图形ID数组，按新顺序排列
			JSONArray chartIds = JSONArray.parseArray(params);
			// For params "[12,7,30]", chart 12 gets order 0, chart 7 gets order 1 and chart 30
			// gets order 2.
			for (int i = 0; i < chartIds.size(); i++) {
				// Permission is checked per element inside the loop. A refusal at a later index
				// therefore returns an error after the earlier charts were already saved with
				// their new order.
				Integer chartLevel = chartLevel(chartIds.getIntValue(i), userId);
				if (chartLevel == null || chartLevel == Constants.PROJECT_LEVEL_ONLYREAD) {
					return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
				}
				ChartDto chartDto = boardService.selectChart(chartIds.getIntValue(i));
				// A skipped chart still uses up its index, so the charts after it keep the
				// positions given by the array.
				if (chartDto == null) {
					continue;
				}
				chartDto.setOrder(i);
				boardService.save(chartDto);
			}
			results.setSuccess(true);
			results.setData(params);
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		return results;
	}

	/**
	 * 导出Excel格式数据
	 * 
	 * @param chartId
	 *            ： 图形ID
	 * @param chartName
	 *            : 图形名称
	 * @return
	 */
	@SuppressWarnings("unused")
	@RequestMapping(value = "/chart/{chart_id}/export/excel", method = RequestMethod.GET)
	@ResponseBody
	public AjaxResult<Long> excelGet(@PathVariable("chart_id") Integer chartId,
			@RequestParam("chart_name") String chartName, HttpServletRequest request, HttpServletResponse response,
			@RequestParam("params") String params) {

		// 图形名会拼入文件路径，去掉路径分隔符
		String safeChartName = chartName == null ? null : chartName.replaceAll("[\\\\/]", "_");
		// The file name joins the current millisecond time, the chart id and the cleaned chart
		// name. For example, chart 42 named "a/b" becomes "<millis>_temp_42_a_b.xlsx", so exports
		// made in different milliseconds get distinct files.
		String excelName = System.currentTimeMillis() + "_temp_" + String.valueOf(chartId) + "_"
				+ safeChartName + ".xlsx";
				
		// The workbook is written below the web application's real root path, in temp/export.
		String filePath = request.getSession().getServletContext().getRealPath("/") + "/temp/export/" + excelName;

		try {
			Integer userId = (Integer) session.getAttribute("user_id");
			if (userId == null) {
				return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
			}
			Integer level = (Integer) session.getAttribute("level");
			if (level == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			Integer chartLevel = chartLevel(chartId, userId);
			if (chartLevel == null || chartLevel == Constants.PROJECT_LEVEL_ONLYREAD) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			
			// A null CellSet, which getQueryResult returns when the service finds no chart, is
			// reported as a no-data error.
			CellSet cs = getQueryResult(params,chartId);
			if(cs == null) {
				return AjaxResult.newErrorResult("图表{"+chartId+"}无数据。");
			}
			
			// Order matters: the workbook is written to filePath, then streamed from that same
			// path to the response, and only then is the export recorded. An IOException thrown by
			// downloadExcel skips the record.
			boardService.saveExcel(String.valueOf(chartId) ,filePath, cs);
			downloadExcel(request, response, excelName, filePath);
			boardService.saveExportRecord(chartId);
			
		}  catch (IOException e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		} catch (DataException e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		// On success the body has already been written by downloadExcel, so no AjaxResult is
		// returned.
		return null;
	}
	/**
	 * Runs the chart's saved query again. It takes the "condition" entry of the chart's JSON
	 * config, parses it as a JSON object, sets key "L" to an empty string and wraps it in a
	 * one-element array. That array and the chart type go to queryService.execute. The params
	 * argument is overwritten with this built value.
	 */
	public CellSet getQueryResult(String params, Integer chartId) {
		ChartDto chartDto = boardService.selectChart(chartId);
		if(chartDto == null) {
			return null ;
		}
		
		int cType = chartDto.getcType();
		String config = chartDto.getConfig();
		
		JSONObject obj = JSONObject.parseObject(config);
		String condition = obj.getString("condition");
		
		JSONObject pObj = JSONObject.parseObject(condition);
		// Example: a condition of {"x":1} becomes the query params [{"x":1,"L":""}].
		pObj.put("L", "");
		JSONArray array = new JSONArray();
		array.add(pObj);
		
		params = array.toJSONString();
		
		// Parse or query exceptions are not caught here and propagate to the caller.
		QueryResult queryResult = queryService.execute(params, cType);
		return queryResult.getData();
	}
	

	/**
	 * Streams a file on disk to the HTTP response as an attachment named fileName, in 2048-byte
	 * chunks.
	 */
	public void downloadExcel(HttpServletRequest request, HttpServletResponse response, String fileName,
			String downloadPath) throws IOException {
		response.setContentType("text/html;charset=utf-8");
		request.setCharacterEncoding("utf-8");
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		// URL-encoding leaves only ASCII; a space becomes "+" and non-ASCII bytes become %XX. The
		// later UTF-8 to ISO-8859-1 conversion of the header value therefore leaves it unchanged.
		fileName = URLEncoder.encode(fileName, "UTF-8");
		try {
			// File.length returns 0 for a missing file, so Content-Length becomes 0 before the
			// open below fails.
			long fileLength = new File(downloadPath).length();

			// This content type replaces the text/html one set at the top of the method.
			response.setContentType("application/x-msdownload;");
			response.setHeader("Content-disposition",
					"attachment; filename=" + new String(fileName.getBytes("utf-8"), "iso8859-1"));
			response.setHeader("Content-Length", String.valueOf(fileLength));

			bis = new BufferedInputStream(new FileInputStream(downloadPath));
			bos = new BufferedOutputStream(response.getOutputStream());
			byte[] buff = new byte[2048];
			int bytesRead;
			// read returns -1 at the end of the stream. Each pass writes exactly the bytesRead
			// bytes it filled, so a final short chunk is not padded.
			while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
				bos.write(buff, 0, bytesRead);
			}
		} catch (Exception e) {
			// Failures while copying are only logged here and not rethrown, so excelGet still goes
			// on to record the export.
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
		} finally {
			// The input is closed before the output. Closing the buffered output flushes its last
			// bytes into the response, and a failure while closing leaves this method as an
			// IOException.
			if (bis != null) {
				bis.close();
			}
			if (bos != null) {
				bos.close();
			}
		}
	}

	/**
	 * Creates a share key for a board. Any project level on the board is enough, with no read-only
	 * check here. A random UUID string is shortened by StringUtil.shortUrl, stored through
	 * sharedService with the fixed value 15 and returned to the caller.
	 */
	@RequestMapping(value = "/{board_id}/shared/new", method = RequestMethod.POST)
	@ResponseBody
	public AjaxResult<String> boardSharedNew(@PathVariable("board_id") Integer boardId,
			@RequestParam("name") String name, @RequestParam("project_id") Integer projectId) {
		Integer userId = getCurrentUserId();
		if (userId == null) {
			return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
		}
		AjaxResult<String> results = new AjaxResult<String>();

		try {
			if (boardLevel(boardId, userId) == null) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			UUID uuid = UUID.randomUUID();
			String uuidStr = uuid.toString();
			String shortUrl = StringUtil.shortUrl(uuidStr);

			// 默认权限 15
			sharedService.save(boardId, shortUrl, userId, name, 15, projectId);
			results.setSuccess(true);
			results.setData(shortUrl);
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}

		return results;
	}

	/**
	 * 删除共享状态
	 * 
	 * @param objectId
	 * @return
	 */
	@RequestMapping(value = "/{object_id}/unshared", method = RequestMethod.DELETE)
	@ResponseBody
	public AjaxResult<String> boardSharedDelete(@PathVariable("object_id") Long objectId) {

		// Cancels a share by its id. Only the owner stored on the share may do so, and a share
		// that does not exist gets the same permission error as one owned by someone else.
		Integer userId = getCurrentUserId();
		if (userId == null) {
			return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
		}
		AjaxResult<String> results = new AjaxResult<String>();

		try {
			// 只有分享者本人可以取消分享
			SharedObjectDO shared = sharedObjectDAO.findOne(objectId);
			if (shared == null || !userId.equals(shared.getOwner())) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			// 删除共享状态
			sharedService.delete(objectId);
			results.setSuccess(true);
			results.setData("删除成功.");

		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		return results;
	}

	/**
	 * Used by the share and refresh handlers; the other handlers read the same session attribute
	 * inline.
	 */
	private Integer getCurrentUserId() {
		return (Integer) session.getAttribute("user_id");
	}

	/**
	 * 用户在项目中的权限级别，用户不能访问该项目时为 null
	 */
	private Integer projectLevel(Integer projectId, Integer userId) {
		// A null projectId, such as a board carrying no project id, short-circuits to null without
		// calling the service.
		ProjectDto project = projectId == null ? null : projectService.selectByProjectIdAndUid(projectId, userId);
		return project == null ? null : project.getLevel();
	}

	/**
	 * 用户在仪表盘所属项目中的权限级别，仪表盘不存在或用户不能访问其项目时为 null
	 */
	private Integer boardLevel(Integer boardId, Integer userId) {
		// A missing board gives null; otherwise the answer comes from the board's project.
		BoardDto board = boardService.select(boardId);
		return board == null ? null : projectLevel(board.getProjectId(), userId);
	}

	/**
	 * 用户在图表所在仪表盘的项目中的权限级别，图表不存在时为 null
	 */
	private Integer chartLevel(Integer chartId, Integer userId) {
		// Example: chart 5 on board 3 in project 9 yields the user's level in project 9, or null
		// if any link in that chain is missing.
		ChartDO chart = chartDAO.findOne(chartId);
		return chart == null ? null : boardLevel(chart.getBoardId(), userId);
	}

	/**
	 * Triggers a data refresh for one chart, and any project level is enough. object_id arrives as
	 * a Long and is narrowed with intValue for both the permission check and the refresh.
	 */
	@RequestMapping(value = "/refreshchart", method = RequestMethod.POST)
	@ResponseBody
	public AjaxResult<String> refreshChart(@RequestParam("object_id") Long objectId) {
		AjaxResult<String> results = new AjaxResult<String>();
		try {
			Integer userId = getCurrentUserId();
			if (userId == null) {
				return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
			}
			if (chartLevel(objectId.intValue(), userId) == null) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			boardService.refreshChart(objectId.intValue());
			results.setSuccess(true);
			results.setData(String.valueOf(objectId));
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		return results;
	}

	/**
	 * Same flow for a whole board, gated by boardLevel instead of chartLevel.
	 */
	@RequestMapping(value = "/refreshboard", method = RequestMethod.POST)
	@ResponseBody
	public AjaxResult<String> refreshBoard(@RequestParam("object_id") Long objectId) {
		AjaxResult<String> results = new AjaxResult<String>();
		try {
			Integer userId = getCurrentUserId();
			if (userId == null) {
				return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
			}
			if (boardLevel(objectId.intValue(), userId) == null) {
				return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
			}
			boardService.refreshBoard(objectId.intValue());
			results.setSuccess(true);
			results.setData(String.valueOf(objectId));
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		return results;
	}

}

/*
 * Copies metadata from an external database described by a DsInfoDto into this application's JPA
 * repositories: users, each user's undeleted top-level projects, their Excel sheets or database
 * sources with column backups, and their boards with charts and chart JSON. One DBUtil connection
 * runs every source query in nested loops (user, project, sources, boards, charts), and each saved
 * entity's generated id is handed down to the rows beneath it. A per-project map from source
 * data-source ids to newly saved ids lets chart JSON be re-pointed. Any exception stops the run
 * and returns an error result, and the connection is closed in finally either way.
 */
package com.mj.dsl.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.jpa.dao.BackUpDAO;
import com.mj.dsl.jpa.dao.BoardDAO;
import com.mj.dsl.jpa.dao.ChartDAO;
import com.mj.dsl.jpa.dao.ChartJsonDAO;
import com.mj.dsl.jpa.dao.DataSourceDAO;
import com.mj.dsl.jpa.dao.ExcelsDAO;
import com.mj.dsl.jpa.dao.ProjectDAO;
import com.mj.dsl.jpa.dao.ProjectInviteDAO;
import com.mj.dsl.jpa.dao.ProjectMainDAO;
import com.mj.dsl.jpa.dao.RecordLoginDAO;
import com.mj.dsl.jpa.dao.UserDAO;
import com.mj.dsl.jpa.domain.BackUpDO;
import com.mj.dsl.jpa.domain.BoardDO;
import com.mj.dsl.jpa.domain.ChartDO;
import com.mj.dsl.jpa.domain.ChartJsonDO;
import com.mj.dsl.jpa.domain.DataSourceDO;
import com.mj.dsl.jpa.domain.ExcelsDO;
import com.mj.dsl.jpa.domain.ProjectDO;
import com.mj.dsl.jpa.domain.ProjectMainDO;
import com.mj.dsl.jpa.domain.UserDO;
import com.mj.dsl.service.BoardService;
import com.mj.dsl.service.DataService;
import com.mj.dsl.service.ProjectService;
import com.mj.dsl.util.AjaxResult;
import com.mj.dsl.util.ArrayListUtil;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.DBUtil;
import com.mj.dsl.util.TimeUtil;

import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("dataService")
public class DataServiceImpl implements DataService{
	private static Logger log = LoggerFactory.getLogger(DataServiceImpl.class);
	
	@Autowired
	private BoardService boardService;
	@Autowired
	private UserDAO userDAO;
	@Autowired
	private ProjectDAO projectDAO;
	@Autowired
	private ProjectMainDAO projectMainDAO;
	@Autowired
	private RecordLoginDAO recordLoginDAO;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private ProjectInviteDAO projectInviteDAO;
	@Autowired
	private ExcelsDAO excelsDAO;
	@Autowired
	private DataSourceDAO dataSourceDAO;
	@Autowired
	private BackUpDAO backUpDAO;
	@Autowired
	private BoardDAO boardDAO;
	@Autowired
	private ChartDAO chartDAO;
	@Autowired
	private ChartJsonDAO chartJsonDAO;
	
	/**
	 * The source named by srcDS must hold the mj_user, mj_project, mj_excels, mj_ds, mj_backup,
	 * mj_board, mj_chart and mj_chart_json tables with the columns read below, or the first
	 * missing column throws and ends the run.
	 */
	@Override
	public AjaxResult<String> migrateMetaData( DsInfoDto srcDS) {
		AjaxResult<String> result = new AjaxResult<String>();
		DBUtil util = null;
		try {
			// This start time is used twice: for the user-query timing logged just below and for
			// the total elapsed time logged after all loops.
			long start = System.currentTimeMillis();
			util = new DBUtil(srcDS);
			String sql = "select * from mj_user";
			util.initStatement(sql);
			ResultSet rs = util.executeQuery();
			long end = System.currentTimeMillis();
			log.info("++++fetching user list time elapse : " + (end-start) + "  ++++");
			// uid keeps the source user id, which the source queries filter on, while newuid is
			// the target id stamped on every copied project, sheet, source, board and chart.
			int uid =0;
			int newuid = 0;
			while(rs.next()){				
				String email = rs.getString("email") ;
				uid =rs.getInt("uid");
				log.info("processing uid = " +uid + ",email ="+email);
				int fromType = rs.getInt("fromType");
				int uType = rs.getInt("uType");
				String password = rs.getString("password");
				String ipAddr = "";
				String uname = rs.getString("uname");
				String mobile = rs.getString("cell");
				String industry = rs.getString("industry");
				String company =  rs.getString("company");
				String role = rs.getString("role");
				String provider = ""; 
				String area = "" ;
				int ctime = rs.getInt("ctime");
				Date expireTime = rs.getDate("expireTime");
				Date registTime = rs.getDate("registerTime");
				
				// Email is the match key: if the target already has users with this email, the
				// last one in the returned list is reused unchanged; only otherwise is a new user
				// built from the source columns.
				List<UserDO> users = userDAO.findByEmail(email);
				if(ArrayListUtil.isNotBlank(users)){
					UserDO user = users.get(users.size() - 1);
					newuid = user.getUid();
					log.info("same user exist in new version, using existing : " + newuid);
				} else {
					UserDO userDO = new UserDO();					
					userDO.setFromType(fromType);
					userDO.setEmail(email);
					userDO.setUname(uname);
					userDO.setPassword(password);
					userDO.setCell(mobile);
					userDO.setuType(uType);
					userDO.setCompany(company);
					// Later setters win here, so ctime ends as the source ctime and area and
					// provider end as empty strings.
					userDO.setCtime(TimeUtil.getTimeStamp());
					userDO.setRegistTime(registTime);
					userDO.setExpireTime(expireTime);
					userDO.setIndustry(industry);
					userDO.setIsDel(0);
					userDO.setPrivateCode(null);
					userDO.setArea(null);
					userDO.setProvider(null);
					userDO.setIpAddr(ipAddr);
					userDO.setArea(area);
					userDO.setProvider(provider);
					userDO.setRole(role);
					userDO.setCtime(ctime);
					UserDO reuserDO = userDAO.save(userDO);
					newuid = reuserDO.getUid();
				}
				
				//遍历项目
				sql = "select * from mj_project where uid = "+ uid +" and isDel = 0 and level = 1";				
				util.initStatement(sql);
				ResultSet rsp = util.executeQuery();
				while(rsp.next()){					
					 int originProjectId = rsp.getInt("projectId");
					 String projectName = rsp.getString("projectName");
					 int pctime = rsp.getInt("ctime");					
					 int isExcel = rsp.getInt("isExcel");

					log.info("+++processing user : " + email +  ", project name: " + projectName + "  ++++");			
					// On a name clash with an undeleted project of the same target user, the
					// current millisecond count is appended, so "Sales" becomes "Sales" followed
					// by that number.
					ProjectDO project = projectDAO.findByProjectNameAndUidAndIsDel(projectName, newuid, 0);
					if(project != null){
						projectName = projectName + System.currentTimeMillis();
					}
					// The project id is set by hand as findLastId's value plus one; a null result
					// counts as 0, so the first project gets id 1.
					Integer projectId = projectDAO.findLastId();

					if(projectId == null){
						projectId = 0;
					}
					ProjectDO projectDO = new ProjectDO();
					projectDO.setCtime(pctime);
					projectDO.setIsDel(0);
					projectDO.setIsExcel(isExcel);
					projectDO.setLevel(1);
					projectDO.setLoginId(0);
					projectDO.setProjectId(projectId + 1);
					projectDO.setProjectName(projectName);
					projectDO.setUid(newuid);					
					
					ProjectDO pro = projectDAO.save(projectDO);
					// From here projectId is the target id for child rows, while originProjectId
					// keeps selecting the source rows.
					projectId = pro.getProjectId();					
					//在项目主表中插入数据
					ProjectMainDO pm = new ProjectMainDO();
					pm.setProjectId(projectId);
					pm.setCreateDate(new Date());
					pm.setEndDate(TimeUtil.afterYears(1));
					pm.setIsDel(0);
					pm.setPackageId(1);
					pm.setProjectUserNum(Constants.PROJECT_USER_NUMBER);
					projectMainDAO.save(pm);
				
					// dataSourceId stays -1 for Excel projects and otherwise ends as the id of the
					// last source saved; chart JSON falls back to it. The map is rebuilt per
					// project, so ids from another project never resolve.
					int dataSourceId = -1;
					Map<Integer, Integer> newDataSourceIds = new HashMap<Integer, Integer>();
					if(isExcel == 1){	
						log.info("++++{" + projectName +"}is excel project  ++++");	

						// Only undeleted sheets are copied; a null id lets the repository assign a
						// new one.
						sql = "select * from mj_excels where projectId = " + originProjectId + " and isDel=0";
						util.initStatement(sql);
						ResultSet rsex = util.executeQuery();
						while(rsex.next()){
							String excelScreenName = rsex.getString("excelScreenName");
							String excelSheetName = rsex.getString("excelSheetName");
							String colNameArr = rsex.getString("colNameArr");
							int excelCtime = rsex.getInt("ctime");
							
							ExcelsDO excelsDO = new ExcelsDO();
							excelsDO.setId(null);
							excelsDO.setUid(newuid);
							excelsDO.setProjectId(projectId);
							excelsDO.setExcelScreenName(excelScreenName);
							excelsDO.setExcelSheetName(excelSheetName);
							excelsDO.setCtime(excelCtime);
							excelsDO.setIsDel(0);
							excelsDO.setColNameArr(colNameArr);
							excelsDAO.save(excelsDO);

						}
					} else {
						log.info("++++{" + projectName +"}is DB project  ++++");
						// Unlike the sheet query there is no isDel filter here; the source's isDel
						// is copied, so deleted sources arrive still marked deleted.
						sql = "select * from mj_ds where projectId = "+originProjectId ;
						util.initStatement(sql);
						ResultSet rsds = util.executeQuery();
						// Each source's backups are copied under its new id, and each chart takes the new
						// id of the source its query names.
						int originDataSourceId = 0;
						while(rsds.next()){
							//数据源
							originDataSourceId = rsds.getInt("dataSourceId");
							log.info("++++originDataSourceId="+originDataSourceId +"   ++++");
							
							DataSourceDO dataSourceDO = new DataSourceDO();
							dataSourceDO.setDataSourceId(null);
							// A space and the source uid are appended to the copied configInfo.
							dataSourceDO.setConfigInfo(rsds.getString("configInfo")+" "+uid);
							dataSourceDO.setCtime(rsds.getInt("ctime"));
							dataSourceDO.setdbType(rsds.getInt("dType"));
							dataSourceDO.setIsDel(rsds.getInt("isDel"));
							dataSourceDO.setIsSuccess(rsds.getInt("isSuccess"));
							dataSourceDO.setMapTable(rsds.getString("mapTable"));
							dataSourceDO.setProjectId(projectId);
							dataSourceDO.setUid(newuid);
							DataSourceDO reDataSourceDO = dataSourceDAO.save(dataSourceDO);
							dataSourceId = reDataSourceDO.getDataSourceId();
							newDataSourceIds.put(originDataSourceId, dataSourceId);
						
							// Backups are looked up by the source id but saved under the new
							// dataSourceId just recorded.
							sql = "select * from mj_backup where dataSourceId="+originDataSourceId;
							util.initStatement(sql);
							ResultSet rsbu = util.executeQuery();
							while(rsbu.next()){
								BackUpDO bu = new BackUpDO();
								bu.setColumn(rsbu.getString("column"));
								bu.setDataSourceId(dataSourceId);
								bu.setHasRef(rsbu.getInt("hasRef"));
								bu.setId(null);
								bu.setIsDate(rsbu.getInt("isDate"));
								bu.setNick(rsbu.getString("nick"));
								bu.setShow(rsbu.getInt("show"));
								bu.setTable(rsbu.getString("table"));
								bu.setTnick(rsbu.getString("tnick"));
								bu.setTshow(rsbu.getInt("tshow"));
								bu.setType(rsbu.getInt("type"));
								backUpDAO.save(bu);
							}
						}
					}					
				
					// Boards are copied for both Excel and database projects, after their sheets
					// or sources.
					sql = "select * from mj_board where projectId = "+originProjectId+" and isDel=0";
					util.initStatement(sql);
					ResultSet rsb = util.executeQuery();
					int originBoardId = 0;
					int boardId = 0;
					while(rsb.next()){
						//画板					
						BoardDO board = new BoardDO();
						board.setBoardId(null);
						board.setAveragelist(rsb.getString("averagelist"));
						board.setBoardDescribe(rsb.getString("boardDescribe"));
						board.setBoardName(rsb.getString("boardName"));
						board.setBoardOrder(rsb.getInt("boardOrder"));
						board.setCtime(rsb.getInt("ctime"));
						board.setIsAutoupdate(rsb.getInt("isAutoupdate"));
						board.setIsBooked(rsb.getInt("isBooked"));
						board.setIsDel(rsb.getInt("isDel"));
						board.setLoginId(0);
						board.setNeedReport(rsb.getInt("needReport"));
						board.setProjectId(projectId);					
						board.setUid(newuid);
						BoardDO reBoard = boardDAO.save(board);
						boardId = reBoard.getBoardId();
						// The source board id is read after the save and serves only to select
						// this board's charts.
						originBoardId = rsb.getInt("boardId");
						log.info("++++originBoardId="+originBoardId +"   ++++");
						
						// The inner join yields one row per chart-JSON pair, so a chart with no
						// JSON row is skipped and one with several becomes several charts.
						sql = "SELECT * FROM  mj_chart a INNER JOIN  mj_chart_json b ON a.chartId =b.chartId where boardId="+originBoardId+" and isDel=0";
						util.initStatement(sql);
						ResultSet rsc = util.executeQuery();
						//图表
						int order =0;
						while(rsc.next()){
							ChartDO chart = new ChartDO();
							chart.setChartId(null);
							chart.setBoardId(boardId);
							chart.setChartName(rsc.getString("chartName"));
							chart.setCtime(rsc.getInt("ctime"));						
							chart.setcType(rsc.getInt("cType"));
							chart.setIsDel(0);
							chart.setLoginId(0);
							chart.setOrder(order++);
							String remark = rsc.getString("remark");
							// A null remark is stored as an empty string.
							if(remark == null){
								remark = "";
							}
							chart.setRemark(remark);
							chart.setUid(newuid);
							ChartDO chartDO = chartDAO.save(chart);
							
							int chartId = chartDO.getChartId();
							
							ChartJsonDO chartJson = new ChartJsonDO();
							chartJson.setId(null);
							chartJson.setChartId(chartId);
							String json = rsc.getString("json");
							// The stored JSON must be an array whose first element is an object.
							// Anything else throws and ends the whole migration through the catch
							// below. The first element's dataSourceId and cType are overwritten
							// with the new id of its source (or else the last one) and the chart's type.
							JSONArray array = JSONArray.parseArray(json);
							JSONObject obj = array.getJSONObject(0);
							// Example: if the map holds 7 to 42 and the JSON names source 7, 42 is
							// written; if it names an id not in the map, the fallback is used,
							// which is -1 in an Excel project.
							Integer newDataSourceId = newDataSourceIds.get(obj.getInteger("dataSourceId"));
							obj.put("dataSourceId", newDataSourceId == null ? dataSourceId : newDataSourceId);
							obj.put("cType", rsc.getInt("cType"));
							array.set(0, obj);
							chartJson.setJson(array.toJSONString());
							// Chart config is not read from the source; each copied JSON row
							// starts with a null config.
							chartJson.setConfig(null);
							chartJsonDAO.save(chartJson);
						}
					}
					
										
				}
				
				
				
			}
			
			// The total covers the whole run, from before the user query to the end of the last
			// chart.
			log.info("++++migrate old data all cost: " + (System.currentTimeMillis() - start) + "  ++++");
		} catch (Exception e) {
			log.error("迁移数据异常错误：", e);
			// The caller gets only this fixed message while the stack trace goes to the log; the
			// finally block still closes the connection before this result is returned.
			return AjaxResult.newErrorResult("迁移数据异常错误：");
		} finally {
			// Closing the connection closes its statements and result sets.
			try {
				// util is still null if the DBUtil constructor threw, and then there is nothing to
				// close.
				if (util != null) {
					util.closeConnection();
				}
			} catch (Exception e) {
				log.error("迁移数据异常错误：", e);
			}
		}
		
		// Success is reported only when every user and all nested rows were processed without an
		// exception.
		result.setSuccess(true);
		result.setData("迁移数据完成。");
		
		return result;
	}

}

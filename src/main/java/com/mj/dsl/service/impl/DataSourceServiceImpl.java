/*
 * Manages data-source and Excel-sheet records for projects and loads their connection details. A
 * database import creates a project, stores the encoded connection config, then reads every
 * table's columns through SqlExecutor into BackUpDO rows. An Excel import creates or reuses a
 * project, records each sheet and its header row, streams the reader into the writer, then drops
 * the removed columns from the MySQL tables that were just written. Connection details come either
 * from the encoded, non-deleted DataSourceDO or, for Excel projects and negative ids, from the
 * db.* properties.
 */
package com.mj.dsl.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.Base64;
import com.mj.dsl.data.Cell;
import com.mj.dsl.data.DataReader;
import com.mj.dsl.data.DataTransfer;
import com.mj.dsl.data.DataWriter;
import com.mj.dsl.dto.ColumnDef;
import com.mj.dsl.dto.DataSourceDto;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.dto.ProjectDto;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.exception.ExecuteSqlException;
import com.mj.dsl.jpa.dao.BackUpDAO;
import com.mj.dsl.jpa.dao.DataSourceDAO;
import com.mj.dsl.jpa.dao.DependDAO;
import com.mj.dsl.jpa.dao.ExcelsDAO;
import com.mj.dsl.jpa.domain.BackUpDO;
import com.mj.dsl.jpa.domain.DataSourceDO;
import com.mj.dsl.jpa.domain.DependDO;
import com.mj.dsl.jpa.domain.ExcelsDO;
import com.mj.dsl.olap.sql.SqlExecutor;
import com.mj.dsl.service.BoardService;
import com.mj.dsl.service.DataSourceService;
import com.mj.dsl.service.ProjectService;
import com.mj.dsl.util.ArrayListUtil;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.EncodeUtil;
import com.mj.dsl.util.Platform;
import com.mj.dsl.util.StringUtil;
import com.mj.dsl.util.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("dataSourceService")
public class DataSourceServiceImpl implements DataSourceService {

	private static Logger log = LoggerFactory.getLogger(DataSourceServiceImpl.class);

	@Autowired
	private DataSourceDAO dataSourceDAO;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private BoardService boardService;

	@Autowired
	private BackUpDAO backUpDAO;

	@Autowired
	private ExcelsDAO excelsDAO;

	@Autowired
	private DependDAO dependDAO;

	@Override
	public int save(DataSourceDto dsDto) {
		// Returns the id of the saved row; a null DTO turns into a null entity passed to save.
		return dataSourceDAO.save(toDO(dsDto)).getDataSourceId();
	}

	@Override
	public DataSourceDto select(Integer dataSourceId) {
		// Does not filter on isDel, so soft-deleted rows are returned too.
		DataSourceDO dataSourceDO =  dataSourceDAO.findOne(dataSourceId);
		if (dataSourceDO == null) {
			return null;
		}
		return toDto(dataSourceDO);
	}

	@Override
	public DsInfoDto getExcelDs() {
		DsInfoDto ds = new DsInfoDto();
		ds.setDataSourceName("文本数据源");
		ds.setDbName(StringUtil.getProperty("db.name"));
		ds.setHost(StringUtil.getProperty("db.host"));
		ds.setPort(Integer.valueOf(StringUtil.getProperty("db.port")));
		ds.setDbPassword(StringUtil.getProperty("db.password"));
		ds.setDbType(Platform.mysql.getPlatform());
		ds.setDbUser(StringUtil.getProperty("db.username"));
		ds.setCashDuration(StringUtil.getProperty("db.delay"));
		return ds;
	}

	/**
	 * 获取 DB目录 下的连接信息(参照DsTreeDto)
	 */
	@Override
	public DsInfoDto getDsInfo(int projectId, int uid) throws IOException {
		ProjectDto project = projectService.selectByProjectIdAndUid(projectId, uid);
		if (project == null) {
			return null;
		}

		// Excel projects skip the DataSourceDO lookup entirely.
		if (project.getIsExcel().intValue() == 1) {
			return this.getExcelDs();
		}

		DataSourceDO ds = dataSourceDAO.findByProjectIdAndIsDel(projectId, 0);
		if (ds == null) {
			return null;
		}

		return this.getDsInfoDto(ds.getDataSourceId());
	}

	/**
	 * 获取DS ID
	 */
	@Override
	public int getDataSourceId(int projectId) {
		DataSourceDO ds = dataSourceDAO.findByProjectIdAndIsDel(projectId, 0);
		if (ds == null) {
			// The -1 sentinel fed to getDsInfoDto yields the Excel connection, because that method
			// treats any negative id that way.
			return -1;
		}
		return ds.getDataSourceId();
	}

	/**
	 * 获取DS连接信息
	 */
	@Override
	public DsInfoDto getDsInfoDto(int dataSourceId) throws IOException {
		if (dataSourceId < 0) {
			return getExcelDs();
		}

		DataSourceDO ds = dataSourceDAO.findByDataSourceIdAndIsDel(dataSourceId, 0);
		if (ds == null) {
			return null;
		}

		String mingConfig = null;
		try {
			// A decode failure is only logged, so mingConfig stays null and the blank check below
			// returns null.
			mingConfig = EncodeUtil.decode(ds.getConfigInfo());
		} catch (Exception e) {
			log.error("get datasource failed: ", e);
			e.printStackTrace();
		}

		if (StringUtil.isBlank(mingConfig)) {
			return null;
		}
		JSONObject jsonObject = JSONObject.parseObject(mingConfig);
		DsInfoDto dsInfo = new DsInfoDto();
		// Only the name is Base64-encoded inside the JSON; the other fields are read as plain
		// values.
		dsInfo.setDataSourceName(new String(Base64.decodeFast(jsonObject.getString("dataSourceName"))));
		dsInfo.setDbType(ds.getdbType());
		dsInfo.setHost(jsonObject.getString("host"));
		dsInfo.setPort(jsonObject.getInteger("port"));
		dsInfo.setDbUser(jsonObject.getString("dbUser"));
		dsInfo.setDbPassword(jsonObject.getString("dbPassword"));
		dsInfo.setDbName(jsonObject.getString("dbName"));
		dsInfo.setCashDuration(jsonObject.getString("cashDuration"));
		return dsInfo;
	}

	/**
	 * 建立连接并保存 <br/>
	 * 1.创建project<br/>
	 * 2.存储datasource及表结构<br/>
	 * 3.返回projectId <br/>
	 */
	@Override
	@Transactional(rollbackFor = {IOException.class, ExecuteSqlException.class})
	public int connDBAndSave(String projectName, String dsName, Integer userId, Integer platform,
	                         DsInfoDto ds, Integer loginId) throws IOException, ExecuteSqlException {
		// The project is saved first so its id can be stored on the data source; any IOException
		// or ExecuteSqlException later rolls both back.
		int projectId = projectService.save(projectName, userId, 0, 1, loginId);

		int ctime = TimeUtil.getTimeStamp();
		String config = null;
		try {
			// If encoding fails the row is still saved, with a null configInfo, which getDsInfoDto
			// later reports as null.
			config = EncodeUtil.encode(ds);
		} catch (Exception e) {
			log.error("save datasource failed:", e);
		}

		DataSourceDO datasource = new DataSourceDO();
		datasource.setDataSourceId(null);
		datasource.setCtime(ctime);
		datasource.setdbType(platform);
		datasource.setIsDel(0);
		datasource.setIsSuccess(1);
		datasource.setMapTable(null);
		datasource.setProjectId(projectId);
		datasource.setUid(userId);
		datasource.setConfigInfo(config);

		//保存数据库的连接信息
		DataSourceDO saveRet = dataSourceDAO.save(datasource);

		int dataSourceId = saveRet.getDataSourceId();

		//获取表结构
		SqlExecutor sqlExecutor = new SqlExecutor(ds);
		// Each column of each table becomes one BackUpDO, with table and column names reused as
		// their nicks.
		List<String> tables = sqlExecutor.getMetaTables();
		if (ArrayListUtil.isNotBlank(tables)) {
			for (String table : tables) {
				List<ColumnDef> columnDefs = sqlExecutor.getColumnDef(table);
				if (ArrayListUtil.isNotBlank(columnDefs)) {
					for (ColumnDef columnDef : columnDefs) {
						int type = columnDef.getDataType();
						BackUpDO bu = new BackUpDO();
						bu.setId(null);
						bu.setColumn(columnDef.getCode());
						bu.setDataSourceId(dataSourceId);
						// Only dataType 4 sets isDate; for other types isDate is left unset.
						if (type == 4) {
							bu.setIsDate(1);
						}
						bu.setNick(columnDef.getCode());
						bu.setTable(table);
						bu.setTnick(table);
						// Data types 2, 3 and 5 map to type 0 and all others to 1, so a dataType 4
						// column gets isDate 1 and type 1.
						if (type == 2 || type == 5 || type == 3) {
							bu.setType(0);
						} else {
							bu.setType(1);
						}
						backUpDAO.save(bu);
					}
				}
			}
		}
		return projectId;

	}

	/**
	 * 将reader中的数据写入writer
	 */
	@Override
	public void transfer(DataReader reader, DataWriter writer) throws DataException {
		DataTransfer trans = new DataTransfer();
		trans.transfer(reader, writer);
	}

	/**
	 * excel transfer and save
	 *
	 * @return projectId
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = {DataException.class})
	public Integer transferAndSaveObject(DataReader reader, DataWriter writer, int projectId,
	                                     String projectName, int userId, String filename, Integer loginId,
	                                     List<List<Integer>> removeIndexList) throws DataException {
		//projectId < 0 时新建project
		if (projectId < 0) {
			// Unlike connDBAndSave, the third argument here is 1.
			projectId = projectService.save(projectName, userId, 1, 1, loginId);
		}

		// Counts only sheets with a header, so removeIndexList entry n applies to the n-th sheet
		// that has heads.
		int removeSheetIndex = 0;
		Map<String, List<String>> filterColumnsMap = new HashMap<String, List<String>>();
		for (DataReader r : reader.getReader()) {
			ExcelsDO ex = new ExcelsDO();
			ex.setId(null);
			ex.setUid(userId);
			ex.setProjectId(projectId);
			ex.setIsDel(0);
			ex.setCtime(TimeUtil.getTimeStamp());
			ex.setExcelScreenName(r.getDatasetName());
			// Prefixes uid and timestamp so repeated uploads of a sheet with the same name get
			// distinct codes.
			String sheetName = getSheetCode(userId, r.getDatasetName());

			ex.setExcelSheetName(StringUtil.getTableCode(sheetName));
			//将reader中的DatasetName更新为sheetCode
			r.setDatasetName(sheetName);
			StringBuffer columns = new StringBuffer();
			Cell[] heads = r.getHead();
			if (heads != null) {
				//过滤掉List中的Index对应的heads.
				String tableCode = StringUtil.getTableCode(r.getDatasetName());
				if (removeIndexList != null && removeIndexList.size() > removeSheetIndex) {
					List<Integer> indexList = removeIndexList.get(removeSheetIndex);
					//过滤掉需要删除的列以及在mysql中删除
					if (indexList != null && indexList.size() > 0) {
						List<String> columnList = new ArrayList<String>();
						// Rebuilds the header array without the listed indices and collects the
						// removed keys for the ALTER TABLE pass.
						heads = filterEmptyColumn(heads/*remove before*/, indexList,
								columnList /*remove after*/);
						filterColumnsMap.put(tableCode, columnList);
					}
				}

				removeSheetIndex += 1;
				if (heads != null) {
					for (Cell head : heads) {
						// Header values are joined with commas, e.g. heads A, B, C give "A,B,C".
						columns.append(String.valueOf(head.getValue()));
						columns.append(",");
					}
					//del ","
					if (columns.length() > 0) {
						columns.delete(columns.length() - 1, columns.length());
					}
					ex.setColNameArr(columns.toString());
					excelsDAO.save(ex);
				}
			}
		}

		// Data is written before the drops below, so the tables and all their columns exist when
		// ALTER TABLE runs.
		transfer(reader, writer);

		/**
		 * 在MySQL中删除列
		 */
		for (Map.Entry<String, List<String>> entry : filterColumnsMap.entrySet()) {
			String tableCode = entry.getKey();
			List<String> columnList = entry.getValue();
			if (tableCode != null && columnList != null && columnList.size() > 0) {
				for (String columnName : columnList) {
					// Each drop runs on its own and failures are only printed, so a failed drop
					// neither stops the others nor rolls back the transaction.
					try {
						DsInfoDto ds = this.getExcelDs();
						SqlExecutor sqlExecutor = new SqlExecutor(ds);
						String sql = "alter table " + quoteIdentifier(tableCode) + " drop column "
								+ quoteIdentifier(columnName);
						sqlExecutor.update(sql);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return projectId;
	}

	/**
	 * 用反引号包裹MySQL标识符，并转义其中的反引号
	 */
	private static String quoteIdentifier(String name) {
		// Example: a`b becomes `a``b`; a null name becomes `null` through String.valueOf.
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}

	/**
	 * 过滤掉空的列，不包括mysql中的；被过滤掉的列名放入columnList
	 */
	private Cell[] filterEmptyColumn(Cell[] heads, List<Integer> indexList, List<String> columnList) {
		// Expects distinct, in-range indices; the new length is heads minus their count, e.g. five
		// heads with [1, 3] give three heads from positions 0, 2 and 4.
		Cell[] newHeads = new Cell[heads.length - indexList.size()];
		int point = 0;
		for (int i = 0; i < heads.length; i++) {
			if (!indexList.contains(i)) {
				newHeads[point++] = heads[i];
			} else {
				// The drop list uses the cell key, while colNameArr is built from the cell value.
				String columnName = heads[i].getKey();
				columnList.add(columnName);
			}
		}
		return newHeads;
	}

	/**
	 * 生成sheet名称
	 */
	private String getSheetCode(int uid, String srcStr) {
		StringBuffer sb = new StringBuffer();
		// Example: uid 7, timestamp 1000 and "Sheet1" give "71000Sheet1".
		sb.append(uid).append(TimeUtil.getTimeStamp()).append(srcStr);
		return sb.toString();
	}

	/**
	 * DTO转换DO
	 */
	private DataSourceDO toDO(DataSourceDto dsDto) {
		if (dsDto == null) {
			return null;
		}
		DataSourceDO dataSourceDO = new DataSourceDO();
		dataSourceDO.setConfigInfo(dsDto.getConfigInfo());
		dataSourceDO.setCtime(dsDto.getCtime());
		dataSourceDO.setDataSourceId(dsDto.getDataSourceId());
		dataSourceDO.setdbType(dsDto.getdbType());
		dataSourceDO.setIsDel(dsDto.getIsDel());
		dataSourceDO.setMapTable(dsDto.getMapTable());
		dataSourceDO.setProjectId(dsDto.getProjectId());
		dataSourceDO.setUid(dsDto.getUid());
		dataSourceDO.setIsSuccess(dsDto.getIsSuccess());
		return dataSourceDO;
	}

	/**
	 * Has no null check; select checks for null before calling it.
	 */
	private DataSourceDto toDto(DataSourceDO dataSourceDO) {
		DataSourceDto ds = new DataSourceDto();
		ds.setDataSourceId(dataSourceDO.getDataSourceId());
		ds.setConfigInfo(dataSourceDO.getConfigInfo());
		ds.setCtime(dataSourceDO.getCtime());
		ds.setdbType(dataSourceDO.getdbType());
		ds.setIsDel(dataSourceDO.getIsDel());
		ds.setIsSuccess(dataSourceDO.getIsSuccess());
		ds.setMapTable(dataSourceDO.getMapTable());
		ds.setProjectId(dataSourceDO.getProjectId());
		ds.setUid(dataSourceDO.getUid());
		return ds;
	}

	@Override
	public List<JSONObject> selectExcels(int projectId) {
		List<ExcelsDO> excels = excelsDAO.findByProjectIdAndIsDel(projectId, 0);
		if (ArrayListUtil.isBlank(excels)) {
			// Returns null rather than an empty list when the project has no live sheets.
			return null;
		}

		List<JSONObject> objs = new ArrayList<JSONObject>();
		for (ExcelsDO excel : excels) {
			JSONObject obj = new JSONObject();
			String sheet = excel.getExcelScreenName();
			obj.put("excel_id", excel.getId());
			obj.put("name", sheet);
			objs.add(obj);
		}
		return objs;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public int deleteExcel(int excelId) {
		//仅在没有依赖时删除
		List<DependDO> dependDOs = dependDAO.findByDependTypeAndDependId(Constants.OBJECT_TYPE_EXCEL, excelId);
		// Soft-deletes by setting isDel to 1 and returns the update count; any DependDO
		// referencing the sheet blocks deletion and gives -1.
		if (ArrayListUtil.isBlank(dependDOs)) {
			return excelsDAO.updateDel(1, excelId);
		}
		return -1;
	}
}

/*
 * Serves the one-time setup and upgrade steps of a local install as JSON endpoints under /data:
 * copying a local MySQL "excels" database into the configured database, activating a license
 * against the admin server, migrating metadata, and re-encoding stored data-source configs through
 * a remote decode service. Each one-time step reads a MigrateStatusDO row by its type before it
 * starts. The step does no work when that row is already SUCCESS, and it writes or flips the row
 * to SUCCESS only after its work completes. The datasource update step also refuses to run until
 * the metadata row exists and is not FAILURE. Other endpoints only probe things: the local PHP
 * install directory, the local database port, the network, or a stored status.
 */
package com.mj.web.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.data.DBTransfer;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.jpa.dao.ChartJsonDAO;
import com.mj.dsl.jpa.dao.DataSourceDAO;
import com.mj.dsl.jpa.dao.MigrateStatusDAO;
import com.mj.dsl.jpa.domain.ChartJsonDO;
import com.mj.dsl.jpa.domain.DataSourceDO;
import com.mj.dsl.jpa.domain.MigrateStatusDO;
import com.mj.dsl.olap.sql.SqlExecutor;
import com.mj.dsl.service.BoardService;
import com.mj.dsl.service.DataService;
import com.mj.dsl.util.AjaxResult;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.DataTool;
import com.mj.dsl.util.EncodeUtil;
import com.mj.dsl.util.HttpUtil;
import com.mj.dsl.util.LicenseUtil;
import com.mj.dsl.util.MessageUtil;
import com.mj.dsl.util.Platform;
import com.mj.dsl.util.StringUtil;
import com.mj.dsl.util.SystemInfoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/data")
public class DataController {

	private static Logger log = LoggerFactory.getLogger(DataController.class);
	
	/**
	 * Not referenced by any handler here.
	 */
	@Autowired
	private BoardService boardService;
	
	/**
	 * Handed to HttpUtil and MessageUtil by every handler that calls them, so those helpers can
	 * work with the current session.
	 */
	@Autowired
	private HttpSession session;
	
	@Autowired
	private DataSourceDAO dataSourceDAO;
	
	/**
	 * Holds one status row per migration type; every one-time endpoint here reads and writes it to
	 * decide whether to run.
	 */
	@Autowired
	private MigrateStatusDAO migrateStatusDAO;
	
	@Autowired
	private DataService dataService;
	
	@Autowired
	private ChartJsonDAO chartJsonDAO;
	
	/**
	 * Rewrites the data-source configuration for the given source and target hosts and databases,
	 * gated by a fixed key parameter. When DataTool.dsConfigUpdate returns false, nothing is set
	 * on the result, so the caller gets AjaxResult's defaults. Exceptions become an error result
	 * that carries the message.
	 */
	@RequestMapping(value = "/ds/rencode", method = RequestMethod.GET)
	@ResponseBody
	public AjaxResult<String> dataSourceConfigREncode(@RequestParam("key") String key, @RequestParam("src_ip") String srcIp,
			@RequestParam("dist_ip") String distIp, @RequestParam("scr_db") String srcDbName, @RequestParam("dist_db") String distDbName) {
		AjaxResult<String> result = new AjaxResult<>();
		
		try {
			if (!key.equals("<access_key>")) {
				return AjaxResult.newErrorResult("key错误");
			}
			
			boolean ret = DataTool.dsConfigUpdate(srcIp, srcDbName, distIp, distDbName);
			if (ret) {
				result.setSuccess(true);
				result.setData("success");
			}
		} catch (Exception e) {
			log.error("异常错误：", e);
			result.setSuccess(false);
			result.setErrorMsg("异常错误：" + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Posts a fixed set of user fields to the admin server's /user/sync and ignores the reply, so
	 * this always returns the success text whatever the remote call did.
	 */
	@RequestMapping(value = "/board/refresh", method = RequestMethod.GET)
	@ResponseBody
	public String refreshAllBoards() {
		Map<String, String> params = new HashMap<>();
		params.put("name", "user@mail.example");
		params.put("password", "<password>");
		params.put("mobile", "15800000000");
		params.put("from_type", String.valueOf(3));
		
		HttpUtil.postRequestAdmin(Constants.ADMIN_SERVER_URL + "/user/sync", params, getClass(), session, log);
		
		return "成功";
	}
	
	/**
	 * 迁移excels库
	 * 
	 * @param port
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping(value = "/migrate/excels", method = RequestMethod.POST)
	@ResponseBody
	public AjaxResult<String> migrateExcels(@RequestParam("port") Integer port) throws Exception {
		// The step is skipped only when a row exists and its status is SUCCESS; any other stored
		// status lets the transfer run again.
		AjaxResult<String> result = new AjaxResult<>();
		
		try {
			MigrateStatusDO mgtatus = migrateStatusDAO.findByType(Constants.MIGRATE_TYPE_EXCELSDB);
			if (mgtatus != null && mgtatus.getStatus() == Constants.MIGRATE_STATUS_SUCCESS) {
				result.setSuccess(true);
				result.setData("excels库已经迁移。");
				return result;
			}
		
			// The reader is the local MySQL on the caller-supplied port with the root account; the
			// writer comes entirely from the db.* properties.
			DBTransfer transfer = new DBTransfer();
			DsInfoDto reader = new DsInfoDto();
			reader.setDbType(Platform.mysql.getPlatform());
			reader.setHost("localhost");
			reader.setPort(port);
			reader.setDbUser("root");
			reader.setDbPassword("");
			reader.setDbName("excels");
			
			DsInfoDto writer = new DsInfoDto();
			writer.setDbType(Platform.mysql.getPlatform());
			writer.setHost(StringUtil.getProperty("db.host"));
			// A missing or non-numeric db.port throws NumberFormatException here, which the outer
			// catch turns into the generic system error.
			writer.setPort(Integer.valueOf(StringUtil.getProperty("db.port")));
			writer.setDbUser(StringUtil.getProperty("db.username"));
			writer.setDbPassword(StringUtil.getProperty("db.password"));
			writer.setDbName(StringUtil.getProperty("db.name"));
			
			try {
				log.info("++++migrate excels db starting.....   ++++");
				long start = System.currentTimeMillis();
				transfer.transfer(reader, writer);
				
				log.info("++++migrate excels db end....   ++++");
				log.info("migrate excels db all cost:" + (System.currentTimeMillis() - start) + "ms  +++++");
			} catch(Exception e) {
				log.error("数据传输错误", e);
				return AjaxResult.newErrorResult("数据传输错误。");
			}
			
			// A new row is created as SUCCESS; an existing row is changed only if it was FAILURE,
			// so a row with any other status is left as it is.
			if (mgtatus == null) {
				MigrateStatusDO status = new MigrateStatusDO();
				status.setDate(new Date());
				status.setStatus(Constants.MIGRATE_STATUS_SUCCESS);
				status.setType(Constants.MIGRATE_TYPE_EXCELSDB);
				
				migrateStatusDAO.save(status);
			} else {
				if (mgtatus.getStatus() == Constants.MIGRATE_STATUS_FAILURE) {
					mgtatus.setStatus(Constants.MIGRATE_STATUS_SUCCESS);
					migrateStatusDAO.save(mgtatus);
				}
			}
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		result.setSuccess(true);
		result.setData("迁移excels库完成");
		return result;
	}
	
	/**
	 * 激活授权码
	 * 
	 * @return
	 */
	@RequestMapping(value = "/active/license", method = RequestMethod.POST)
	@ResponseBody
	public AjaxResult<String> activeLicense() {
		// Uses type 0 and statuses 0 and 1 as literals, unlike the other steps, which use
		// Constants; the row for type 0 works as the "license activated" flag.
		AjaxResult<String> result = new AjaxResult<>();
		
		try {
			MigrateStatusDO mgtatus = migrateStatusDAO.findByType(0);
			if (mgtatus != null && mgtatus.getStatus() == 1) {
				result.setSuccess(true);
				result.setData("授权码已经激活。");
				return result;
			}
			
			long start = System.currentTimeMillis();
			log.info("++++get license and generate new license starting......  ++++");
			// 1、获取授权码文件。
			File phpLicense = new File("C:\\Windows\\mojingyun\\htdocs\\secret.php");
			if (!phpLicense.exists()) {
				log.info("++++license not exist....  ++++");
				return AjaxResult.newErrorResult("授权码不存在。");
			}
			
			log.info("++++license exists and get license....  ++++");
			// 2、获取license
			BufferedReader reader = null;
			String license = null;
			try {
				FileReader fr = new FileReader(phpLicense);
				reader = new BufferedReader(fr);
				String line = reader.readLine();

				// For the line x = 'abc'; the quotes sit at 4 and 8, so substring(5, 8) gives abc.
				// An empty file makes line null, and a line with no quote gives substring(0, -1).
				// Both throw unchecked exceptions, which this catch does not handle, so they reach
				// the outer handler.
				license = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'"));
			} catch (IOException e) {
				// On an IOException the license stays null and the method goes on, so the key
				// parameter below is sent as null.
				log.error("read secret error:", e.getMessage());
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e1) {
					}
				}
			}
			
			// The same LicenseUtil instance first supplies the encoded host code and later writes
			// the new license from the server's reply.
			LicenseUtil licenseUtil = new LicenseUtil();
			String licenseCode = licenseUtil.getLicenseEncodedCode();
			
			if (StringUtil.isBlank(licenseCode)) {
				return AjaxResult.newErrorResult("无法获取主机信息");
			}
			
			Map<String, String> params = new HashMap<>();
			params.put("key", license);
			params.put("license_code", licenseCode);
			params.put("pc_user", SystemInfoUtil.getSystemUser());
			params.put("type", String.valueOf(1));
			
			// The admin server answers with a JSON object; a null reply means the request failed.
			// A reply that is not JSON makes parseObject throw, which the outer catch handles.
			String data = HttpUtil.postRequestAdmin(Constants.ADMIN_SERVER_URL + "/admin/check/license", params, getClass(), session, log);
			if (data == null) {
				log.info("++++license failure....   ++++");
				return AjaxResult.newErrorResult("请求授权失败。");
			}
			
			JSONObject dataJson = JSONObject.parseObject(data);
			String expire = dataJson.getString("expire");
			String licenseCodeMi = dataJson.getString("licenseCode");
			
			// 3、生成新的license。
			licenseUtil.generateLicense(expire, licenseCodeMi);
			// Sets a JVM-wide system property, so every other reader of "license" in this process
			// sees "0" from now on.
			System.setProperty("license", String.valueOf(0));
			
			// The status row is written only after generateLicense returned, so a failure there
			// leaves activation unrecorded and repeatable.
			if (mgtatus == null) {
				MigrateStatusDO status = new MigrateStatusDO();
				status.setDate(new Date());
				status.setStatus(1);
				status.setType(0);
				
				migrateStatusDAO.save(status);
			} else {
				if (mgtatus.getStatus() == 0) {
					mgtatus.setStatus(1);
					migrateStatusDAO.save(mgtatus);
				}
			}
			
			log.info("++++generate license end.....  ++++");
			long end = System.currentTimeMillis();
			log.info("++++get license and generate new license cost:" + (end - start) + "ms   ++++");
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		
		result.setSuccess(true);
		result.setData("激活成功。");
		return result;
	}
	
	@RequestMapping(value = "/migrate/meta", method = RequestMethod.POST)
	@ResponseBody
	public AjaxResult<String> migrateMetaData(@RequestParam("port") Integer port) {
		AjaxResult<String> result = new AjaxResult<>();
		
		try {
			MigrateStatusDO mgtatus = migrateStatusDAO.findByType(Constants.MIGRATE_TYPE_META);
			if (mgtatus != null && mgtatus.getStatus() == Constants.MIGRATE_STATUS_SUCCESS) {
				result.setSuccess(true);
				result.setData("元数据已经迁移。");
				return result;
			}
			
			// Metadata comes from the local mojinglocal database as root on the given port;
			// DataService.migrateMetaData does the actual copying.
			DsInfoDto dsInfo = new DsInfoDto();
			dsInfo.setDbType(Platform.mysql.getPlatform());
			dsInfo.setDbName("mojinglocal");
			dsInfo.setHost("localhost");
			dsInfo.setPort(port);
			dsInfo.setDbUser("root");
			dsInfo.setDbPassword("");
			
			log.info("++++migrate meta starting......  ++++");
			long start = System.currentTimeMillis();
			
			// 迁移元数据
			AjaxResult<String> ret = dataService.migrateMetaData(dsInfo);
			// A failed migration result is passed back unchanged, and no status row is written, so
			// the step can be retried.
			if (!ret.isSuccess()) {
				return ret;
			}
			
			log.info("++++migrate meta end......  ++++");
			long end = System.currentTimeMillis();
			log.info("++++rencode ds info cost:" + (end - start) + "ms  ++++");
			
			if (mgtatus == null) {
				MigrateStatusDO status = new MigrateStatusDO();
				status.setDate(new Date());
				status.setStatus(Constants.MIGRATE_STATUS_SUCCESS);
				status.setType(Constants.MIGRATE_TYPE_META);
				
				migrateStatusDAO.save(status);
			} else {
				if (mgtatus.getStatus() == Constants.MIGRATE_STATUS_FAILURE) {
					mgtatus.setStatus(Constants.MIGRATE_STATUS_SUCCESS);
					migrateStatusDAO.save(mgtatus);
				}
			}
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		result.setSuccess(true);
		result.setData("迁移元数据完成");
		return result;
	}
	
	@RequestMapping(value = "/update/meta", method = RequestMethod.POST)
	@ResponseBody
	public AjaxResult<String> transferData() {
		AjaxResult<String> result = new AjaxResult<>();
		
		try {
			MigrateStatusDO mgtatus = migrateStatusDAO.findByType(Constants.MIGRATE_TYPE_DS_UPDATE);
			if (mgtatus != null && mgtatus.getStatus() == Constants.MIGRATE_STATUS_SUCCESS) {
				result.setSuccess(true);
				result.setData("数据源已经更新。");
				return result;
			}
			
			// Requires the metadata migration to have run: a missing row or one marked FAILURE
			// stops this step with a warning.
			MigrateStatusDO metaStatus = migrateStatusDAO.findByType(Constants.MIGRATE_TYPE_META);
			if (metaStatus == null) {
				return AjaxResult.newWarnResult("元数据未迁移。");
			}
			
			if (metaStatus.getStatus() == Constants.MIGRATE_STATUS_FAILURE) {
				return AjaxResult.newWarnResult("元数据未迁移。");
			}
			
			long dstart = System.currentTimeMillis();
			log.info("++++rencode ds info starting......  ++++");
			
			// 1、重新生成数据源配置
			Iterable<DataSourceDO> dss = dataSourceDAO.findAll();
			List<JSONObject> dsjson = new ArrayList<>();
			for (DataSourceDO ds : dss) {
				String config = ds.getConfigInfo();
				// Skips null configs, the literal text "null", configs starting with "{", and
				// configs without a space. Only "encoded uid" pairs are sent for decoding.
				if (config == null || config.equals("null") || config.startsWith("{") || config.indexOf(" ") < 0) {
					continue;
				}
				
				JSONObject json = new JSONObject();
				json.put("dataSourceId", ds.getDataSourceId());
				json.put("ctime", ds.getCtime());
	            
				// For "ABC u7" this gives configInfo "ABC" and uid "u7"; anything after a second
				// space is dropped.
				String[] sps = config.split(" ");
				json.put("uid", sps[1]);
	            json.put("configInfo", sps[0]);
	            
	            dsjson.add(json);
			}
			
			Map<String, String> params = new HashMap<>();
			params.put("ds", JSONArray.toJSONString(dsjson));
			
			// The decode host comes from the decode.host property. It must return a JSON array of
			// objects with dataSourceId and a comma-separated config; a null reply returns the
			// decode-failure error.
			String data = HttpUtil.postRequestAdmin("http://" + StringUtil.getProperty("decode.host") + "/index.php/Public/decodeDS", params, this.getClass(), session, log);
			if (data != null) {
				JSONArray array = JSONArray.parseArray(data);
				for (Object obj : array) {
					JSONObject dsJson = (JSONObject) obj;
					int dsId = dsJson.getIntValue("dataSourceId");
					String config = dsJson.getString("config");
					if (StringUtil.isBlank(config)) {
						continue;
					}
					
					// "\\," is a backslash followed by a comma, so this prefixes a space only when
					// the config begins with those two characters.
					if (config.startsWith("\\,")) {
						config = " " + config;
					}
					// String.split drops trailing empty fields. Padding a trailing comma keeps the
					// last field: "n,x,h,3306,u,p,db," splits into 8 parts (sps[7] is " ") rather
					// than 7.
					if (config.endsWith(",")) {
						config = config + " ";
					}
					
					// Fields by index: 0 name, 2 host, 3 port, 4 user, 5 password, 6 database, 7
					// cache duration; index 1 is not read. Fewer than 8 fields throws outside the
					// inner try, which aborts the whole loop into the outer catch.
					String[] sps = config.split("\\,");
					DsInfoDto info = new DsInfoDto();
					// The name is stored Base64-encoded, from the platform default charset bytes.
					info.setDataSourceName(Base64.encodeBase64String(sps[0].getBytes())); // 数据源名称
					info.setDbName(sps[6]);
					info.setHost(sps[2]); // 数据库ip
					info.setDbPassword(sps[5]); // 数据库密码
					info.setDbType(Platform.mysql.getPlatform());		// 数据库类型
					
					// Falls back to 3306 when the port is blank, rejected by validateShuzi, or
					// longer than 10 characters. A 10-digit value above 2147483647 still reaches
					// parseInt and throws NumberFormatException, outside the inner try.
					if (!StringUtil.isBlank(sps[3]) && DataTool.validateShuzi(sps[3]) && sps[3].length() <= 10) {
						info.setPort(Integer.parseInt(sps[3]));
					} else {
						info.setPort(3306);
					}
					
					info.setDbUser(sps[4]); // 数据库用户名
					info.setCashDuration(sps[7]);
					
					String mi = "";
					try {
						mi = EncodeUtil.encode(info);

						// A data source missing or deleted in the local table gives null here. The
						// resulting exception is caught just below, so only that entry is skipped.
						DataSourceDO dataSourceDO = dataSourceDAO.findByDataSourceIdAndIsDel(dsId, 0);
						dataSourceDO.setConfigInfo(mi);
						dataSourceDAO.save(dataSourceDO);
					} catch (Exception e) {
						log.error("save datasource failed:", e);
					}
				}
				
				log.info("++++rencode ds info end...... ++++");
				long end = System.currentTimeMillis();
				log.info("++++rencode ds info cost:" + (end - dstart) + "ms  ++++");
				
				// The status is recorded once the loop finishes, even if some individual saves
				// failed and were only logged.
				if (mgtatus == null) {
					MigrateStatusDO status = new MigrateStatusDO();
					status.setDate(new Date());
					status.setStatus(Constants.MIGRATE_STATUS_SUCCESS);
					status.setType(Constants.MIGRATE_TYPE_DS_UPDATE);
					
					migrateStatusDAO.save(status);
				} else {
					if (mgtatus.getStatus() == Constants.MIGRATE_STATUS_FAILURE) {
						mgtatus.setStatus(Constants.MIGRATE_STATUS_SUCCESS);
						migrateStatusDAO.save(mgtatus);
					}
				}
			} else {
				return AjaxResult.newErrorResult("请求解码失败。");
			}
		} catch (Exception e) {
			log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
		}
		
		result.setSuccess(true);
		result.setData("升级数据完成。");
		return result;
	}

    
    
    @RequestMapping(value = "/php/check", method = RequestMethod.GET)
	@ResponseBody
	public AjaxResult<String> checkphpInstalled() {
		AjaxResult<String> result = new AjaxResult<>();
		
		// Only checks that the PHP install directory exists; nothing inside it is inspected.
		File phpDbPort = new File("C:\\Windows\\mojingyun\\htdocs");
		if (phpDbPort.exists()) {
			result.setSuccess(true);
			result.setData("acme PHP版已存在。");
			return result;
		}
		
		return AjaxResult.newErrorResult("acme PHP版未安装");
	}
    
    @RequestMapping(value = "/db/testconnect", method = RequestMethod.GET)
	@ResponseBody
	public AjaxResult<String> testConnectDb() {
		AjaxResult<String> result = new AjaxResult<>();
		
		// Reads the local MySQL port from this PHP file the same way activeLicense reads the key:
		// the text between the first and last single quote of the first line.
		File phpDbPort = new File("C:\\Windows\\mojingyun\\htdocs\\dbPort.php");
		if (!phpDbPort.exists()) {
			return AjaxResult.newErrorResult("acme PHP版未安装");
		}
		
		BufferedReader reader = null;
		String port = null;
		try {
			FileReader fr = new FileReader(phpDbPort);
			reader = new BufferedReader(fr);
			String line = reader.readLine();

			// An empty first line or one without quotes throws an unchecked exception that the
			// IOException catch does not handle. It is thrown before the second try, so it leaves
			// this method.
			port = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'"));
		} catch (IOException e) {
			log.error("read dbPort error:", e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
		
		try {
			DsInfoDto datasource = new DsInfoDto();
			datasource.setDbName("mojinglocal");
			datasource.setDbType(Platform.mysql.getPlatform());
			datasource.setDbUser("root");
			datasource.setDbPassword("");
			datasource.setHost("localhost");
			// A port left null by a read error makes parseInt throw, which is reported as a
			// connection failure.
			datasource.setPort(Integer.parseInt(port));
			
			SqlExecutor sqlExecutor = new SqlExecutor(datasource);

			// On success the port string is returned as data; if the connection fails, the result
			// is returned with nothing set on it.
			if (sqlExecutor.isConnectSuccess()) {
				result.setSuccess(true);
				result.setData(port);
			}
			return result;
		} catch (Exception e) {
			log.error("连接失败：", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("连接失败：" + e.getMessage());
		}
	}
    
    @RequestMapping(value = "/migrate/status", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<Integer> migrateStatus(@RequestParam("type") Integer type) {
    	AjaxResult<Integer> result = new AjaxResult<>();
		// Returns the requested type as data only when its row exists and is SUCCESS. A missing
		// row and any other status both give the same warning.
		MigrateStatusDO status = migrateStatusDAO.findByType(type);
		if (status != null && status.getStatus() == Constants.MIGRATE_STATUS_SUCCESS) {
			result.setSuccess(true);
			result.setData(type);
			return result;
		}
		
		return AjaxResult.newWarnResult("未完成。");
    }
    
    @RequestMapping(value = "/netping", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<String> networkConnTest() {
    	AjaxResult<String> result = new AjaxResult<>();
    	try {
    		// A false result is a warning; an exception is reported as a system error.
    		boolean netFlag = SystemInfoUtil.networkConnTest();
    		
    		if (!netFlag) {
    			return AjaxResult.newWarnResult("网络不可用。");
    		}
    	} catch (Exception e) {
    		log.error("系统异常.", e);
			MessageUtil.printStackTrace(e, this.getClass(), session);
			return AjaxResult.newErrorResult("系统异常.");
    	}
    	result.setSuccess(true);
    	result.setData("网络可用。");
    	return result;
    }
    
    @RequestMapping(value = "/test", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<String> test() {
    	AjaxResult<String> result = new AjaxResult<String>();
    	// Loads chart 3217 and rewrites its config with every backslash removed, then saves it, so
    	// running this again has no further effect on that config.
    	ChartJsonDO chartJson = chartJsonDAO.findOne(3217);
    	if (chartJson == null) {
    		return AjaxResult.newWarnResult("图表不存在。");
    	}
    	
    	String config = chartJson.getConfig();
    	
    	config = config.replace("\\", "");
    	
    	// obj stays empty, so the first print below always shows {}; the second shows the saved
    	// config.
    	JSONObject obj = new JSONObject();
    	
    	chartJson.setConfig(config);
    	chartJsonDAO.save(chartJson);
    	
    	System.out.println("config = " + obj.toJSONString());
    	System.out.println("json = " + chartJson.getConfig());
    	result.setData("success");
    	result.setSuccess(true);
    	
    	return result;
    }

}

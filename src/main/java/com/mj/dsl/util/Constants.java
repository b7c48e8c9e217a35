/*
 * Shared numeric codes and settings used across the application: codes for files, column data,
 * measures, time granularity, users, projects, licenses and migration, plus Excel cell types, sort
 * directions, and mail and server settings. Interface fields are implicitly public, static and
 * final, so implementing classes or static imports can read them directly. Each group is its own
 * code space, and the same number can mean different things in different groups; for example, 1 is
 * both COLUMN_TYPE_NOT_NUMERICAL and COLUMN_TYPE_DATE.
 */
package com.mj.dsl.util;

public interface Constants {
	
	
	
	public static final int FILE_TYPE_ALL = 0;
	public static final int FILE_TYPE_EXCELS = 1;
	public static final int FILE_TYPE_TXT = 2;
	public static final int FILE_TYPE_CSV = 3;
	
	/*
	 * 数据列的类型
	 */
	public static final int DATA_TYPE_UNKNOWN = - 1;
	/**
	 * UNKNOWN (-1) lies outside the 0 to 6 range, and 0 stands for all types rather than one
	 * column type.
	 */
	public static final int DATA_TYPE_ALL = 0;
	public static final int DATA_TYPE_STRING = 1;
	public static final int DATA_TYPE_BIGINT = 2;
	public static final int DATA_TYPE_DOUBLE = 3;
	public static final int DATA_TYPE_TIME = 4;
	public static final int DATA_TYPE_BOOLEAN = 5;
	public static final int DATA_TYPE_COMPLEX = 6;
	
	/*
	 * 指标的计算属性
	 */
	public static final int MEASURE_CACU_TYPE_SUM 					= 1;
	/**
	 * Codes 1 through 6 each name one aggregate, and 7 is the catch-all for any other calculation.
	 */
	public static final int MEASURE_CACU_TYPE_AVG 					= 2;
	public static final int MEASURE_CACU_TYPE_COUNT 				= 3;
	public static final int MEASURE_CACU_TYPE_COUNT_DISTINCT 		= 4;
	public static final int MEASURE_CACU_TYPE_MAX 					= 5;
	public static final int MEASURE_CACU_TYPE_MIN 					= 6;
	public static final int MEASURE_CACU_TYPE_OTHER 				= 7;
	
	/*
	 * Excel中数据类型
	 */
	public static final int CELL_TYPE_BLANK 	= 3;
	/**
	 * The cell-type values in this group match Apache POI's legacy integer cell-type codes
	 * (numeric 0, string 1, formula 2, blank 3, boolean 4, error 5), so they can be compared with
	 * those codes.
	 */
	public static final int CELL_TYPE_BOOLEAN 	= 4;
	public static final int CELL_TYPE_ERROR 	= 5;
	public static final int CELL_TYPE_FORMULA 	= 2;
	public static final int CELL_TYPE_NUMERIC 	= 0;
	public static final int CELL_TYPE_STRING	 = 1;
	
	
	/**
	 * 指标的类型（普通指标/复杂指标）
	 */
	public static final int MEASURE_KIND_NORMAL = 1;
	public static final int MEASURE_KIND_COMPLEX = 2;
	
	/*
	 * excel 预览展示的行数
	 */
	public static final int PREVIEW_EXCEL_ROW = 4;
	
	public static final int OBJECT_TYPE_BOARD = 15;
	public static final int OBJECT_TYPE_CHART = 20;
	public static final int OBJECT_TYPE_EXCEL = 30;
	
	/*
	 * 排序的方向（降序/升序）
	 */
	public static final int ORDER_DIRECTION_DESC = 1;
	public static final int ORDER_DIRECTION_ASC = 2;
	
	/**
	 * OLAP引擎另SQL执行的模式（传统的/分布式的）
	 */
	public static final int SQL_MODE_DISTRIUTE = 2;
	public static final int SQL_MODE_TRADITIONAL = 1;
	
	public static final long REPORT_CENTER_TIME = 43200;
	
	
	/**
	 * Unlike the int constants, these URL fields are not compile-time constants. They are built
	 * from the admin.host property when the interface is first initialized and then stay fixed, so
	 * a later change to the property is not picked up.
	 */
	public static final String ADMIN_SERVER_URL = "http://" + StringUtil.getProperty("admin.host") + "/mojing-admin-6";
	public static final String ADMIN_SERVER_URL1 = "http://192.168.1.131:8081/dxx";
	
	public static final String DECODE_DATASOURCE_PHP_API = "http://www.vendor-api.example/index.php/Public/decodeDS";
	
	/*
	 * 默认授权时间
	 */
	public static final long LICENSE_EXPIRE_DEFAULT_TIME = 31622400;
	
	/*
	 * 时间粒度
	 */
	public static final int TIME_LEVEL_YEAR = 1;
	/**
	 * Granularity codes run from coarse to fine, with week (4) placed between month (3) and day
	 * (5), so a larger code always means a finer level.
	 */
	public static final int TIME_LEVEL_QUARTER = 2;
	public static final int TIME_LEVEL_MONTH = 3;
	public static final int TIME_LEVEL_DAY = 5;
	public static final int TIME_LEVEL_WEEK = 4;
	public static final int TIME_LEVEL_HOUR = 6;
	public static final int TIME_LEVEL_MINIUTE = 7;
	public static final int TIME_LEVEL_SECOND = 8;
	
	/*
	 * 用户的来源类型
	 */
	public static final Integer USER_FROM_TYPE_DEFAULT = 0;
	/**
	 * The user source types are boxed Integer constants, so a comparison with another Integer
	 * should use equals rather than ==.
	 */
	public static final Integer USER_FROM_TYPE_MJ5 = 1;
	public static final Integer USER_FROM_TYPE_TEMP = 2;
	
	/*
	 * 用户类型
	 */
	public static final int USER_TYPE_CLOUD = 0;
	public static final int USER_TYPE_BASE = 1;
	public static final int USER_TYPE_ADVANCED = 2;
	public static final int USER_TYPE_HADOOP = 3;
	
	/*
	 * 用户状态
	 */
	public static final Integer USER_STATUS_ACTIVE = 1;
	/**
	 * The status values are also boxed Integers, like the user source types above.
	 */
	public static final Integer USER_STATUS_INACTIVE = 0;
	
	/*
	 * 新用户的过期时间
	 */
	public static final long USER_EXPIRE_TIME = 7 * 24 * 3600 * 1000;
	
	/*
	 * 列方案的删除状态
	 */
	public static final int COLUMN_OBJECT_DELETE = 1;
	public static final int COLUMN_OBJECT_DEFAULT = 0;
	
	/*
	 * 注册type,
	 * 注册的内容是手机还是邮箱
	 */
	public static final int USER_NAME_TYPE_EMAIL = 0;
	public static final int USER_NAME_TYPE_MOBILE = 1;
	public static final int USER_NAME_TYPE_INVALID = 2;
	
	/*
	 * 默认用户Id的账单数据项目
	 */
	public static final int PROJECT_DEMO_USERID = 1; 
	
	/*
	 * 对象状态（是否被删除）
	 */
	public static final int OBJECT_STATUS_DEL = 1;
	public static final int OBJECT_STATUS_UNDEL = 0;
	
	/*
	 * 数据源加密过程中的状态
	 */
	public static final int DS_INFO_ENCODE = 0;
	public static final int DS_INFO_DECODE = 1;
	

	/*
	 * 项目和用户的关联关系
	 */
	public static final int PROJECT_LEVEL_CREATE = 1;
	public static final int PROJECT_LEVEL_ADMIN = 2;
	public static final int PROJECT_LEVEL_ONLYREAD = 3;
	
	/**
	 * 每个项目可以邀请用户的最大可能数量
	 */
	public static final int PROJECT_USER_NUMBER = 15; 
	
	/**
	 * 数据源的类型
	 */
	public static final int DS_TYPE_EXCEL = 1;
	public static final int DS_TYPE_DB = 0;
	
	/*
	 * 连接数据库的状态
	 */
	public static final int DB_CONNECT_SUCCESS = 1;
	public static final int DB_CONNECT_FAILURE = 0;
	
	
	/*
	 * 字段的各类属性
	 */
	public static final int COLUMN_TYPE_NUMERICAL = 0;
	/**
	 * This flag uses 0 for numerical, while the date flag below uses 1 for date, so the two flags
	 * have opposite polarity.
	 */
	public static final int COLUMN_TYPE_NOT_NUMERICAL = 1;
	
	public static final int COLUMN_TYPE_DATE = 1;
	public static final int COLUMN_TYPE_NOT_DATE = 0;
	
	
	public static final int OBJECT_VISIBILITY_SHOW = 1;
	public static final int OBJECT_VISIBILITY_HIDE = 0;
	
	
	public static final String SMTP_SERVER = "smtp.exmail.qq.com";

	public static final int SMTP_PORT = 465;
	
	public static final String SMTP_USER_EMAIL = "sender@mail.example";
	
	public static final String SMTP_USER = "sender@mail.example";
	
	public static final String SMTP_PWD = "<SMTP_PASSWORD>";
	
	public static final String SMTP_MAIL_TYPE = "HTML";
	
	/**
	 * The timeout and the auth flag are stored as strings, not as int and boolean values.
	 */
	public static final String SMTP_TIME_OUT = "3000";
	
	public static final String SMTP_AUTH = "true";
	
	/*
	 * 模型中用于区分是公有模型还是私有模型
	 * 
	 */
	public static final int MJ_MODE_PRIVATE = 0;
	public static final int MJ_MODE_PUBLIC = 1;
	
	/*
	 * 异常等级
	 */
	public static final int ERROR_MESSAGE_LEVEL_ERROR = 4;
	/**
	 * The numbers do not follow severity order: error is 4, warning is 3, and a warning without a
	 * popup is 5.
	 */
	public static final int ERROR_MESSAGE_LEVEL_WARNING = 3;
	public static final int ERROR_MESSAGE_LEVEL_WARNING_NOWINDOW = 5;
	
	/*
	 * 日志服务器
	 */
	public static final String LOG_SERVER_URL = "http://" + StringUtil.getProperty("admin.host") + "/mojing-admin-6/logger";
	
	/*
	 * 日志文件的本地存储地址
	 */
	public static final String LOG_LOCATION = "logs/mojing-user.log";
	
	/*
	 * 
	 * 商家迁移过程中激活状态
	 */
	public static final int MIGRATE_TYPE_LICENSE_ACTIVE 		= 0;
	public static final int MIGRATE_TYPE_EXCELSDB 				= 1;
	public static final int MIGRATE_TYPE_META 					= 2;
	public static final int MIGRATE_TYPE_DS_UPDATE 				= 3;
	public static final int MIGRATE_TYPE_FIRST_LOGIN 			= 4;
	
	public static final int MIGRATE_STATUS_FAILURE = 0;
	public static final int MIGRATE_STATUS_SUCCESS = 1;
	
	/*
	 * 用于区分新旧授权的标记
	 */
	public static final int FROM_TYPE_FLAG = 3;
	public static final int LICENSE_TYPE_PHP = 1;
	public static final int LICENSE_TYPE_DEFAULT = 0;
	

	/*
	 * 用户唯一登陆标识的类型
	 */
	public static final int MJ_USER_ONLY = 1;
	public static final int MJ_USER_NOT_ONLY = 0;
	
	
	/**
	 * These are license check results, with 0 for success and 1 to 5 for distinct failure kinds;
	 * no two values in this group are equal.
	 */
	public static final int MJ_LICENSE_SUCCESS = 0;
	public static final int MJ_LICENSE_EXPIRE = 1;
	public static final int MJ_LICENSE_ERROR = 2;
	public static final int MJ_SYSTEM_TIME_ERROR = 3;
	public static final int MJ_LICENSE_INVALID = 4;
	public static final int MJ_LICENSE_NOT_EXIST = 5;

	
}

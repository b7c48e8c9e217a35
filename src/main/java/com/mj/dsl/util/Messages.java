/*
 * Holds the application's user-facing message texts as Chinese string constants, grouped by area:
 * accounts and roles, data engines, dashboards, registration and login, measures, data sources,
 * file uploads, dimensions and queries. Some texts carry numbered placeholders written as #1, #2
 * inside square brackets. The two static helpers fill these by plain text replacement and leave
 * the brackets in place. getMessage returns the text unchanged when no values are given, while
 * applyMessage returns null in that case. The class holds no mutable state, so nothing has to be
 * set up or called in order before use.
 */
package com.mj.dsl.util;

public class Messages {
	public static final String EMSG_COMMON_PARAM_ERROR = "参数错误.";

	public static final String WMSG_AMDIN_MACHINE_ERROR = "无法获取主机信息";
	public static final String EMSG_ADMIN_BIND_USER_ERROR = "请绑定魔镜云账户";
	/**
	 * [#1] is meant for the account name; after filling, the brackets remain, so
	 * getMessage(EMSG_ADMIN_GRANT_ROLE_ERROR, "u01") yields "账号: [u01]存在,但角色赋权失败,请检查相关设置".
	 */
	public static final String EMSG_ADMIN_GRANT_ROLE_ERROR = "账号: [#1]存在,但角色赋权失败,请检查相关设置";
	public static final String EMSG_ADMIN_LOGIN_ERROR = "用户名或密码为空";
	public static final String EMSG_ADMIN_REGIST_ERROR = "用户名已注册, 请换个用户名或者直接登录";

	public static final String EMSG_ADMIN_USER_EXIST_ERROR = "账号:[#1]不存在,请确认账号后再次邀请";
	public static final String EMSG_COMMON_EXCEPTION_ERROR = "系统异常.";
	public static final String WMSG_COMMON_USER_NOT_LOGIN = "用户未登录,请前往登录界面登录.";
	public static final String WMSG_COMMON_DEPENDENCY = "对象被依赖,请先删除依赖对象.";
	public static final String WMSG_COMMON_OBJECT_NAME_EXISTS = "名称已存在,请重新输入.";

    public static final String WMSG_COMMON_OBJECT_NOT_EXISTS = "对象不存在";

	public static final String EMSG_COMMON_LEVEL_ERROR = "操作失败，权限不包含此操作。";

    public static final String WMSG_COMMON_OBJECT_NAME_TOO_LONG = "对象名称过长，请缩短到50个字符以内。";

	public static final String WMSG_PROJECT_ITEM_NOT_EXIST_ERROR = "项目[#1]不存在";

	public static final String WMSG_INVITE_PROJECT_ITEM_NOT_EXIST_ERROR = "被邀请项目[#1]不存在";

	/**
	 * Same text as WMSG_AMDIN_MACHINE_ERROR above. Likewise, the WMSG_ADMIN bind, login, register
	 * and user-exist constants below repeat the text of their EMSG_ADMIN counterparts above, so a
	 * wording change must be made in both places for them to stay identical.
	 */
	public static final String EMSG_AMDIN_MACHINE_ERROR = "无法获取主机信息";
	public static final String EMSG_ADMIN_LICENSE_ERROR = "请求中心错误";
	public static final String EMSG_ADMIN_LICENSE_IO_ERROR = "请求中心网络错误";
	public static final String EMSG_ADMIN_AUTH_ERROR = "授权网络错误";
	public static final String EMSG_ADMIN_NETWORK_ERROR = "网络错误";
	public static final String WMSG_ADMIN_BIND_USER_ERROR = "请绑定魔镜云账户";
	public static final String WMSG_ADMIN_LOGIN_ERROR = "用户名或密码为空";
	public static final String WMSG_ADMIN_REGIST_ERROR = "用户名已注册, 请换个用户名或者直接登录";
	public static final String WMSG_ADMIN_USER_EXIST_ERROR = "账号:[#1]不存在,请确认账号后再次邀请";
	public static final String EMSG_ADMIN_INVITE_USER_ERROR = "无法邀请当前登录账号，请确认账号后再次邀请";

	public static final String WMSG_ADMIN_ALREADY_INVITE_ERROR = "无法邀请该账号,该账号已被邀请";
	public static final String WMSG_ADMIN_DEL_USER_ROLE_ERROR = "该角色已经赋值给用户,请删除该用户的赋值后再删除";
	public static final String WMSG_ADMIN_DEL_ROLE_RESOURCE_ERROR = "该角色存在已经赋予的资源,请删除赋予的资源后再删除";

	public static final String WMSG_ADMIN_ROLE_EXIST_ERROR = "无法找到该角色";
	public static final String WMSG_ADMIN_ROLE_DUPLICATE_ERROR = "已经存在同名的角色，请创建新角色名称";
	public static final String WMSG_ADMIN_RESOURCE_EXIST_ERROR = "资源不存在！";
	public static final String WMSG_UPDATE_ROLE_ERROR = "该项目下已经存在名字为:[#1]的角色, 请修改成其他名字";

	/**
	 * Takes two values in order: the first fills the role name inside the quotes and the second
	 * fills the dependency list, e.g. getMessage(WMSG_ROLE_DEPENDENCY_ERROR, "r1", "a,b").
	 */
	public static final String WMSG_ROLE_DEPENDENCY_ERROR = "存在依赖当前角色:'[#1]' 的用户和资源:[#2],请删除对该角色的依赖后再次删除";

	public static final String WMSG_ENGINE_DUPLICATE_ERROR = "存在同名的数据引擎名称,请更换一个新名称后从新添加";
	public static final String WMSG_ENGINE_EXIST_RUNNING_ERROR = "存在另外一个数据引擎正在运行,请关闭运行中的数据引擎后再激活该数据引擎"; 
	public static final String EMSG_ENGINE_EXIST_ERROR = "无法找到数据引擎";
	public static final String EMSG_ENGINE_LIST_ERROR = "无法获取数据引擎列表,请检查系统日志后从新获取";
	public static final String EMSG_ENGINE_PARAM_LIST_ERROR = "无法获取该数据引擎参数列表,请检查系统日志后从新获取";
	public static final String EMSG_ENGINE_CACHE_LIST_ERROR = "无法获取该数据引擎缓存列表,请检查系统日志后从新获取";

	public static final String WMSG_ENGINE_DELETE_ERROR = "当前数据引擎正在运行中, 请停止后再操作删除";
	public static final String WMSG_ENGINE_CACHE_TABLE_ERROR = "不存在该缓存表, 无法删除";
	
	public static final String WMSG_ENGINE_PARAM_ERROR = "当前数据引擎的属性[#1]不存在, 请确认后重新添加";
	public static final String WMSG_ENGINE_PARAM_EXIST_ERROR = "当前数据引擎属性不存在, 请确认后从新添加";
	
	public static final String WMSG_ENGINE_NOT_SUPPORT = "多数据源查询必须要安装数据引擎服务,如需要请联系我们.";
	
	public static final String WMSG_CHART_PUBLISH_ERROR = "仪表盘为空, 无法发布该仪表盘";

	public static final String WMSG_BORAD_EXIST_ERROR = "仪表盘名已存在";
	public static final String WMSG_BORAD_NOT_EXIST_ERROR = "仪表盘对象不存在";
	public static final String WMSG_OBJECT_ITEM_NOT_EXIST_ERROR = "对象[#1]不存在";

	public static final String WMSG_APP_DOWNLOAD_ERROR = "当前App已下载";
	public static final String WMSG_BORAD_APPLY_ERROR = "仪表盘为空";
    public static final String WMSG_BOARD_SHARE_NOT_EXISTS="分享链接已失效.";
	public static final String WMSG_BOARD_NOT_EXISTS="仪表盘已被移除.";
	public static final String WMSG_CHART_APPLY_ERROR = "图表不存在.";

    public static final String EMSG_INDEX_GET_VERIFY_CODE_ERROR="验证码生成错误.";
    public static final String WMSG_INDEX_VERIFY_CODE_ERROR="验证码输入不正确,请重填.";
    public static final String WMSG_REGISTER_EMAIL_EXISTS="邮箱已被注册.";
    public static final String WMSG_REGISTER_MOBILE_EXISTS="手机已被注册.";
    public static final String WMSG_REGISTER_EMAIL_ERROR="邮箱格式不正确.";
    public static final String WMSG_REGISTER_MOBILE_ERROR="手机号码格式不正确.";
	public static final String WMSG_REGISTER_MOBILE_CODE_ERROR="手机验证码错误.";
	public static final String WMSG_REGISTER_MOBILE_CODE_FAILED="手机验证码无法发送.";
    public static final String WMSG_INDEX_USER_NAME_FORMAT_ERROR="用户名格式不正确,请输入手机号码或者邮箱.";
    public static final String WMSG_INDEX_USER_NAME_NOT_EXISTS="用户不存在.";
    public static final String WMSG_INDEX_USER_PASSWORD_ERROR="密码不正确.";
    public static final String WMSG_INDEX_USER_UNACTIVE_ERROR="用户未激活,请联系管理员.";
	public static final String WMSG_INDEX_USER_EXPIRED_ERROR="用户试用期已过,请联系魔镜客服:";
	public static final String WMSG_INDEX_USER_PASSWORD_INCONFORMITY = "两次输入密码不一致";
	public static final String WMSG_INDEX_KEY_ERROR = "key值内容错误。";
    public static final String WMSG_INDEX_USER_PASSWORD_RESET_ERROR = "用户[#1]不可重置密码";
	public static final String WMSG_INDEX_FIRST_LOGIN_ABOUT_NET_ERROR = "首次安装的新用户，登录魔镜账户请保持网络畅通";
	public static final String WMSG_INDEX_LOGIN_ABOUT_NET_ERROR = "尊敬的用户，账户密码在云端已修改或您的新账户在本地未添加请将服务器联网操作确认登录添加";

	public static final String WMSG_MEASURE_EXPR_NOT_EXISTS = "度量未配置表达式,请前往业务对象页面进行设置.";
	public static final String WMSG_MEASURE_EXPR_EXISTS = "度量表达式已存在,请重新输入.";
	public static final String WMSG_MEASURE_NOT_EXISTS = "度量不存在,请选择其他度量或者刷新当前页面.";
    public static final String WMSG_MEASURE_DIM_NOT_EXISTS = "计数维度不存在,请选择其他维度.";
	
	public static final String WMSG_DATASOURCE_NOT_EXISTS = "数据源已被移除.";
	public static final String WMSG_DATASOURCE_EXISTS = "已经存在相同配置的数据源:[#1],请勿重复添加.";
	public static final String WMSG_DATASOURCE_CONNECT_FAILED = "数据库无法连接,请检查数据库配置.";
	public static final String WMSG_DATASOURCE_NOT_THE_SAME = "表[#1]在新数据源中不存在，请确保与原数据源一致.";
	public static final String WMSG_DATASOURCE_DEPENDENCY_EXISTS = "删除失败，存在依赖此度量的对象";
	public static final String WMSG_DATASOURCE_DIM_DEPEND = "删除失败，存在依赖此维度的对象";
	public static final String WMSG_DATASOURCE_BG_DEPEND = "删除失败，存在依赖此维度分组的对象";
	public static final String WMSG_DATASOURCE_NOT_EXIST = "数据源不存在";
	public static final String EMSG_DATASOURCE_TYPE_DOC = "此数据源为文本数据源，不支持此功能";
	
	public static final String WMSG_TABLE_NOT_EXISTS = "表不存在,请选择其他表或者刷新当前页面.";
	public static final String WMSG_TABLE_NOT_EXISTS_DATASOURCE = "数据源信息无法获取,删除当前表并重新导入.";
	
	public static final String WMSG_EXCELS_PATH_EMPTY="解析的文件路径不能为空";
	/**
	 * #1 takes the size limit as text supplied by the caller; the constant itself fixes no unit or
	 * value.
	 */
	public static final String WMSG_EXCELS_UPLAOD_LIMIT="上传文件超出最大文件限制[#1]";
	public static final String WMSG_EXCELS_SUFFIX="文件必须带有扩展名";
	public static final String WMSG_UPLOAD_SUPPORT_TYPE="不支持该文件类型:[#1],请上传Excel、CSV、TXT,并且带有扩展名.";
	/**
	 * The bare [#] carries no index, so neither getMessage nor applyMessage replaces it; only #1
	 * is filled.
	 */
	public static final String WMSG_UPLOAD_SUPPORT_SPECIFY_TYPE="不支持该文件类型:[#1],请上传[#]类型的文件,并且带有扩展名.";
	public static final String WMSG_UPLOAD_SUPPORT_EXCELS_TYPE="不支持该文件类型:[#1],请上传excels类型的文件,并且带有扩展名.";
	public static final String WMSG_UPLOAD_SUPPORT_CSV_TYPE="不支持该文件类型:[#1],请上传CSV类型的文件,并且带有扩展名.";
	public static final String WMSG_UPLOAD_SUPPORT_TXT_TYPE="不支持该文件类型:[#1],请上传TXT类型的文件,并且带有扩展名.";
	public static final String WMSG_UPLOAD_FORMAT_TYPE="更新方式下文件名不符合标准,请更改文件名如：销售数据-[20150101].xlsx,或选择覆盖方式";
	public static final String WMSG_EXCELS_UPLAOD_ERROR="上传文件错误,请重试";
	public static final String WMSG_EXCELS_UPLAOD_FORMAT_ERROR="解析文件错误,请检查文件格式是否符合要求.";
	public static final String WMSG_EXCELS_UPLAOD_EMPTY_ERROR="解析文件错误,文件内容不能为空";
	public static final String  WMSG_EXCELS_DEPEND = "无法删除excel，存在依赖图表";


	public static final String WMSG_DIM_NOT_EXIST = "维度对象不存在";
	public static final String WMSG_DIM_NO_PARAMS = "维度未配置属性";
	public static final String WMSG_DIM_NO_EXPR = "维度未配置表达式";
	public static final String WMSG_DIM_EXPR_NOT_EXIST = "删除失败，维度表达式不存在.";
	public static final String WMSG_DIM_EXPR_EXIST = "维度表达式已存在.";
	public static final String WMSG_DIM_EXIST = "维度名已被使用,请重新输入.";

	public static final String WMSG_BG_UPDATE_EXIST = "该名称已被使用";
	public static final String WMSG_BG_NOT_EXIST = "维度分组对象不存在";
	public static final String WMSG_BG_EXIST = "维度分组名已被使用,请重新输入.";

	public static final String IMSG_JOIN_DIM_NOT_EXIST = "关联维度已删除";
	public static final String IMSG_DIM_RELATIONS_NOT_EXIST = "维度关联关系不存在";

	public static final String EMSG_QUERY_ENGINE_EXECUTE_ERROR = "数据引擎执行查询错误.";
	public static final String EMSG_QUERY_EXECUTE_ERROR = "数据查询异常.";
	public static final String WMSG_QUERY_TIME_LEVEL_NOT_SUPPORT = "不支持此时间粒度，请选择年月季.";
	public static final String WMSG_QUERY_NEED_ATLEAST_ONE_TIME = "计算同比环比需要至少一个时间维度.";
	public static final String WMSG_QUERY_COULD_NOT_GET_CONNECTION = "数据库无法链接,请检查数据库设置与网络.";

	public static final String IMSG_COMMON_ENGINE_STATUS_RUN = "数据引擎已启动";
	public static final String IMSG_COMMON_ENGINE_STATUS_STOP = "数据引擎未启动";
	public static final String IMSG_COMMON_ENGINE_START_SUCCESS = "数据引擎开启成功";
	public static final String IMSG_COMMON_ENGINE_START_FAILED = "数据引擎开启失败,请检查服务日志来查找启动失败原因";
	public static final String IMSG_COMMON_ENGINE_STOP_SUCCESS = "数据引擎关闭成功";
	public static final String IMSG_COMMON_ENGINE_STOP_FAILED = "数据引擎关闭失败,请检查服务日志来查找启动失败原因";
	/**
	 * Ends with a colon and has no placeholder, so neither helper inserts the count into this
	 * text.
	 */
	public static final String IMSG_ADMIN_UPLOAD_DATA_NUM = "成功导入如下条记录:";
	public static final String IMSG_ADMIN_SQL_UPDATE = "受影响记录数:";

	public static final String IMSG_ENGINE_TABLE_LIST_NO = "该数据引擎未运行,没有缓存的表";

	public static final String IMSG_ENGINE_ADD_SUCCESS = "数据引擎参数添加成功, 重启当前数据引擎后生效";
	public static final String IMSG_ENGINE_UPDATE_SUCCESS = "数据引擎参数修改成功, 重启当前数据引擎后生效";
	public static final String IMSG_ENGINE_DELETE_SUCCESS = "数据引擎参数删除成功, 重启当前数据引擎后生效";

	public static final String IMSG_APP_UNBIND_SUCCESS = "App账户解除绑定成功";
	public static final String IMSG_APP_DELETE_SUCCESS = "App删除成功";

	public static final String IMSG_INVITE_USER_SUCCESS = "邀请账号成功";
	public static final String IMSG_CHART_ORDER_SUCCESS = "图表排序成功";

	public static final String IMSG_REMOVE_SHARED_BOARD_SUCCESS = "取消共享仪表盘";

	public static final String IMSG_CHART_UPDATE_SUCCESS = "更新图表成功";
	public static final String IMSG_BOARD_UPDATE_SUCCESS = "更新仪表盘成功";

	/**
	 * Two placeholders: #1 for the business group and #2 for the missing object; main below fills
	 * it with "tt" and "xs".
	 */
	public static final String IMSG_BG_ENCODE_SUCCESS = "在业务分组[#1]下没有[#2],请确认使用的对象是否跨业务分组，目前暂不支持跨业务分组计算。";

	/**
	 * Fills #1..#n with items[0]..items[n-1] by chained String.replace and returns the filled
	 * text, or null when items is null or empty. Unlike getMessage, the caller cannot rely on
	 * getting the original message back when there is nothing to insert. Example: items
	 * {"tt","xs"} on IMSG_BG_ENCODE_SUCCESS gives "在业务分组[tt]下没有[xs],请确认…". The first pass turns
	 * [#1] into [tt], and the second pass turns [#2] into [xs].
	 */
	public static String applyMessage(String message, String[] items) {
		// Stays null unless the loop runs at least once, which is why a null or zero-length items
		// array returns null rather than the message.
		String result = null;
		if (items != null) {
			int index = 1;
			for (String item : items) {
				// replace substitutes every occurrence, so a placeholder that appears twice gets
				// the same value in both spots; a placeholder absent from the text is left
				// unchanged without error.
				result = message.replace("#" + index, item);
				// Feeding each result back into message makes the replacements accumulate; without
				// this, only the last item's substitution would survive in the returned string.
				message = result;
				index++;
			}
		}
		return result;
	}


	/**
	 * Varargs form that replaces #1..#n with param[0]..param[n-1] and returns the new string. With
	 * no arguments, or an explicit null array, it returns msg unchanged. Extra values with no
	 * matching placeholder are ignored, and placeholders with no value stay literal, e.g.
	 * getMessage(WMSG_PROJECT_ITEM_NOT_EXIST_ERROR, "p1") gives "项目[p1]不存在".
	 */
	public static String getMessage(String msg, String... param) {
		if (param == null || param.length == 0) {
			return msg;
		}

		// Counts from 1 so that the placeholder number i maps to param[i-1]. A null element makes
		// String.replace throw NullPointerException, so every supplied value must be non-null.
		for (int i=1;i<=param.length;i++)
			msg = msg.replace("#"+i, param[i-1]);

		return  msg;
	}

    /**
     * Console check of the replacement behaviour; it prints two lines and touches no shared state.
     */
    public static void main(String[] xargs) {
        // The literal contains "#1" but no "##", so replace changes nothing and the first printed
        // line is the text exactly as written.
        String test = "已经存在相同配置的数据源:[#1],请勿重复添加.".replace("##", "test");
        String[] items = new String[]{"tt", "xs"};
        // Traced through applyMessage, this prints the business-group message with [tt] and [xs]
        // in place of the two placeholders.
        String result = Messages.applyMessage("在业务分组[#1]下没有[#2],请确认使用的对象是否跨业务分组，目前暂不支持跨业务分组计算。", items);
        System.out.println(test);
        System.out.println(result);

    }

}

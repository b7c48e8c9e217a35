/*
 * Serves the /object endpoints that rename tables and columns and show or hide them, working
 * through BackUpService. Every handler first rejects a read-only "level" in the session; no user
 * id or project membership is checked here. Table operations identify a table by data source id
 * and code and leave the update to the service. Column operations load one object by id, change a
 * field on it and save it back. Exceptions are logged, passed to MessageUtil and answered with a
 * generic error result.
 */
package com.mj.web.controller;

import com.mj.dsl.dto.BackUpDto;
import com.mj.dsl.service.BackUpService;
import com.mj.dsl.util.AjaxResult;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.MessageUtil;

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
 * @ClassName ObjectController
 * @Description 对象接口
 */
@Controller
@RequestMapping("/object")
public class ObjectController {
    private static Logger log = LoggerFactory.getLogger(ObjectController.class);
    @Autowired
    private BackUpService backUpService;
    @Autowired
    private HttpSession session;

    /**
     * @Description 修改表名
     */
    @RequestMapping(value = "/table/rename", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<String> tableRename(@RequestParam("name") String name, @RequestParam("ds_id") Integer dataSourceId, @RequestParam("code") String code) {

        AjaxResult<String> result = new AjaxResult<>();
        try {
            Integer level = (Integer) session.getAttribute("level");
            if (level == Constants.PROJECT_LEVEL_ONLYREAD) {
                return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
            }
            String res = backUpService.updateTableName(dataSourceId, name, code);
            // A null return from updateTableName counts as failure. On success the response echoes
            // the requested name rather than the service's return value.
            if (res == null) {
                return AjaxResult.newWarnResult("{" + code + "}重命名失败");
            }
            result.setSuccess(true);
            result.setData(name);
            return result;
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * @Description 修改字段别名
     */
    @RequestMapping(value = "/column/rename", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<String> changeName(@RequestParam("object_id") Integer objectId, @RequestParam("name") String name) {
        AjaxResult<String> result = new AjaxResult<>();
        try {
            Integer level = (Integer) session.getAttribute("level");
            if (level == Constants.PROJECT_LEVEL_ONLYREAD) {
                return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
            }
            // Load, modify, save: only the nick field is changed before the whole object is saved
            // back.
            BackUpDto bu = backUpService.select(objectId);
            if (bu == null) {
                return AjaxResult.newWarnResult("对象{" + objectId + "}不存在。");
            }
            bu.setNick(name);
            backUpService.save(bu);
            result.setData(name);
            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * @Description 是否显示表
     */
    @RequestMapping(value = "/table/togglevisible", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<Integer> tableToggleVisible(@RequestParam("code") String code, @RequestParam("ds_id") Integer dataSourceId, @RequestParam("visible") int visible) {
        AjaxResult<Integer> result = new AjaxResult<>();
        try {
            Integer level = (Integer) session.getAttribute("level");
            if (level == Constants.PROJECT_LEVEL_ONLYREAD) {
                return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
            }
            // visible must equal one of the two visibility constants. Any other int is answered
            // with a warning before the service is called.
            if (visible != Constants.OBJECT_VISIBILITY_HIDE && visible != Constants.OBJECT_VISIBILITY_SHOW) {
                return AjaxResult.newWarnResult("对象{" + code + "} 参数visible的值不正确");
            }
            int res = backUpService.updateTableShow(dataSourceId, visible, code);
            // Only -1 is treated as failure. Any other count, including 0, is reported as success.
            if (res == -1) {
                return AjaxResult.newWarnResult("{" + code + "}设置失败");
            }
            result.setData(visible);
            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * @Description 是否显示字段
     */
    @RequestMapping(value = "/column/togglevisible", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<Integer> columnToggleVisible(@RequestParam("object_id") Integer objectId, @RequestParam("visible") int visible) {
        AjaxResult<Integer> result = new AjaxResult<>();
        try {
            Integer level = (Integer) session.getAttribute("level");
            if (level == Constants.PROJECT_LEVEL_ONLYREAD) {
                return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
            }
            if (visible != Constants.OBJECT_VISIBILITY_HIDE && visible != Constants.OBJECT_VISIBILITY_SHOW) {
                return AjaxResult.newWarnResult("对象{" + objectId + "} 参数visible的值不正确");
            }
            BackUpDto bu = backUpService.select(objectId);
            if (bu == null) {
                return AjaxResult.newWarnResult("对象{" + objectId + "}不存在。");
            }
            // Showing a column also sets its tshow field to the show value. Hiding changes show
            // only and leaves tshow as it was.
            bu.setShow(visible);
            if (visible == Constants.OBJECT_VISIBILITY_SHOW) {
                bu.setTshow(visible);
            }
            backUpService.save(bu);
            result.setData(visible);
            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

}

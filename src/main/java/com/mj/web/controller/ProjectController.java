/*
 * Serves the /project HTTP endpoints that list, read, check names for, connect a data source into,
 * delete and rename projects, and wraps each outcome in an AjaxResult. Every handler first reads
 * user_id from the HTTP session and answers with a warning result when it is absent. Handlers that
 * load or connect a project record its level in the session attribute "level", and projectNew
 * removes it; QueryController reads that same attribute to refuse queries at read-only level.
 * Exceptions raised by the services are caught, logged and passed to MessageUtil with the session,
 * and they come back as error results instead of propagating.
 */
package com.mj.web.controller;

import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.dto.ProjectDto;
import com.mj.dsl.service.DataSourceService;
import com.mj.dsl.service.ExecutorService;
import com.mj.dsl.service.ProjectService;
import com.mj.dsl.util.AjaxResult;
import com.mj.dsl.util.ArrayListUtil;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.MessageUtil;
import com.mj.dsl.util.Messages;
import com.mj.dsl.util.Platform;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/project")
public class ProjectController {

    private static Logger log = LoggerFactory.getLogger(ProjectController.class);


    @Autowired
    private DataSourceService dataSourceService;

    /**
     * Spring injects a proxy for HttpSession, so this singleton controller still reads the calling
     * user's own session attributes on each request.
     */
    @Autowired
    private HttpSession session;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ExecutorService executorService;


    /**
     * Returns the user's own projects followed by the demo user's projects, so every account also
     * sees the demo list.
     */
    @RequestMapping(value = "", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<List<ProjectDto>> projectsGet(){
        Integer userId = (Integer) session.getAttribute("user_id");
        if (null == userId) {
            return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
        }
        AjaxResult<List<ProjectDto>> results = new AjaxResult<>();
        try {
            List<ProjectDto> allList = new ArrayList<>();
            List<ProjectDto> projects = projectService.selectProjectsByUserId(userId);
            if (ArrayListUtil.isNotBlank(projects)) {
                allList.addAll(projects);
            }
            // Skipped when the caller is the demo user, because the first query already returned
            // those projects and a second query would list them twice.
            if (userId != Constants.PROJECT_DEMO_USERID){
                projects =  projectService.selectProjectsByUserId(Constants.PROJECT_DEMO_USERID);
                if (ArrayListUtil.isNotBlank(projects)) {
                    allList.addAll(projects);
                }
            }
            results.setSuccess(true);
            results.setData(allList);
            return results;
        } catch (Exception e){
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e,getClass(),session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * Looks the project up by both id and the session's user id; a null result, for example id 42
     * not found for this user, gives an error naming [42].
     */
    @RequestMapping(value = "/{project_id}", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<ProjectDto> projectGet(@PathVariable("project_id") Integer projectId){
        AjaxResult<ProjectDto> results = new AjaxResult<>();
        Integer userId = (Integer) session.getAttribute("user_id");
        if(null == userId){
            return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
        }
        try {
            ProjectDto project = projectService.selectByProjectIdAndUid(projectId, userId);
            if (project == null) {
                return AjaxResult.newErrorResult(Messages.getMessage("项目[#1]不存在",String.valueOf(projectId)));
            }
            // Records this project's level in the session, where QueryController.excute reads it
            // to block queries at read-only level, so the most recently opened project governs
            // query permission.
            session.setAttribute("level",project.getLevel());
            results.setSuccess(true);
            results.setData(project);
            return results;
        } catch (Exception e){
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e,getClass(),session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * Only checks that the user has no project with this name. On success it clears the session
     * level and returns success with null data, and it creates nothing itself.
     */
    @RequestMapping(value = "", method = RequestMethod.POST)
    @ResponseBody
    @Transactional
    public AjaxResult<ProjectDto> projectNew(@RequestParam("project_name") String projectName){
        Integer userId = (Integer) session.getAttribute("user_id");
        if (null == userId) {
            return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
        }
        AjaxResult<ProjectDto> results = new AjaxResult<>();
        try{
            ProjectDto project = projectService.selectByProjectNameAndUid(projectName,userId);
            if (project != null){
                return AjaxResult.newWarnResult("项目名已存在。");
            }
            // With the level removed, QueryController.excute finds null and applies no read-only
            // check until a later call sets a level again.
            session.removeAttribute("level");
            results.setSuccess(true);
            results.setData(null);
            return results;
        }catch (Exception e){
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e,getClass(),session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * Tests a connection built from the request fields and saves it through connDBAndSave only
     * when that test succeeds, returning the resulting project id.
     */
    @RequestMapping(value = "/data_source/connect", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<Integer> dataSourceConnect(
                                  @RequestParam("ds_name") String dsName,
                                  @RequestParam("project_name") String projectName,
                                  @RequestParam("db_name") String dbName,
                                  @RequestParam("host") String host,
                                  @RequestParam("username") String username,
                                  @RequestParam("password") String password,
                                  @RequestParam("platform") Integer platform,
                                  @RequestParam("port") Integer port,
                                  @RequestParam("delay") String delay
                                ){
        Integer userId = (Integer) session.getAttribute("user_id");
        Integer loginId = (Integer) session.getAttribute("login_id");
        if (null == userId) {
            return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
        }
        DsInfoDto ds = new DsInfoDto();
        // Only the stored data-source name is Base64 encoded, using the platform default charset;
        // connDBAndSave below still receives the raw dsName.
        ds.setDataSourceName(Base64.encodeBase64String(dsName.getBytes()));
        ds.setDbName(dbName);
        ds.setHost(host);
        ds.setDbPassword(password);
        ds.setDbType(platform);
        ds.setPort(port);
        ds.setDbUser(username);
        ds.setCashDuration(delay);

        // Collects the message of each failed attempt, so when both Oracle attempts throw, the
        // error text reads "connect db faild:<first>connect db faild:<second>". If dbConnect just
        // returns false without throwing, the error result carries an empty message.
        StringBuilder builder = new StringBuilder();
        boolean testResult = false;
        try {
            testResult = executorService.dbConnect(ds);
        } catch (Exception e){
            MessageUtil.printStackTrace(e,getClass(),session);
            builder.append("connect db faild:").append(e.getMessage());
            log.error("connect db faild:", e);
        }

        // Oracle connection failed: retry with the alternative Oracle type
        if (!testResult && platform == Platform.oracle.getPlatform()){
            // The changed type stays on ds, so after a successful retry ds.getDbType() below saves
            // the service-name type rather than the requested platform.
            ds.setDbType(Platform.oracle_service_name.getPlatform());
            try {
                testResult = executorService.dbConnect(ds);
            } catch (Exception e){
                MessageUtil.printStackTrace(e,getClass(),session);
                builder.append("connect db faild:").append(e.getMessage());
                log.error("connect db faild:", e);
            }
        }
        if (!testResult){
            return AjaxResult.newErrorResult(builder.toString());
        }

        AjaxResult<Integer> results = new AjaxResult<>();
        Integer projectId = null;
        try{
            // Passes ds.getDbType() instead of the platform parameter, so the type that actually
            // connected is the one saved.
            projectId = dataSourceService.connDBAndSave(projectName,dsName,userId,ds.getDbType(),ds,loginId);
            // Marks the session with the creation level for the project just saved.
            session.setAttribute("level",Constants.PROJECT_LEVEL_CREATE);
        }catch (Exception e){
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e,getClass(),session);
            return AjaxResult.newErrorResult("系统异常.");
        }
        results.setSuccess(true);
        results.setData(projectId);
        return results;

    }

    /**
     * Deletes one of the user's projects: a project at creation level is deleted by id, and any
     * other level goes through the overload that takes the loaded ProjectDto.
     */
    @RequestMapping(value = "/{project_id}", method = RequestMethod.DELETE)
    @ResponseBody
    public AjaxResult<Integer> projectDelete(@PathVariable("project_id") Integer projectId){
        AjaxResult<Integer> result = new AjaxResult<>();
        try {
            Integer userId = (Integer) session.getAttribute("user_id");
            if (null == userId) {
                return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
            }
            ProjectDto project = projectService.selectByProjectIdAndUid(projectId, userId);
            if (project == null) {
                return AjaxResult.newErrorResult(Messages.getMessage("项目[#1]不存在",String.valueOf(projectId)));
            }
            if (project.getLevel() != Constants.PROJECT_LEVEL_CREATE){
                projectService.delete(project);
            } else {
                projectService.delete(projectId);
            }
            result.setSuccess(true);
            result.setData(projectId);
            return result;
        } catch (Exception e){
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e,getClass(),session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }


    /**
     * Renames a project after three checks in order: it must exist for this user, its level must
     * not be read-only, and the user must have no project already using the new name.
     */
    @RequestMapping(value = "/rename", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<String> projectRename(@RequestParam("project_id") Integer projectId,
                                            @RequestParam("name") String projectName){
        AjaxResult<String> result = new AjaxResult<>();
        try{
            Integer userId = (Integer) session.getAttribute("user_id");
            if (null == userId) {
                return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
            }
            ProjectDto project = projectService.selectByProjectIdAndUid(projectId, userId);
            if (project== null) {
                return AjaxResult.newErrorResult(Messages.applyMessage("项目[#1]不存在",new String[]{String.valueOf(projectId)}));
            }
            if (project.getLevel() == Constants.PROJECT_LEVEL_ONLYREAD) {
                return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
            }
            ProjectDto projectDto = projectService.selectByProjectNameAndUid(projectName, userId);
            if(projectDto != null){
                return AjaxResult.newWarnResult("名称已存在,请重新输入.");
            }
            projectService.updateName(projectId,projectName);
            result.setSuccess(true);
            result.setData(projectName);
            return result;
        }catch (Exception e){
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e,getClass(),session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

}

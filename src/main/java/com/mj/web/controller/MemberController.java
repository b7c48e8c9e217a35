/*
 * Serves the /member endpoints that invite, list, delete and re-level project members, returning
 * AjaxResult bodies. Each handler reads "user_id" from the session and returns a warning when it
 * is missing. Write handlers then check two things: the session's "level", and the caller's own
 * row in the project from projectService.selectByProjectIdAndUid. Levels are compared numerically,
 * and a caller may only act on levels not numerically below its own. Invitations either add the
 * user to the project directly or send an email, depending on the "mode" property, and each one is
 * recorded through saveInvite. Exceptions are logged, passed to MessageUtil and answered with a
 * generic error result.
 */
package com.mj.web.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.dto.ProjectDto;
import com.mj.dsl.dto.UserDto;
import com.mj.dsl.service.ProjectService;
import com.mj.dsl.service.UserService;
import com.mj.dsl.util.AjaxResult;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.MailUtil;
import com.mj.dsl.util.MessageUtil;
import com.mj.dsl.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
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
 * @ClassName MemberController
 * @Description 成员接口
 */
@Controller
@RequestMapping("/member")
public class MemberController {
    private static Logger log = LoggerFactory.getLogger(MemberController.class);
    @Autowired
    private ProjectService projectService;
    @Autowired
    private UserService userService;
    @Autowired
    private HttpSession session;

    /**
     * @Description 成员邀请
     */
    @RequestMapping(value = "/invite", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<Map<Integer, String>> projectsInvite(@RequestParam("members") String members, @RequestParam("project_id") Integer projectId, HttpServletRequest request) {

        // The members parameter is a JSON array of objects with id, email and level. The id only
        // keys the failure map; it plays no part in any lookup. On success the data holds the
        // members that were skipped, so an empty map means every member was processed.
        AjaxResult<Map<Integer, String>> result = new AjaxResult<>();
        try {

            Integer userId = (Integer) session.getAttribute("user_id");
            if (userId == null) {
                return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
            }
            Integer userlevel = (Integer) session.getAttribute("level");
            // A read-only session level rejects the whole batch before the JSON is parsed.
            if (userlevel == Constants.PROJECT_LEVEL_ONLYREAD) {
                return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
            }
            JSONArray memberArray = JSONArray.parseArray(members);
            // An empty array returns before any service call, so nothing is saved or mailed.
            if (memberArray.isEmpty() || memberArray.size() == 0) {
                return AjaxResult.newErrorResult("成员列表为空.");
            }
            Map<Integer, String> failureMembers = new HashMap<>();
            for (Object memberObj : memberArray) {
                // Each element is cast to JSONObject. A non-object element throws
                // ClassCastException, which the catch at the end turns into the generic error.
                JSONObject member = (JSONObject) memberObj;
                Integer id = member.getInteger("id");
                String email = member.getString("email");
                Integer level = member.getInteger("level");
                // This first check uses the session level. The check against the caller's stored
                // project level is made again further down.
                if (userlevel == Constants.PROJECT_LEVEL_ADMIN && level == Constants.PROJECT_LEVEL_CREATE) {
                    failureMembers.put(id, "操作失败，权限不包含此操作。");
                    continue;
                }
                if (!StringUtil.checkEmail(email)) {
                    failureMembers.put(id, "邮箱格式不正确.");
                    continue;
                }

                // The caller is reloaded for every member. If the caller is missing, the whole
                // request returns early: failures collected so far are dropped, while rows already
                // saved for earlier members stay saved.
                UserDto user = userService.select(userId.intValue());
                if (user == null) {
                    return AjaxResult.newWarnResult("登录用户不存在");
                }
                // The comparison is String.equals, so it is exact and case-sensitive. An address
                // that differs from the caller's only in letter case is not treated as self.
                if (email.equals(user.getEmail())) {
                    failureMembers.put(id, "不可邀请自己");
                    continue;
                }
                // This is the caller's own membership row. It is fetched again on each pass, which
                // matters because it is later mutated with the invitee's level and uid and saved
                // as the invitee's row; the next member must not start from that changed copy.
                ProjectDto project = projectService.selectByProjectIdAndUid(projectId, userId);
                if (project == null) {
                    return AjaxResult.newWarnResult("项目{" + projectId + "}不存在");
                }
                // Rejects the member when the caller's stored level is read-only, or is admin
                // while the requested level is create.
                if (project.getLevel() == Constants.PROJECT_LEVEL_ONLYREAD || (project.getLevel() == Constants.PROJECT_LEVEL_ADMIN && level == Constants.PROJECT_LEVEL_CREATE)) {
                    failureMembers.put(id, "操作失败，权限不包含此操作。");
                    continue;
                }
                UserDto invitedUser = userService.select(email, Constants.USER_NAME_TYPE_EMAIL);
                // sendeeId stays 0 when an unregistered address is emailed, so saveInvite records
                // 0 as the recipient in that case.
                int sendeeId = 0;
                // The mode is read on every pass. A non-numeric value throws
                // NumberFormatException, which becomes the generic error. A mode other than 0 or 1
                // neither adds nor mails, yet still reaches saveInvite with sendeeId 0.
                int mode = Integer.parseInt(StringUtil.getProperty("mode"));
                if (mode == 0) {//直接加入项目
                    if (invitedUser == null) {
                        failureMembers.put(id, "用户未注册");
                        continue;
                    }
                    sendeeId = invitedUser.getUid();
                    if (invitedUser.getIsActive() == Constants.USER_STATUS_INACTIVE) {
                        failureMembers.put(id, "用户未激活,请联系管理员.");
                        continue;
                    }
                    // Invitees who already have a row in this project are reported as already
                    // invited and are not saved twice.
                    ProjectDto proj = projectService.selectByProjectIdAndUid(projectId, invitedUser.getUid());
                    if (proj != null) {
                        failureMembers.put(id, "已被邀请");
                        continue;
                    }
                    project.setLevel(level);
                    project.setUid(sendeeId);
                    projectService.save(project);
                } else if (mode == 1) {//邮件邀请
                    String content = "";
                    String subject = "项目成员邀请";
                    // The context path is "" for the root application or a prefix such as "/app",
                    // and it goes between the host and "/checkkey".
                    String webRoot = request.getServletContext().getContextPath();
                    // 邮件中链接的地址取自设置 web.host，不取请求的 Host 头
                    String url = "http://" + StringUtil.getProperty("web.host");
                    if (invitedUser == null) {//邮件用户未注册
                        // After the branch, the placeholders are filled as follows: $1 with the
                        // invitee's email, $2 with the caller's email, $3 with the caller's
                        // project name and $4 with the link.
                        content = "亲爱的用户($1):" +
                                "<br/>用户$2,邀请您加入项目$3,由于您之前没有在我们的网站中注册过，所以请您点击链接<a href='$4'>$4</a>设置您的新密码，登录后可查看您被邀请的项目。" +
                                "如果有任何疑问，请登录网站反馈意见(这是一封系统发送的E-mail，请勿回复)。" +
                                "<br/><br/><div style='float:right;clear:both'>星河示范工作室</div>";

                        StringBuffer key = new StringBuffer();
                        key.append(email).append("|").append(level).append("|").append(projectId).append("|").append(userId);
                        // 以服务器的密钥签名，/pw/reset 只接受签名相符的 key
                        String sign = StringUtil.inviteSign(key.toString());
                        key.append("|").append(sign);
                        // URL 安全的 Base64（无 + / =），链接中的 key 不会被浏览器改动
                        url += webRoot + "/checkkey?key=" + Base64.encodeBase64URLSafeString(key.toString().getBytes());
                    } else {//邮件用户已注册
                        content = "亲爱的用户($1):" +
                                "<br/>用户$2,邀请您加入项目$3,请点击链接<a href='$4'>$4</a>登录，查看您被邀请的项目。" +
                                "如果有任何疑问，请登录网站反馈意见(这是一封系统发送的E-mail，请勿回复)。" +
                                "<br/><br/><div style='float:right;clear:both'>星河示范工作室</div>";
                        // A registered invitee is added to the project right away, and the mail
                        // only points to the sign-in page.
                        sendeeId = invitedUser.getUid();
                        url += "/signin.html";
                        // The duplicate check comes before any mail is built, so an existing
                        // member gets no email.
                        ProjectDto proj = projectService.selectByProjectIdAndUid(projectId, invitedUser.getUid());
                        if (proj != null) {
                            failureMembers.put(id, "已被邀请");
                            continue;
                        }
                        project.setLevel(level);
                        project.setUid(sendeeId);
                        projectService.save(project);
                    }
                    // 替换值按字面量处理，避免 $ 或 \ 被当作分组引用
                    content = content.replaceAll("\\$1", Matcher.quoteReplacement(email))
                            .replaceAll("\\$2", Matcher.quoteReplacement(user.getEmail()))
                            .replaceAll("\\$3", Matcher.quoteReplacement(project.getProjectName()))
                            .replaceAll("\\$4", Matcher.quoteReplacement(url));
                    MailUtil.sendMail(email, subject, content.toString());
                }
                // Reached for every member that passed all checks, in either mode, after the save
                // or the mail.
                projectService.saveInvite(userId, projectId, level, sendeeId);
            }
            result.setSuccess(true);
            // If two members share an id, the later failure overwrites the earlier one in the map.
            result.setData(failureMembers);
            return result;
        } catch (RuntimeException e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }

    }


    /**
     * @Description 获取项目成员
     */
    @RequestMapping(value = "", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<Object> memberGet(@RequestParam("project_id") Integer projectId) {

        // Any member of the project may list its members. The read-only level is not checked,
        // because nothing is changed.
        AjaxResult<Object> result = new AjaxResult<>();
        try {
            Integer userId = (Integer) session.getAttribute("user_id");
            if (userId == null) {
                return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
            }
            // The caller must have its own row in the project; otherwise the response claims the
            // project does not exist.
            if (projectService.selectByProjectIdAndUid(projectId, userId) == null) {
                return AjaxResult.newWarnResult("项目{" + projectId + "}不存在");
            }

            List<JSONObject> members = projectService.selectMembers(projectId);
            result.setSuccess(true);
            result.setData(members);
            return result;
        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * @Description 项目成员删除
     */
    @RequestMapping(value = "/{uid}", method = RequestMethod.DELETE)
    @ResponseBody
    public AjaxResult<Integer> memberDelete(@PathVariable("uid") Integer uid, @RequestParam("level") Integer level, @RequestParam("project_id") Integer projectId) {
        // The level parameter is the target member's level as supplied by the client. It is
        // checked against the session level first, then checked again against the stored rows.
        AjaxResult<Integer> result = new AjaxResult<>();
        try {
            Integer userId = (Integer) session.getAttribute("user_id");
            if (userId == null) {
                return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
            }
            Integer userlevel = (Integer) session.getAttribute("level");
            if (userlevel == Constants.PROJECT_LEVEL_ONLYREAD) {
                return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
            }
            // Example: session level 2 with target level 1 gives 2 > 1, so the request is
            // rejected. Target level 3 passes.
            if (userlevel > level) {
                return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
            }
            // 以项目中保存的权限为准：调用者须可访问该项目且不是只读，被删成员的权限不可高于调用者
            ProjectDto mine = projectService.selectByProjectIdAndUid(projectId, userId);
            // The target's row may be null. Then only the caller's stored row is checked, and
            // deleteMember still runs.
            ProjectDto member = projectService.selectByProjectIdAndUid(projectId, uid);
            // Example: caller's stored level 2 and target's stored level 1 is rejected. Stored
            // levels 2 and 2 pass.
            if (mine == null || mine.getLevel() == Constants.PROJECT_LEVEL_ONLYREAD || (member != null && mine.getLevel() > member.getLevel())) {
                return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
            }
            projectService.deleteMember(projectId, uid);
            result.setSuccess(true);
            result.setData(uid);
            return result;

        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

    /**
     * @Description 成员权限
     */
    @RequestMapping(value = "/{uid}", method = RequestMethod.POST)
    @ResponseBody
    public AjaxResult<Integer> memeberEdit(@PathVariable("uid") Integer uid, @RequestParam("level") Integer level, @RequestParam("project_id") Integer projectId) {
        // The level parameter is the new level to assign. A caller may only assign levels and
        // change members that are numerically not below its own stored level.
        AjaxResult<Integer> result = new AjaxResult<>();
        try {
            Integer userId = (Integer) session.getAttribute("user_id");
            if (userId == null) {
                return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
            }
            Integer userlevel = (Integer) session.getAttribute("level");
            if (userlevel == Constants.PROJECT_LEVEL_ONLYREAD) {
                return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
            }
            if (userlevel > level) {
                return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
            }
            // 以项目中保存的权限为准：调用者须可访问该项目且不是只读，不可授予或修改高于自己的权限
            ProjectDto mine = projectService.selectByProjectIdAndUid(projectId, userId);
            ProjectDto member = projectService.selectByProjectIdAndUid(projectId, uid);
            // Beyond the checks made on delete, mine.getLevel() > level stops a caller from
            // granting a level numerically below its own. Example: stored level 2 asking for level
            // 1 is rejected.
            if (mine == null || mine.getLevel() == Constants.PROJECT_LEVEL_ONLYREAD || mine.getLevel() > level || (member != null && mine.getLevel() > member.getLevel())) {
                return AjaxResult.newErrorResult("操作失败，权限不包含此操作。");
            }
            // This runs even when the target has no row in the project, because only a non-null
            // member row is compared.
            projectService.updateMemberLevel(projectId, level, uid);

            result.setSuccess(true);
            result.setData(level);
            return result;

        } catch (Exception e) {
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e, getClass(), session);
            return AjaxResult.newErrorResult("系统异常.");
        }
    }

}

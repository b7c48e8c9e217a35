/*
 * Serves GET /shared, which lists the shared objects owned by the user whose id is stored in the
 * session under user_id. A missing id yields a warning result, and a service exception is logged,
 * passed to MessageUtil and returned as a generic error result.
 */
package com.mj.web.controller;

import com.mj.dsl.dto.SharedObjectDto;
import com.mj.dsl.service.BoardService;
import com.mj.dsl.service.SharedService;
import com.mj.dsl.util.AjaxResult;
import com.mj.dsl.util.MessageUtil;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/shared")
public class SharedController {

    private static Logger log = LoggerFactory.getLogger(SharedController.class);

    @Autowired
    private BoardService boardService;
    @Autowired
    private SharedService sharedService;
    @Autowired
    private HttpSession session;

    @RequestMapping(value = "", method = RequestMethod.GET)
    @ResponseBody
    public AjaxResult<List<SharedObjectDto>> sharedsGet(){
        Integer userId = getCurrentUserId();
        if(null == userId){
            return AjaxResult.newWarnResult("用户未登录,请前往登录界面登录.");
        }
        AjaxResult<List<SharedObjectDto>> results = new AjaxResult<>();
        try {
            // The list is returned exactly as the service gives it, without the isNotBlank check
            // that ProjectController applies to its lists.
            List<SharedObjectDto> shareds = sharedService.selectByOwner(userId);
            results.setSuccess(true);
            results.setData(shareds);
        } catch (Exception e){
            log.error("系统异常.", e);
            MessageUtil.printStackTrace(e,getClass(),session);
            return AjaxResult.newErrorResult("系统异常.");
        }
        return results;
    }

    /**
     * Returns null when no user is logged in; the cast requires user_id to be stored as an
     * Integer, as the other controllers also read it.
     */
    private Integer getCurrentUserId(){
        return (Integer) session.getAttribute("user_id");
    }

}

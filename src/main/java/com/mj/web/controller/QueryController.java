/*
 * Exposes /query endpoints that pass a JSON query description and a type code to
 * QueryService.execute and return its QueryResult directly. The execute endpoint first consults
 * the session attribute "level", which ProjectController sets when a project is opened or
 * connected, and refuses the query at read-only level. The test endpoint runs a fixed query
 * without any session check.
 */
package com.mj.web.controller;

import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.olap.sql.QueryResult;
import com.mj.dsl.service.QueryService;
import com.mj.dsl.util.Constants;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/query")
public class QueryController {

    private static Logger log = LoggerFactory.getLogger(QueryController.class);

    @Autowired
    private QueryService queryService;
    @Autowired
    private HttpSession session;

    @RequestMapping(value = "/test", method = RequestMethod.GET)
    @ResponseBody
    public QueryResult excuteTest(String params){
        String query = getTestCommonQuery();
        QueryResult result = queryService.execute(query,1101);
        log.info(JSONObject.toJSONString(result));
        return result;
    }

    private String getTestCommonQuery() {
        return "[{\"M\":[{\"position\":[\"excels\",\"21435660530中国省份城市\",\"column3\"],\"config\":{\"measurescolumn\":\"column3\",\"measurestype\":\"sum\"}}],\"D\":[{\"position\":[\"excels\",\"21435660530中国省份城市\",\"column1\"],\"config\":{\"dimensionscolumn\":\"column1\"}}],\"F\":[],\"L\":\"10\",\"sql\":\"select column0,SUM(column1) as column1Num from 5931434098120Demo（销售数据）  group by column0 limit 10\",\"dataSourceId\":null}]";
    }


    @RequestMapping(value = "/execute", method = RequestMethod.POST)
    @ResponseBody
    public QueryResult excute(@RequestParam("params") String params,
                              @RequestParam("c_type") Integer cType){
        log.info("excute with params:"+params);
        QueryResult result = new QueryResult();
        // A null level skips the check and lets the query run. This happens before any project is
        // opened or after projectNew removes the level.
        Integer level = (Integer) session.getAttribute("level");
        if(level != null && level == Constants.PROJECT_LEVEL_ONLYREAD){
            result.setSuccess(false);
            result.setErrorMsg("操作失败，权限不包含此操作。");
            result.setErrorLevel(Constants.ERROR_MESSAGE_LEVEL_ERROR);
            return result;
        }
        result = queryService.execute(params,cType);
        return result;
    }

}

package com.mj.dsl.service;

import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.data.DataReader;
import com.mj.dsl.data.DataWriter;
import com.mj.dsl.dto.DataSourceDto;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.exception.ExecuteSqlException;

import java.io.IOException;
import java.util.List;

/**
 * Manages data sources and copies data from a DataReader to a DataWriter.
 */
public interface DataSourceService {

    DataSourceDto select(Integer id);

    int save(DataSourceDto dataSourceDto);

    /**
     * The ids are boxed Integer, so any of them can be null at the type level.
     */
    int connDBAndSave(String url, String username, Integer projectId, Integer id, DsInfoDto dsInfoDto, Integer userId)throws IOException, ExecuteSqlException;

    DsInfoDto getExcelDs();

    DsInfoDto getDsInfo(int dataSourceId,int userId)throws IOException;

    int getDataSourceId(int userId);

    DsInfoDto getDsInfoDto(int fileId)throws IOException;

    void transfer(DataReader reader, DataWriter writer)throws DataException;

    /**
     * Works like transfer but also records the result under a project. columns is a nested list of
     * column indexes.
     */
    Integer transferAndSaveObject(DataReader reader, DataWriter writer, int projectId, String name, int userId, String desc, Integer backUp, List<List<Integer>> columns)throws DataException;

    List<JSONObject> selectExcels(int userId);

    int deleteExcel(int id);
}

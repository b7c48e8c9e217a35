/*
 * Declares data source management: lookups and saves, connecting to a database and saving it under
 * a project, resolving a DsInfoDto for a project or a data source id, copying data from a
 * DataReader to a DataWriter, and listing or deleting Excel entries per project.
 */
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

public interface DataSourceService {

    DataSourceDto select(Integer id);

    int save(DataSourceDto dataSourceDto);

    /**
     * Declares both IOException and ExecuteSqlException, so callers must handle both checked
     * exceptions.
     */
    int connDBAndSave(String projectName, String dsName, Integer userId, Integer platform, DsInfoDto ds, Integer loginId)throws IOException, ExecuteSqlException;

    DsInfoDto getExcelDs();

    DsInfoDto getDsInfo(int projectId,int uid)throws IOException;

    int getDataSourceId(int projectId);

    DsInfoDto getDsInfoDto(int dataSourceId)throws IOException;

    void transfer(DataReader reader, DataWriter writer)throws DataException;

    /**
     * Works like transfer but also records the result under a project. removeIndexList is a nested
     * list of column indexes.
     */
    Integer transferAndSaveObject(DataReader reader, DataWriter writer, int projectId, String projectName, int userId, String filename, Integer loginId, List<List<Integer>> removeIndexList)throws DataException;

    List<JSONObject> selectExcels(int projectId);

    int deleteExcel(int id);
}

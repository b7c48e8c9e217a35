package com.mj.dsl.service;

import com.mj.dsl.dto.BackUpDto;
import com.mj.dsl.dto.TableDto;
import com.mj.dsl.exception.ExecuteSqlException;

import java.util.List;

public interface BackUpService {

    BackUpDto select(int id);

    BackUpDto selectByDataSourceIdAndName(int dataSourceId,String name);

    /**
     * Paged lookup by project and table name. A failed query surfaces as ExecuteSqlException.
     */
    List<BackUpDto> selectByProjectIdAndTableName(int projectId,String name,int pageIndex,int pageSize)throws ExecuteSqlException;

    List<TableDto> selectTablesByProjectId(int projectId, int status, int userId)throws ExecuteSqlException;

    int save(BackUpDto backUpDto);

    String updateTableName(int id,String tableName, String remarks);

    /**
     * isShow and columnNames control which table and columns are displayed.
     */
    int updateTableShow(int id,int isShow,String columnNames);

}

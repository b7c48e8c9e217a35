package com.mj.dsl.service;

import com.mj.dsl.dto.BackUpDto;
import com.mj.dsl.dto.TableDto;
import com.mj.dsl.exception.ExecuteSqlException;

import java.util.List;

public interface BackUpService {

    BackUpDto select(int id);

    BackUpDto selectByDataSourceIdAndName(int dataSourceId,String name);

    /**
     * Lookup by project and table name. A failed query surfaces as ExecuteSqlException.
     */
    List<BackUpDto> selectByProjectIdAndTableName(int projectId,String tableName,int dsType,int visible)throws ExecuteSqlException;

    List<TableDto> selectTablesByProjectId(int projectId, int dsType, int visible)throws ExecuteSqlException;

    int save(BackUpDto backUpDto);

    String updateTableName(int dataSourceId,String tnick, String tableName);

    /**
     * visible and tableName control which table and columns are displayed.
     */
    int updateTableShow(int dataSourceId,int visible,String tableName);

}

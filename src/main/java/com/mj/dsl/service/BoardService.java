/*
 * Declares the board and chart operations: save overloads that accept either a DTO or separate
 * fields, lookups by id or project, deletes, refresh of a board or a single chart, Excel output of
 * CellSet data and export counting. Only the Excel methods and selectAll declare checked
 * exceptions, so callers of the other methods need no try blocks.
 */
package com.mj.dsl.service;

import com.mj.dsl.data.CellSet;
import com.mj.dsl.dto.BoardDto;
import com.mj.dsl.dto.ChartDto;
import com.mj.dsl.exception.DataException;
import com.mj.dsl.exception.ExecuteSqlException;
import com.mj.dsl.jpa.domain.ChartDO;

import java.io.IOException;
import java.util.List;

public interface BoardService {


    BoardDto save(String position, String desc, String boardName, int loginId, int projectId, int uid);

    BoardDto save(BoardDto boardDto);

    ChartDto save(ChartDto chartDto);

    ChartDto save(int boardId, String chartName, int cType, int loginId, String remark, int uid, String config, int isExcel, int excelId, int projectId);

    List<ChartDto> selectCharts(int boardId);

    BoardDto select(int id);

    List<BoardDto> selectByProjectId(int id);

    ChartDto selectChart(int id);

    Integer deleteChart(int id);

    Integer delete(int id);

    void saveExcel(String name, String path, CellSet cellSet)throws IOException, DataException;

    /**
     * Takes the names and cell sets as two separate lists rather than as pairs.
     */
    void saveExcels(List<String> names, String path, List<CellSet> cellSets)throws IOException, DataException;

    void autoUpdateChart(ChartDO chartDO);

    void refreshBoard(int boardId);

    void refreshChart(int chartId);

    int selectByProjectIdAndBoardName(int projectId, String name);

    /**
     * 根据看板记录的id记录看板导出次数
     */
    int saveExportRecord(int id);

    /**
     * 查询看板导出次数之和
     */
    int selectAll()throws ExecuteSqlException;
}

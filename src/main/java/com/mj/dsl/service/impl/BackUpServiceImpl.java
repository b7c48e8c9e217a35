/*
 * Serves per-column metadata rows for a project's tables, either read from stored BackUpDO rows of
 * the project's non-deleted data source or, when dsType is 1, built on the fly from the project's
 * imported Excel sheets by reading their column definitions through SqlExecutor. Lookups go
 * through the DAOs and are converted with toDTO, and rows are filtered by their show flag when
 * visible is 0. The update methods copy table-level nickname and visibility onto every column row
 * of a table. Missing data yields null or -1 instead of an exception.
 */
package com.mj.dsl.service.impl;

import com.mj.dsl.dto.BackUpDto;
import com.mj.dsl.dto.ColumnDef;
import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.dto.TableDto;
import com.mj.dsl.exception.ExecuteSqlException;
import com.mj.dsl.jpa.dao.BackUpDAO;
import com.mj.dsl.jpa.dao.DataSourceDAO;
import com.mj.dsl.jpa.dao.ExcelsDAO;
import com.mj.dsl.jpa.domain.BackUpDO;
import com.mj.dsl.jpa.domain.DataSourceDO;
import com.mj.dsl.jpa.domain.ExcelsDO;
import com.mj.dsl.olap.sql.SqlExecutor;
import com.mj.dsl.service.BackUpService;
import com.mj.dsl.service.DataSourceService;
import com.mj.dsl.service.ProjectService;
import com.mj.dsl.util.ArrayListUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("backUpService")
public class BackUpServiceImpl implements BackUpService{
    @Autowired
    private BackUpDAO backUpDAO;
    @Autowired
    private DataSourceDAO dataSourceDAO;
    @Autowired
    private ProjectService projectService;
    @Autowired
    private ExcelsDAO excelsDAO;
    /**
     * Supplies the connection info that excelsToBackUp uses to read sheet column definitions.
     */
    @Autowired
    private DataSourceService dataSourceService;
    @Override
    public BackUpDto select(int id){
        BackUpDO bu = backUpDAO.findOne(id);
        // toDTO passes a null entity through, so a missing id gives a null result.
        return toDTO(bu);
    }

    @Override
    public BackUpDto selectByDataSourceIdAndName(int dataSourceId, String name) {
        List<BackUpDO> bus = backUpDAO.findByDataSourceIdAndTable(dataSourceId, name);
        if(ArrayListUtil.isBlank(bus)){
            return null;
        }
        // Several rows can match one table; only the first in DAO order is converted.
        return toDTO(bus.get(0));
    }

    @Override
    public String updateTableName(int dataSourceId,String tnick,String tableName){
        List<BackUpDO>  bus = backUpDAO.findByDataSourceIdAndTable(dataSourceId,tableName);
        if(ArrayListUtil.isBlank(bus)){
            return null;
        }
        for(BackUpDO bu : bus){
            bu.setTnick(tnick);
            backUpDAO.save(bu);
        }
        return tnick;
    }

    @Override
    public int updateTableShow(int dataSourceId,int visible,String tableName){
        List<BackUpDO>  bus = backUpDAO.findByDataSourceIdAndTable(dataSourceId,tableName);
        if(ArrayListUtil.isBlank(bus)){
            return -1;
        }
        for(BackUpDO bu : bus){
            bu.setTshow(visible);
            bu.setShow(visible);
            backUpDAO.save(bu);
        }
        return visible;
    }

    @Override
    public List<BackUpDto> selectByProjectIdAndTableName(int projectId, String tableName,int dsType,int visible) throws ExecuteSqlException {
        // Excel projects take this branch; visible is not applied to the rows built from sheets.
        if(dsType == 1){
            List<ExcelsDO> excels  = excelsDAO.findByProjectIdAndExcelSheetNameAndIsDel(projectId,tableName,0);
            if(ArrayListUtil.isBlank(excels)){
                return null;
            }
            return excelsToBackUp(excels);
        }
        DataSourceDO ds = dataSourceDAO.findByProjectIdAndIsDel(projectId,0);
        if(ds == null){
            return null;
        }
        int dataSourceId = ds.getDataSourceId();
        List<BackUpDO>  backs = backUpDAO.findByDataSourceIdAndTable(dataSourceId,tableName);
        if(ArrayListUtil.isBlank(backs)){
            return null;
        }
        List<BackUpDto> bs = new ArrayList<>();
        for(BackUpDO bu: backs){
            // visible 0 keeps only rows whose show is 1; any other value keeps every row.
            if(visible==0){
                if(bu.getShow().intValue()==1){
                    bs.add(toDTO(bu));
                }
            }else{
                bs.add(toDTO(bu));
            }
        }
        return bs;
    }

    @Override
    public List<TableDto> selectTablesByProjectId(int projectId,int dsType,int visible) {
        List<TableDto> tables = new ArrayList<>();
        if(dsType == 1){
            List<ExcelsDO> excels  = excelsDAO.findByProjectIdAndIsDel(projectId,0);
            if(ArrayListUtil.isBlank(excels)){
                return null;
            }
            for(ExcelsDO excel : excels){
                TableDto tab = new TableDto();
                tab.setId(excel.getId());
                tab.setName(excel.getExcelScreenName());
                tab.setValue(excel.getExcelSheetName());
                tab.setVisible(1);
                tables.add(tab);
            }
        }else {
            DataSourceDO ds = dataSourceDAO.findByProjectIdAndIsDel(projectId,0);
            if(ds == null){
                return null;
            }
            int dataSourceId = ds.getDataSourceId();
            List<BackUpDO> bus = backUpDAO.findByDataSourceId(dataSourceId);
            if(ArrayListUtil.isBlank(bus)){
                return null;
            }
            // Keyed by table name, so each table keeps the id of its last qualifying row, which
            // collapses the column rows to one entry per table.
            Map<String,Integer> tableAndIds = new HashMap<>();
            for(BackUpDO bu : bus){
                if(visible==0){
                    if(bu.getShow().intValue()==1){
                        tableAndIds.put(bu.getTable(),bu.getId());
                    }
                }else{
                    tableAndIds.put(bu.getTable(),bu.getId());
                }
            }
            // Emits a TableDto for each row whose id survived in the map. For example, rows 1 and
            // 2 of table A and row 3 of table B give the map {A=2, B=3}, so rows 2 and 3 are
            // emitted in DAO order, with name and visibility taken from those rows.
            for(BackUpDO bu : bus){
                if(tableAndIds.containsValue(bu.getId())){
                    TableDto tab = new TableDto();
                    tab.setValue(bu.getTable());
                    tab.setName(bu.getTnick());
                    tab.setVisible(bu.getTshow());
                    tables.add(tab);
                }
            }
        }
        return tables;
    }

    private List<BackUpDto> excelsToBackUp(List<ExcelsDO> excels) throws ExecuteSqlException {
        List<BackUpDto> bus = new ArrayList<>();
        for(ExcelsDO excel : excels){
            // A new executor is built for each sheet from the Excel data source info.
            DsInfoDto dsInfoDto = dataSourceService.getExcelDs();
            SqlExecutor sqlExecutor = new SqlExecutor(dsInfoDto);
            String tableName = excel.getExcelSheetName();
            String cols = excel.getColNameArr();
            // Display names are matched to column definitions by position, so the comma-separated
            // list must hold at least as many names as the sheet has columns; index restarts at 0
            // for each sheet.
            String[] columns = cols.split("\\,");
            String tnick = excel.getExcelScreenName();
            List<ColumnDef> colDefs = sqlExecutor.getColumnDef(tableName);
            int index = 0;
            for(ColumnDef colDef : colDefs){
                BackUpDto bu = new BackUpDto();
                String code = colDef.getCode();
                // The code must hold an integer from its seventh character on, or
                // NumberFormatException aborts the whole call.
                int colId = Integer.parseInt(code.substring(6));
                // Id and data source id are -1 because no stored BackUpDO stands behind these
                // rows.
                bu.setId(-1);
                bu.setNick(columns[index++]);
                bu.setColumn(code);
                bu.setDataSourceId(-1);
                bu.setHasRef(null);
                bu.setTable(tableName);
                bu.setTnick(tnick);
                bu.setTshow(1);
                bu.setShow(1);
                int dataType = colDef.getDataType();
                // Data types 2, 3 and 5 map to type 0 and every other type to 1; type 4 alone sets
                // the date flag.
                if(dataType==2 || dataType==5 || dataType == 3){
                    bu.setType(0);
                }else{
                    bu.setType(1);
                }
                if(dataType==4){
                    bu.setIsDate(1);
                }else{
                    bu.setIsDate(0);
                }
                bus.add(bu);
            }
        }
        return bus;
    }
    @Override
    public int save(BackUpDto bu){
        // Returns the id of the entity the DAO returns from save, so a new row reports the id
        // assigned during the save.
        BackUpDO backUp = backUpDAO.save(toDO(bu));
        return backUp.getId();
    }



    private BackUpDto toDTO(BackUpDO bu){
        if(bu==null){
            return null;
        }
        BackUpDto backUp = new BackUpDto();
        backUp.setColumn(bu.getColumn());
        backUp.setDataSourceId(bu.getDataSourceId());
        backUp.setHasRef(bu.getHasRef());
        backUp.setId(bu.getId());
        backUp.setIsDate(bu.getIsDate());
        backUp.setNick(bu.getNick());
        backUp.setShow(bu.getShow());
        backUp.setTable(bu.getTable());
        backUp.setTnick(bu.getTnick());
        backUp.setTshow(bu.getTshow());
        backUp.setType(bu.getType());
        return backUp;
    }
    private BackUpDO toDO(BackUpDto bu){
        if(bu==null){
            return null;
        }
        BackUpDO backUp = new BackUpDO();
        backUp.setColumn(bu.getColumn());
        backUp.setDataSourceId(bu.getDataSourceId());
        backUp.setHasRef(bu.getHasRef());
        backUp.setId(bu.getId());
        backUp.setIsDate(bu.getIsDate());
        backUp.setNick(bu.getNick());
        backUp.setShow(bu.getShow());
        backUp.setTable(bu.getTable());
        backUp.setTnick(bu.getTnick());
        backUp.setTshow(bu.getTshow());
        backUp.setType(bu.getType());
        return backUp;
    }
}

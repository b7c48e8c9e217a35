/*
 * Repository for ExcelsDO sheets, filtered by project, sheet name and isDel; updateDel sets isDel
 * on one row by its id.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.ExcelsDO;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface ExcelsDAO extends CrudRepository<ExcelsDO, Integer> {
	/**
	 * This match ignores the project, so a sheet name used in two projects makes this
	 * single-result finder throw.
	 */
	public ExcelsDO findByExcelSheetNameAndIsDel(String excelsheetname,Integer isdel);
	
    public List<ExcelsDO> findByProjectIdAndExcelSheetNameAndIsDel(int projectid,String excelsheetname,int isdel);

    
    @Modifying
    @Query("update ExcelsDO a set a.isDel = ?1 where a.id = ?2")
    public int updateDel(int isDel, int id);
    
    public List<ExcelsDO> findByProjectIdAndIsDel(int projectid,int isdel);
}

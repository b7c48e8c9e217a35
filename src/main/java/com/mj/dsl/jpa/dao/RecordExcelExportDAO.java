/*
 * Repository for RecordExcelExportDO by Integer id, with only the inherited CRUD operations.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.RecordExcelExportDO;

import org.springframework.data.repository.CrudRepository;

public interface RecordExcelExportDAO extends CrudRepository<RecordExcelExportDO, Integer> {
}

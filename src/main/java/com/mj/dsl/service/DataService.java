/*
 * Declares one operation, metadata migration for a data source, reported through AjaxResult.
 */
package com.mj.dsl.service;

import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.util.AjaxResult;

public interface DataService {

    AjaxResult<String> migrateMetaData(DsInfoDto dsInfoDto);
}

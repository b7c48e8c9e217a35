/*
 * Runs one query as a Callable task: each call builds a new SqlExecutor from the stored DsInfoDto
 * and returns every row, because limit 0 means no row cap.
 */
package com.mj.dsl.olap.sql;

import com.mj.dsl.dto.DsInfoDto;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SqlCallable implements Callable<List<Map<String, Object>>>{

	private DsInfoDto ds;
	
	private String sql;
	
    public SqlCallable(String sql,DsInfoDto ds)  
    {  
    	this.ds = ds;
    	this.sql = sql;
    }  
  
    @Override  
    public List<Map<String, Object>> call() throws Exception {  
    	SqlExecutor exe = new SqlExecutor(ds);
    	return exe.execute(sql, 0);
    }  
}

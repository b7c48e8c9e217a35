/*
 * Lets a connection test run as a Callable task: call returns true when isConnectSuccess
 * completes, and any failure reaches the caller as that exception.
 */
package com.mj.dsl.olap.sql;

import java.util.concurrent.Callable;

public class DBConnectCallable implements Callable<Boolean>{

	private SqlExecutor sqlExecutor;
	
    public DBConnectCallable(SqlExecutor sqlExecutor)  
    {  
    	this.sqlExecutor = sqlExecutor;
    }  
  
    @Override  
    public Boolean call() throws Exception {  
     	sqlExecutor.isConnectSuccess();
        return true;  
    }  
}

/*
 * Tests a database connection by running DBConnectCallable on a SqlExecutor in a background thread
 * and reporting success or an ExecuteSqlException. The caller always blocks for a fixed five
 * seconds before the result is checked.
 */
package com.mj.dsl.service.impl;

import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.exception.ExecuteSqlException;
import com.mj.dsl.olap.sql.DBConnectCallable;
import com.mj.dsl.olap.sql.SqlExecutor;
import com.mj.dsl.service.ExecutorService;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("executorService")
public class ExecutorServiceImpl implements ExecutorService{

    private static Logger log = LoggerFactory.getLogger(ExecutorServiceImpl.class);

    /**
     * Cached pool shared by all calls; it creates threads on demand and reuses idle ones.
     */
    private java.util.concurrent.ExecutorService executor = Executors.newCachedThreadPool();


    /**
     * 测试数据库连接
     */
    @Override
    public boolean dbConnect(DsInfoDto ds) throws ExecuteSqlException {
        try {
            SqlExecutor sqlExecutor = new SqlExecutor(ds);
            Future<Boolean> future = executor.submit(new DBConnectCallable(sqlExecutor));

            // Always waits the full five seconds even if the check finishes sooner; an unfinished
            // task or a false result counts as a timeout.
            Thread.sleep(5000L);  // 5s
            if (future.isDone() && future.get()) {
                return true;
            } else {
                throw new ExecuteSqlException("连接数据库超时.");
            }

        } catch (ExecutionException e) {
            log.error("thread pool error.", e);
            throw new ExecuteSqlException("线程池错误:" + e.getMessage());
        } catch (InterruptedException e) {
            log.error("thread sleep error.", e);
            throw new ExecuteSqlException("线程错误：" + e.getMessage());
        } catch (ExecuteSqlException e) {
            log.error("exec sql error.", e);
            throw new ExecuteSqlException("执行sql错误：" + e.getMessage());
        } catch (Exception e) {
            log.error("异常错误：", e);
            throw new ExecuteSqlException("异常错误：" + e.getMessage());
        }
    }
}

package com.mj.dsl.service;

import com.mj.dsl.dto.DsInfoDto;
import com.mj.dsl.exception.ExecuteSqlException;

public interface ExecutorService {

    /**
     * 测试数据库是否可以连通
     *
     * @param dsInfoDto 要连接的数据库信息
     * @return 是否可以连通
     */
    boolean dbConnect(DsInfoDto dsInfoDto) throws ExecuteSqlException;

}

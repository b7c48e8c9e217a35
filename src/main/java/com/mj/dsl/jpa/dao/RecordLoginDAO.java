/*
 * Repository for RecordLoginDO rows; findByUid lists every row for one user id, or an empty list
 * when there are none.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.RecordLoginDO;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface RecordLoginDAO  extends CrudRepository<RecordLoginDO, Integer> {
  public List<RecordLoginDO> findByUid(Integer uid);
}

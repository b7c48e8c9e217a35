/*
 * Repository for ProjectDO keyed by the composite ProjectPK, so the inherited lookups by id need a
 * full ProjectPK. The finders filter by project id, owner uid, name and isDel.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.dto.ProjectPK;
import com.mj.dsl.jpa.domain.ProjectDO;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface ProjectDAO extends CrudRepository<ProjectDO, ProjectPK> {
    List<ProjectDO> findByProjectIdAndIsDel(int projectId, int isDel);

    List<ProjectDO> findByUidAndIsDel(Integer uid, Integer isDel);

    ProjectDO findByProjectNameAndUidAndIsDel(String projectName, Integer uid, Integer isDel);
    
    ProjectDO findByProjectIdAndUidAndIsDel(int projectId,int uid , int isDel);
    
    /**
     * Returns the largest projectId over all rows, deleted ones included, or null when the table
     * is empty, so a caller adding 1 must check for null first.
     */
    @Query("SELECT MAX(p.projectId) from ProjectDO p")
    Integer findLastId();

    @Modifying
    @Query("update ProjectDO a set a.projectName = ?1 where a.projectId = ?2")
    int updateName(String projectName,Integer projectId);
}

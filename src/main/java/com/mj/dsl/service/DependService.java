/*
 * Declares storage of dependency links inside a project, each keyed by an object type and id plus
 * a depend type and id, with lookups from either side and several delete paths that return Long.
 */
package com.mj.dsl.service;

import com.mj.dsl.dto.DependDto;

import java.util.List;

public interface DependService {
    /**
     * 根据dependType,dependId返回objectIds
     */
    List<DependDto> selectByDependTypeAndDependId(Integer dependType,Long dependId);

    List<DependDto> selectByTypeAndObjectId(Integer type,Long objectId);

    Long save(Long projectId, Integer objectType, Long objectId, Integer dependType, Long dependId);

    Long deleteByTypeAndObjectId(Integer type,Long objectId);

    Long deleteByProjectIdAndDependId(Long projectId, Long dependId);

    Long deleteByprojectId(Long projectId);

    Long deleteByObjectIdAndTypeAndDependType(Long objectId, Integer objectType, Integer dependType);

    Long updateAndSave(Long projectId, Long objectId, Long dependId, Integer type, Integer dependType);

    Long deleteByDependId(Long dependId);

}

/*
 * Repository for DependDO rows matched on project, object, type and a depend id or depend type.
 * The single-result finders return null on no match and throw if several rows match. The list
 * finders return an empty list when nothing matches.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.DependDO;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface DependDAO extends CrudRepository<DependDO, Integer> {
	/**
	 * This finder takes dependId as a Long, while findByDependTypeAndDependId and findByDependId
	 * take an Integer.
	 */
	public DependDO findByProjectIdAndObjectIdAndTypeAndDependId(Integer projectId, Integer objectId, Integer type,
			Long dependId);

	public DependDO findByProjectIdAndObjectIdAndTypeAndDependType(Integer projectId, Integer objectId, Integer type,
			Integer dependType);
	
	public DependDO findByObjectIdAndTypeAndDependType(Integer objectId, Integer type,
			Integer dependType);

	public List<DependDO> findByDependTypeAndDependId(Integer dependType, Integer dependId);
	
	public List<DependDO> findByTypeAndObjectId(Integer type, Integer objectId);
	
	public List<DependDO> findByProjectId(Integer projectId);

	public List<DependDO> findByDependId(Integer dependId);
}

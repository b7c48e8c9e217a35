package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.SharedObjectDO;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface SharedObjectDAO  extends CrudRepository<SharedObjectDO, Long> {
	public List<SharedObjectDO> findByOwner(Integer owner);
	
	/**
	 * Returns null for an unknown short URL and throws if the value is shared.
	 */
	public SharedObjectDO findByShortUrl(String shortUrl);
	
	public List<SharedObjectDO> findByProjectId(Integer projectId);

	/**
	 * Adds one view in the database, so views counted at the same time are all kept.
	 */
	@Modifying
	@Query("update SharedObjectDO a set a.pv = a.pv + 1 where a.id = ?1")
	public int increasePv(Long id);
}

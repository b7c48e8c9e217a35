/*
 * Spring service that reads, creates and deletes shared-object records through SharedObjectDAO,
 * handing callers SharedObjectDto copies built by toDTO. Both lookups return null, not an empty
 * result, when nothing matches, so callers must check for null. Page-view counting does two things
 * in one transaction: it bumps the caller's DTO in memory and asks the DAO to increment the stored
 * count by id.
 */
package com.mj.dsl.service.impl;

import com.mj.dsl.dto.SharedObjectDto;
import com.mj.dsl.jpa.dao.SharedObjectDAO;
import com.mj.dsl.jpa.domain.SharedObjectDO;
import com.mj.dsl.service.SharedService;
import com.mj.dsl.util.ArrayListUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("SharedService")
public class SharedServiceImpl implements SharedService {

	@Autowired
	private SharedObjectDAO sharedObjectDAO;

	@Override
	public List<SharedObjectDto> selectByOwner(Integer owner) {
		List<SharedObjectDO> sharedDOs = this.sharedObjectDAO.findByOwner(owner);
		// Returns null instead of an empty list whenever ArrayListUtil.isBlank judges the DAO
		// result blank.
		if (ArrayListUtil.isBlank(sharedDOs)) {
			return null;
		}
		ArrayList<SharedObjectDto> shareds = new ArrayList<SharedObjectDto>();
		for (SharedObjectDO sharedDO : sharedDOs) {
			shareds.add(toDTO(sharedDO));
		}
		return shareds;
	}

	@Override
	public SharedObjectDto selectByShortUrl(String shortUrl) {
		SharedObjectDO shared = this.sharedObjectDAO.findByShortUrl(shortUrl);
		if (shared == null) {
			return null;
		}
		return toDTO(shared);
	}
	
	/**
	 * Copies all nine fields one to one; a field added to both types must also be added here, or
	 * it never reaches callers.
	 */
	private SharedObjectDto toDTO(SharedObjectDO sharedDO) {
		SharedObjectDto shared = new SharedObjectDto();
		shared.setId(sharedDO.getId());
		shared.setObjectId(sharedDO.getObjectId());
		shared.setOwner(sharedDO.getOwner());
		shared.setPv(sharedDO.getPv());
		shared.setShortUrl(sharedDO.getShortUrl());
		shared.setGmtCreate(sharedDO.getGmtCreate());
		shared.setName(sharedDO.getName());
		shared.setType(sharedDO.getType());
		shared.setProjectId(sharedDO.getProjectId());
		return shared;
	}

	private SharedObjectDO toDO(SharedObjectDto sharedDto) {
		SharedObjectDO shared = new SharedObjectDO();
		shared.setGmtCreate(sharedDto.getGmtCreate());
		shared.setId(sharedDto.getId());
		shared.setObjectId(sharedDto.getObjectId());
		shared.setOwner(sharedDto.getOwner());
		shared.setPv(sharedDto.getPv());
		shared.setShortUrl(sharedDto.getShortUrl());
		shared.setName(sharedDto.getName());
		shared.setType(sharedDto.getType());
		shared.setProjectId(sharedDto.getProjectId());
		return shared;
	}

	@Override
	public Integer save(Integer objectId, String shortUrl, Integer owner, String name, Integer type, Integer projectId) {
		SharedObjectDO shared = new SharedObjectDO();
		// The id stays null and pv starts at 0, so each call builds a new record stamped with the
		// current time.
		shared.setId(null);
		shared.setObjectId(objectId);
		shared.setOwner(owner);
		shared.setShortUrl(shortUrl);
		shared.setGmtCreate(new Date());
		shared.setPv(0L);
		shared.setName(name);
		shared.setType(type);
		shared.setProjectId(projectId);
		this.sharedObjectDAO.save(shared);
		// Returns the objectId that was passed in, not the id of the saved record.
		return objectId;
	}

	@Override
	@Transactional
	public Long increasePv(SharedObjectDto sharedDto) {
		if (sharedDto == null) {
			return null;
		}
		// Returns the count from before the increment: with pv 5 the DTO becomes 6 and 5 is
		// returned. The database increment goes by id and does not use the DTO's value.
		Long pv = sharedDto.getPv();
		sharedDto.setPv(pv.longValue() + 1);
		this.sharedObjectDAO.increasePv(sharedDto.getId());
		return pv;
	}

	@Override
	public Long delete(Long id) {
		this.sharedObjectDAO.delete(id);
		return id;
	}

	@Override
	public Integer deleteByProjectId(Integer projectId) {
		// Every record of the project is loaded and deleted one at a time; the method returns null
		// when there are none, else the projectId.
		List<SharedObjectDO> shareds = this.sharedObjectDAO.findByProjectId(projectId);
		if (ArrayListUtil.isBlank(shareds)) {
			return null;
		}
		for (SharedObjectDO shared : shareds) {
			this.sharedObjectDAO.delete(shared);
		}
		return projectId;
	}

}

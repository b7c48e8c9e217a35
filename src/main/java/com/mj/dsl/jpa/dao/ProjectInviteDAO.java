/*
 * Repository for ProjectInviteDO, looked up by a String sendeeId; returns null when no invite
 * matches.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.ProjectInviteDO;

import org.springframework.data.repository.CrudRepository;

public interface ProjectInviteDAO extends CrudRepository<ProjectInviteDO, Integer> {
	public ProjectInviteDO findBySendeeId(String sendeeId);
}

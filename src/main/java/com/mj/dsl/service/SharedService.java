/*
 * Declares shared objects that are stored with a short URL, owner, name, type and project, found
 * by owner or short URL, and deleted by id or project.
 */
package com.mj.dsl.service;

import com.mj.dsl.dto.SharedObjectDto;

import java.util.List;

public interface SharedService {
    List<SharedObjectDto> selectByOwner(Integer id);

    SharedObjectDto selectByShortUrl(String address);

    Integer save(Integer objectId, String shortUrl, Integer owner, String name, Integer type, Integer projectId);

    Long increasePv(SharedObjectDto sharedObjectDto);

    Long delete(Long id);

    Integer deleteByProjectId(Integer id);
}

package com.mj.dsl.service;

import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.dto.ProjectDto;

import java.util.List;

/**
 * Projects with invited members. Each member has a numeric level.
 */
public interface ProjectService {
    Integer delete(Integer id);

    Integer delete(ProjectDto projectDto);

    List<ProjectDto> selectProjectsByUserId(Integer id);

    ProjectDto selectByProjectIdAndUid(Integer id, int uid);

    ProjectDto selectByProjectNameAndUid(String name, Integer id);

    /**
     * isFile and paths are ints, and backup is a boxed Integer that may be null.
     */
    int save(String name, int isFile, int paths, int uid, Integer backup);

    int saveInvite(int uid, int userId, int type, int level);

    ProjectDto save(ProjectDto projectDto);

    List<JSONObject> selectMembers(int projectId);

    int deleteMember(int id, int userId);

    /**
     * id and userId identify the project member whose level changes.
     */
    int updateMemberLevel(int id, int userId, int level);

    String updateName(Integer uid, String ip);

}

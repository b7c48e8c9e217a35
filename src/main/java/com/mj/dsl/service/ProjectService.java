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

    ProjectDto selectByProjectIdAndUid(Integer projectId, int uid);

    ProjectDto selectByProjectNameAndUid(String projectName, Integer uid);

    /**
     * isExcel and level are ints, and loginId is a boxed Integer that may be null.
     */
    int save(String projectName, int uid, int isExcel, int level, Integer loginId);

    int saveInvite(int uid, int projectId, int level, int sendeeId);

    ProjectDto save(ProjectDto projectDto);

    List<JSONObject> selectMembers(int projectId);

    int deleteMember(int projectId, int uid);

    /**
     * projectId and uid identify the project member whose level changes.
     */
    int updateMemberLevel(int projectId, int level, int uid);

    String updateName(Integer projectId, String projectName);

}

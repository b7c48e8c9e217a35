/*
 * Carries one user's membership in a project: projectId together with uid names the row, the same
 * pair that ProjectPK compares. The other fields hold the project name, a creation time, the isDel
 * and isExcel flags, a level and a loginId, all boxed and null until set.
 */
package com.mj.dsl.dto;

/**
 * Request/response carrier for a project membership.
 */
public class ProjectDto {
    /**
     * Repeats across members of the same project, so only the pair with uid identifies one
     * membership.
     */
    private Integer projectId;

    private Integer uid;

    private String projectName;

    private Integer ctime;

    private Integer isDel;

    private Integer isExcel;

    private Integer level;

    private Integer loginId;

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Integer getCtime() {
        return ctime;
    }

    public void setCtime(Integer ctime) {
        this.ctime = ctime;
    }

    public Integer getIsDel() {
        return isDel;
    }

    public void setIsDel(Integer isDel) {
        this.isDel = isDel;
    }

    public Integer getIsExcel() {
        return isExcel;
    }

    public void setIsExcel(Integer isExcel) {
        this.isExcel = isExcel;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getLoginId() {
        return loginId;
    }

    public void setLoginId(Integer loginId) {
        this.loginId = loginId;
    }
}

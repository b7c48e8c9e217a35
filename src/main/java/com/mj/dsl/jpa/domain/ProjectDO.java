/*
 * JPA entity for mj_project with a composite key. The two @Id fields must match the fields of
 * ProjectPK, which the provider uses as the id type when finding a row by key. Neither half is
 * generated, so both projectId and uid have to be set before a save.
 */
package com.mj.dsl.jpa.domain;

import com.mj.dsl.dto.ProjectPK;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * One membership of a user in a project: the key is projectId and uid together, so a
 * project has one row per member, with the member's level.
 */
@Entity
@Table(name = "mj_project")
@IdClass(ProjectPK.class)
public class ProjectDO {
    @Id
    private Integer projectId;

    @Id
    private Integer uid;

    private String projectName;

    /**
     * The creation time is an Integer, not a Date, so its unit is whatever the writing code puts
     * in.
     */
    private Integer ctime;

    private Integer isDel;

    private Integer isExcel;

    /**
     * The backticks make the provider quote the column name in the SQL it sends, so the name is
     * read as an identifier and not as a keyword.
     */
    @Column(name = "`level`")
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

/*
 * Maps mj_project_main and is written only through its setters. projectId is the key and is not
 * generated, so it must be set before a save, and there is one row per project id.
 */
package com.mj.dsl.jpa.domain;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The package of a project (one row per project).
 */
@Entity
@Table(name = "mj_project_main")
public class ProjectMainDO {
    @Id
    private Integer projectId;

    /**
     * Both dates are stored as timestamps with the time of day; endDate is set apart from
     * createDate, so the caller decides the span between them.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    private Integer isDel;

    private Integer packageId;

    private Integer projectUserNum;

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setIsDel(Integer isDel) {
        this.isDel = isDel;
    }

    public void setPackageId(Integer packageId) {
        this.packageId = packageId;
    }

    public void setProjectUserNum(Integer projectUserNum) {
        this.projectUserNum = projectUserNum;
    }
}

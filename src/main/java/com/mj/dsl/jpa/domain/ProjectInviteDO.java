/*
 * Maps mj_project_invite: the invite is built through setters and saved. After the save, getId
 * returns the key the database assigned, and it is the only value that can be read from the
 * object.
 */
package com.mj.dsl.jpa.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An invitation of a user into a project.
 */
@Entity
@Table(name = "mj_project_invite")
public class ProjectInviteDO {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String code;

    /**
     * The backticks make the provider quote the column name so it is not read as a keyword.
     */
    @Column(name = "`level`")
    private Integer level;

    private Integer projectId;

    private Integer uid;

    private Integer valid;

    /**
     * Unlike the Integer ctime of the other entities here, this one is a full timestamp with date
     * and time of day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date ctime;

    private Integer sendeeId;

    public Integer getId() {
        return id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public void setValid(Integer valid) {
        this.valid = valid;
    }

    public void setCtime(Date ctime) {
        this.ctime = ctime;
    }

    public void setSendeeId(Integer sendeeId) {
        this.sendeeId = sendeeId;
    }
}

/*
 * Maps mj_shared_object with a getter and a setter for every field, so the object can be read,
 * changed and saved back as a whole. The id is a Long from the database's identity column, and pv
 * is a Long as well, so a count beyond the Integer range still fits.
 */
package com.mj.dsl.jpa.domain;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A shared object (a board) reached through its short URL; pv counts the views.
 */
@Entity
@Table(name = "mj_shared_object")
public class SharedObjectDO {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Integer objectId;

    private Integer owner;

    /**
     * A boxed Long: a row whose column is empty reads back as null, so code that adds to it needs
     * a null check first.
     */
    private Long pv;

    /**
     * Stored as plain text; this class does nothing to build the value or to keep it unique.
     */
    private String shortUrl;

    /**
     * Nothing here fills this on insert; it holds whatever the caller set.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date gmtCreate;

    private String name;

    private Integer type;

    private Integer projectId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getObjectId() {
        return objectId;
    }

    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public Integer getOwner() {
        return owner;
    }

    public void setOwner(Integer owner) {
        this.owner = owner;
    }

    public Long getPv() {
        return pv;
    }

    public void setPv(Long pv) {
        this.pv = pv;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public Date getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtCreate(Date gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }
}

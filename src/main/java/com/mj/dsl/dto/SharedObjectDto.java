/*
 * Carries a shared object: the id of the object it points to, that object's type code, owner,
 * project, a name, a shortUrl, a pv count and a creation time. The class only holds values. The
 * getter returns the stored Date itself, so a caller that changes that Date also changes this
 * object.
 */
package com.mj.dsl.dto;

import java.util.Date;

/**
 * Request/response carrier for a shared object.
 */
public class SharedObjectDto {
    private Long id;

    private Integer objectId;

    private Integer owner;

    /**
     * Long, unlike the Integer ids, so the count can grow past 2147483647.
     */
    private Long pv;

    private String shortUrl;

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

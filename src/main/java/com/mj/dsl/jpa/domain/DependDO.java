/*
 * JPA entity for table mj_depend, one row per dependency inside projectId, with id generated on
 * insert. The class offers setters only, so code can build and save a row. On load, JPA fills the
 * fields directly through field access, since @Id is on a field.
 */
package com.mj.dsl.jpa.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A dependency of an object (type, objectId) on another (dependType, dependId).
 */
@Entity
@Table(name = "mj_depend")
public class DependDO {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private Integer projectId;

    private Integer objectId;

    private Integer type;

    private Integer dependId;

    private Integer dependType;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setDependId(Integer dependId) {
        this.dependId = dependId;
    }

    public void setDependType(Integer dependType) {
        this.dependType = dependType;
    }
}

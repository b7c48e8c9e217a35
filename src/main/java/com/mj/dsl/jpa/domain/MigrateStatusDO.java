/*
 * Maps mj_migrate_status; status is the only field that can be read back, while type and date are
 * written through setters before a save.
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
 * The state of one migration job (type); status 1 means done.
 */
@Entity
@Table(name = "mj_migrate_status")
public class MigrateStatusDO {
    /**
     * Assigned by the database's identity column on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private Integer type;

    private Integer status;

    @Temporal(TemporalType.TIMESTAMP)
    private Date date;

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}

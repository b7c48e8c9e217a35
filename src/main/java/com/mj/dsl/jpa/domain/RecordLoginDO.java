/*
 * Maps mj_record_login; the row is filled through setters, and only id and ltime can be read back
 * from it.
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
 * One login of a user.
 */
@Entity
@Table(name = "mj_record_login")
public class RecordLoginDO {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String email;

    private String uname;

    private Integer uid;

    /**
     * Kept as a String rather than a number, so whatever text the caller writes is stored as it
     * is.
     */
    private String timeGap;

    @Temporal(TemporalType.TIMESTAMP)
    private Date ltime;

    private String ip;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public void setTimeGap(String timeGap) {
        this.timeGap = timeGap;
    }

    public Date getLtime() {
        return ltime;
    }

    public void setLtime(Date ltime) {
        this.ltime = ltime;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}

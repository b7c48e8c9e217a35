/*
 * Maps mj_user. Because @Id sits on a field, the provider reads and writes the fields directly, so
 * getter names such as getuType play no part in the mapping. Company, industry, area, provider,
 * role, privateCode, fromType and ctime have setters alone and are only written through this
 * class; the other fields can also be read.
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
 * An account, keyed by the generated uid.
 */
@Entity
@Table(name = "mj_user")
public class UserDO {
    /**
     * The key comes from the database's identity column on insert, so it is null on a new object
     * until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer uid;

    private String email;

    private String uname;

    /**
     * Held exactly as the caller gives it; this class does no transformation of the value.
     */
    private String password;

    private String cell;

    /**
     * The accessors are named getuType and setuType, the form JavaBeans introspection expects for
     * a property whose second letter is upper case; renaming them would change the property name
     * that such tools see.
     */
    private Integer uType;

    private String company;

    /**
     * This is an Integer, while registTime and expireTime are full timestamps with the time of
     * day.
     */
    private Integer ctime;

    @Temporal(TemporalType.TIMESTAMP)
    private Date registTime;

    @Temporal(TemporalType.TIMESTAMP)
    private Date expireTime;

    private String industry;

    /**
     * isDel and isActive are boxed Integers, so an unset column reads back as null rather than
     * zero.
     */
    private Integer isDel;

    private String privateCode;

    private String area;

    private String provider;

    private String ipAddr;

    private String role;

    private Integer isActive;

    private Integer fromType;

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public Integer getuType() {
        return uType;
    }

    public void setuType(Integer uType) {
        this.uType = uType;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCtime(Integer ctime) {
        this.ctime = ctime;
    }

    public Date getRegistTime() {
        return registTime;
    }

    public void setRegistTime(Date registTime) {
        this.registTime = registTime;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public Integer getIsDel() {
        return isDel;
    }

    public void setIsDel(Integer isDel) {
        this.isDel = isDel;
    }

    public void setPrivateCode(String privateCode) {
        this.privateCode = privateCode;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Integer getIsActive() {
        return isActive;
    }

    public void setIsActive(Integer isActive) {
        this.isActive = isActive;
    }

    public void setFromType(Integer fromType) {
        this.fromType = fromType;
    }
}

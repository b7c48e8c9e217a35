/*
 * Carries a user's profile between page and service: identity and contact fields, uType and role,
 * registration and expiry times, the isDel and isActive flags, and the client address. Seven of
 * the fields have getters but no setters in this class: company, ctime, industry, privateCode,
 * area, provider and role. Through its methods they can only be read, and they stay null unless
 * filled by direct field access.
 */
package com.mj.dsl.dto;

import java.util.Date;

/**
 * Request/response carrier for a user.
 */
public class UserDto {
    private Integer uid;

    private String email;

    private String uname;

    private String password;

    private String cell;

    /**
     * The accessors are spelled getuType and setuType; bean tools derive the property name uType
     * from that spelling, so renaming the accessors changes the property name used in JSON.
     */
    private Integer uType;

    private String company;

    /**
     * An Integer, while registTime and expireTime are java.util.Date; this class converts nothing
     * between the two kinds of time.
     */
    private Integer ctime;

    /**
     * The setter stores the given Date and the getter returns that same object, so a later change
     * to it by either side is visible to the other.
     */
    private Date registTime;

    private Date expireTime;

    private String industry;

    private Integer isDel;

    private String privateCode;

    private String area;

    private String provider;

    private String ipAddr;

    private String role;

    private Integer isActive;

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

    public String getCompany() {
        return company;
    }

    public Integer getCtime() {
        return ctime;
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

    public String getIndustry() {
        return industry;
    }

    public Integer getIsDel() {
        return isDel;
    }

    public void setIsDel(Integer isDel) {
        this.isDel = isDel;
    }

    public String getPrivateCode() {
        return privateCode;
    }

    public String getArea() {
        return area;
    }

    public String getProvider() {
        return provider;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getRole() {
        return role;
    }

    public Integer getIsActive() {
        return isActive;
    }

    public void setIsActive(Integer isActive) {
        this.isActive = isActive;
    }
}

/*
 * Connection settings entered for a data source: a name, a dbType code, host and port, a user and
 * password, the database name, and cashDuration. Every field is boxed or a String and stays null
 * until set.
 */
package com.mj.dsl.dto;

/**
 * Connection settings of a data source.
 */
public class DsInfoDto {
    private String dataSourceName;

    private Integer dbType;

    private String host;

    /**
     * Boxed, so a missing port is null, and unboxing it into an int throws NullPointerException.
     */
    private Integer port;

    private String dbUser;

    private String dbPassword;

    private String dbName;

    /**
     * Kept as a String, so parsing it into a number or a duration happens wherever it is read.
     */
    private String cashDuration;

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public Integer getDbType() {
        return dbType;
    }

    public void setDbType(Integer dbType) {
        this.dbType = dbType;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getDbUser() {
        return dbUser;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getCashDuration() {
        return cashDuration;
    }

    public void setCashDuration(String cashDuration) {
        this.cashDuration = cashDuration;
    }
}

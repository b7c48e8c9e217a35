/*
 * JPA entity for table mj_chart_json: json and config are each mapped with @Lob for long text, id
 * is generated on insert, and chartId ties the row to a ChartDO by value only.
 */
package com.mj.dsl.jpa.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * The query (json) and the stored result (config) of a chart.
 */
@Entity
@Table(name = "mj_chart_json")
public class ChartJsonDO {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private Integer chartId;

    @Lob
    private String json;

    @Lob
    private String config;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * chartId has a setter and no getter; JPA still reads the value through the field, since the
     * mapping uses field access.
     */
    public void setChartId(Integer chartId) {
        this.chartId = chartId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}

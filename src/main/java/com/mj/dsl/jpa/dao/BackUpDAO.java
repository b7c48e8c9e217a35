/*
 * Spring Data repository for BackUpDO rows keyed by an Integer id. Derived finders look rows up by
 * data source, table, column and tshow. The @Modifying JPQL updates set nick, tnick, show or tshow
 * either on one row by id or on every row of one data source's table. Each update needs a running
 * transaction, returns the number of rows changed and goes straight to the database without
 * refreshing entities already loaded.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.BackUpDO;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface BackUpDAO extends CrudRepository<BackUpDO, Integer> {
    @Modifying
    @Query("update BackUpDO a set a.nick = ?1 where a.id = ?2")
    public int updateNick(String nick, int id);

    @Modifying
    @Query("update BackUpDO a set a.tnick = ?1 where a.id = ?2")
    public int updateTnick(String tNick, int id);

    @Modifying
    @Query("update BackUpDO a set a.show = ?1 where a.id = ?2")
    public int updatetShow(int show, int id);

    @Modifying
    @Query("update BackUpDO a set a.tshow = ?1 where a.id = ?2")
    public int updatetTshow(int tShow, int id);

    /**
     * Bulk form: sets the same tnick on every row with this data source and table, and returns 0
     * when none match.
     */
    @Modifying
    @Query("update BackUpDO a set a.tnick=:tnick where a.dataSourceId=:dataSourceId and a.table=:table")
    int updateTnick(@Param("tnick") String tnick, @Param("dataSourceId") int dataSourceId, @Param("table") String table);

    @Modifying
    @Query("update BackUpDO a set a.tshow=:visible where a.dataSourceId=:dataSourceId and a.table=:table")
    int updateTshow(@Param("visible") int visible, @Param("dataSourceId") int dataSourceId, @Param("table") String table);

    List<BackUpDO> findByDataSourceIdAndTable(int dataSourceId, String table);

    public List<BackUpDO> findByDataSourceIdAndTableAndTshow(int dataSourceId, String table,int tshow);

    public List<BackUpDO> findByDataSourceId(int dataSourceId);

    /**
     * Returns one row or null; Spring Data throws if several rows match.
     */
    public BackUpDO findByDataSourceIdAndTableAndColumn(int dataSourceId, String table, String column);
}

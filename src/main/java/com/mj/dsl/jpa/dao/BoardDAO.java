/*
 * Repository for BoardDO keyed by an Integer boardId. Its finders filter by project, name and the
 * isDel flag, and updateDel sets that flag on one board rather than removing the row, returning
 * the number of rows changed.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.BoardDO;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface BoardDAO extends CrudRepository<BoardDO, Integer> {
    List<BoardDO> findByProjectIdAndIsDel(int projectId, int isDel);

    List<BoardDO> findByProjectIdAndBoardNameAndIsDel(int projectId, String boardName, int isDel);

    @Modifying
    @Query("update BoardDO a set a.isDel = ?1 where a.boardId = ?2")
    int updateDel(int isDel, int boardId);
}

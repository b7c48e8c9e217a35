/*
 * Repository for UserDO keyed by uid, with lookups by email, cell and email with password. It also
 * has a paged findAll and an updateIsDel that sets isDel on one user.
 */
package com.mj.dsl.jpa.dao;

import com.mj.dsl.jpa.domain.UserDO;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface UserDAO extends CrudRepository<UserDO, Integer> {
    List<UserDO> findByEmail(String Email);

    List<UserDO> findByCell(String Cell);

    /**
     * The password is matched exactly as passed, so callers must give it in the same form it is
     * stored.
     */
    UserDO findByEmailAndPassword(String email, String password);

    @Modifying
    @Query("update UserDO a set a.isDel = ?1 where a.uid = ?2")
    int updateIsDel(int isDel, int accountId);

    /**
     * Returns one page of users in the Pageable's size and sort, along with the total count.
     */
    Page<UserDO> findAll(Pageable page);
}

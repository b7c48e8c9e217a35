/*
 * Saves one user with a random email and cell number and checks each finder on exact values. It
 * then soft-deletes the user through the counted update and reads the flag back after clearing the
 * persistence context.
 */
package com.mj.dsl.jpa.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mj.WebTestBase;
import com.mj.dsl.jpa.domain.UserDO;

import java.util.Random;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/** UserDAO against MariaDB; the test's rows roll back. */
@Transactional
public class UserDaoTest extends WebTestBase {

	@Autowired
	private UserDAO users;
	@PersistenceContext
	private EntityManager em;

	@Test
	public void findersAndSoftDelete() {
		String key = "dao" + new Random().nextInt(1000000);
		UserDO u = new UserDO();
		u.setEmail(key + "@t.t");
		u.setCell(key);
		u.setPassword("pw");
		u.setIsDel(0);
		int uid = users.save(u).getUid();
		assertEquals(uid, (int) users.findByEmail(key + "@t.t").get(0).getUid());
		// A prefixed address must not match, so the lookup compares the whole email.
		assertTrue(users.findByEmail("x" + key + "@t.t").isEmpty());
		assertEquals(1, users.findByCell(key).size());
		assertEquals(uid, (int) users.findByEmailAndPassword(key + "@t.t", "pw").getUid());
		assertNull(users.findByEmailAndPassword(key + "@t.t", "x"));
		assertEquals(1, users.updateIsDel(1, uid));
		// Clearing makes findOne read the updated flag from the table instead of returning the
		// entity saved above.
		em.clear();
		assertEquals(1, (int) users.findOne(uid).getIsDel());
	}
}

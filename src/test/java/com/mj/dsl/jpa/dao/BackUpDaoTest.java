/*
 * Checks BackUpDAO's update queries and finders on rows saved under a random negative data source
 * id. Each test runs in a transaction that is rolled back afterwards.
 */
package com.mj.dsl.jpa.dao;

import static org.junit.Assert.assertEquals;

import com.mj.WebTestBase;
import com.mj.dsl.jpa.domain.BackUpDO;

import java.util.Random;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/** BackUpDAO (metadata rows of a data source's columns) against MariaDB; each test's rows roll back. */
@Transactional
public class BackUpDaoTest extends WebTestBase {

	/**
	 * Falls between -600000 and -699999, set once when the class loads.
	 */
	private static final int DS = -(600000 + new Random().nextInt(100000));

	@Autowired
	private BackUpDAO backUps;
	@PersistenceContext
	private EntityManager em;

	private int row(String table, String column) {
		BackUpDO bu = new BackUpDO();
		bu.setDataSourceId(DS);
		bu.setTable(table);
		bu.setColumn(column);
		// The id comes from the saved entity.
		return backUps.save(bu).getId();
	}

	@Test
	public void updatesOfOneRow() {
		int id = row("t", "a");
		BackUpDO bu = backUps.findByDataSourceIdAndTableAndColumn(DS, "t", "a");
		// Checks the values a newly saved row holds for show, tshow, isDate and hasRef.
		assertEquals("1 1 0 0", bu.getShow() + " " + bu.getTshow() + " " + bu.getIsDate() + " " + bu.getHasRef());
		assertEquals(1, backUps.updateNick("n", id));
		assertEquals(1, backUps.updateTnick("tn", id));
		assertEquals(1, backUps.updatetShow(0, id));
		assertEquals(1, backUps.updatetTshow(0, id));
		// Update queries bypass the persistence context, so it is cleared and findOne reads the
		// stored row.
		em.clear();
		bu = backUps.findOne(id);
		assertEquals("n tn 0 0", bu.getNick() + " " + bu.getTnick() + " " + bu.getShow() + " " + bu.getTshow());
	}

	@Test
	public void updatesOfATableAndFinders() {
		row("t", "a");
		row("t", "b");
		row("u", "c");
		// Two rows of table t; the row of table u stays untouched.
		assertEquals(2, backUps.updateTnick("T", DS, "t"));
		assertEquals(2, backUps.updateTshow(0, DS, "t"));
		em.clear();
		assertEquals(3, backUps.findByDataSourceId(DS).size());
		assertEquals(2, backUps.findByDataSourceIdAndTableAndTshow(DS, "t", 0).size());
		assertEquals(1, backUps.findByDataSourceIdAndTableAndTshow(DS, "u", 1).size());
		// Both rows of t carry "T", so either index shows it.
		assertEquals("T", backUps.findByDataSourceIdAndTable(DS, "t").get(1).getTnick());
		assertEquals("c", backUps.findByDataSourceIdAndTable(DS, "u").get(0).getColumn());
	}
}

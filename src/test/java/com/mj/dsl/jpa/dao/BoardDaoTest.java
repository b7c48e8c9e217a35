/*
 * Checks BoardDAO and ChartDAO finders and soft deletes by isDel, ChartJsonDAO lookup by chart and
 * DependDAO lookup by type and object. It also checks SqlHistoryDAO's soft delete. A random
 * negative id serves as both project id and board id, and each test's rows roll back with its
 * transaction.
 */
package com.mj.dsl.jpa.dao;

import static org.junit.Assert.assertEquals;

import com.mj.WebTestBase;
import com.mj.dsl.jpa.domain.BoardDO;
import com.mj.dsl.jpa.domain.ChartDO;
import com.mj.dsl.jpa.domain.ChartJsonDO;
import com.mj.dsl.jpa.domain.DependDO;
import com.mj.dsl.jpa.domain.SqlHistoryDO;

import java.util.Random;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/** BoardDAO, ChartDAO, ChartJsonDAO, SqlHistoryDAO and DependDAO against MariaDB; each test's rows roll back. */
@Transactional
public class BoardDaoTest extends WebTestBase {

	/**
	 * Falls between -600000 and -699999, set once when the class loads.
	 */
	private static final int ID = -(600000 + new Random().nextInt(100000));

	@Autowired
	private BoardDAO boards;
	@Autowired
	private ChartDAO charts;
	@Autowired
	private ChartJsonDAO chartJsons;
	@Autowired
	private SqlHistoryDAO histories;
	@Autowired
	private DependDAO depends;
	@Autowired
	private DataSource dataSource;
	@PersistenceContext
	private EntityManager em;

	private int board(String name) {
		BoardDO b = new BoardDO();
		b.setProjectId(ID);
		b.setBoardName(name);
		// In these tests isDel 0 marks a live row and 1 a deleted one.
		b.setIsDel(0);
		return boards.save(b).getBoardId();
	}

	private int chart() {
		ChartDO c = new ChartDO();
		c.setBoardId(ID);
		c.setIsDel(0);
		return charts.save(c).getChartId();
	}

	@Test
	public void boardFindersAndSoftDelete() {
		int b = board("b");
		board("c");
		assertEquals(2, boards.findByProjectIdAndIsDel(ID, 0).size());
		assertEquals(1, boards.findByProjectIdAndBoardNameAndIsDel(ID, "b", 0).size());
		// Returns the number of rows changed.
		assertEquals(1, boards.updateDel(1, b));
		// Update queries bypass the persistence context, so it is cleared before the finders run.
		em.clear();
		assertEquals(1, boards.findByProjectIdAndIsDel(ID, 0).size());
		assertEquals(0, boards.findByProjectIdAndBoardNameAndIsDel(ID, "b", 0).size());
		// The deleted board is still found with isDel 1: the row is kept.
		assertEquals(1, boards.findByProjectIdAndBoardNameAndIsDel(ID, "b", 1).size());
	}

	@Test
	public void chartFindersAndSoftDeleteOfChartAndItsSql() {
		int c = chart();
		chart();
		ChartJsonDO json = new ChartJsonDO();
		json.setChartId(c);
		json.setConfig("{}");
		chartJsons.save(json);
		SqlHistoryDO sql = new SqlHistoryDO();
		sql.setChartId(c);
		sql.setIsDel(0);
		histories.save(sql);
		DependDO depend = new DependDO();
		// A dependency of type 20 whose object is the chart.
		depend.setType(20);
		depend.setObjectId(c);
		depends.save(depend);

		assertEquals(2, charts.findByBoardIdAndIsDel(ID, 0).size());
		assertEquals("{}", chartJsons.findByChartId(c).getConfig());
		assertEquals(1, depends.findByTypeAndObjectId(20, c).size());
		assertEquals(1, charts.updateDel(1, c));
		assertEquals(1, histories.updateDel(1, c));
		em.clear();
		assertEquals(1, charts.findByBoardIdAndIsDel(ID, 0).size());
		// Reads isDel of the chart's SQL history row with plain SQL, showing that the update
		// reached the table.
		assertEquals(1, (int) new JdbcTemplate(dataSource).queryForObject("SELECT isDel FROM mj_sql_history WHERE chartId=?", Integer.class, c));
	}
}

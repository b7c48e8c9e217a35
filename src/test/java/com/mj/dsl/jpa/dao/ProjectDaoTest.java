/*
 * Checks the project and data-source repositories inside a rolled-back transaction. Each test
 * saves rows, calls the derived finders and the counted update queries, then clears the
 * persistence context so that later reads come from the tables.
 */
package com.mj.dsl.jpa.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mj.WebTestBase;
import com.mj.dsl.dto.ProjectPK;
import com.mj.dsl.jpa.domain.DataSourceDO;
import com.mj.dsl.jpa.domain.ProjectDO;

import java.util.Random;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/** ProjectDAO and DataSourceDAO against MariaDB; each test's rows roll back. */
@Transactional
public class ProjectDaoTest extends WebTestBase {

	/**
	 * The owner id is drawn once per class load, from 600000 to 699999. The tests build project
	 * names and a negative data-source project id from it.
	 */
	private static final int UID = 600000 + new Random().nextInt(100000);

	@Autowired
	private ProjectDAO projects;
	@Autowired
	private DataSourceDAO sources;
	@PersistenceContext
	private EntityManager em;

	private void project(int id, int uid, String name) {
		ProjectDO p = new ProjectDO();
		p.setProjectId(id);
		p.setUid(uid);
		p.setProjectName(name);
		p.setIsDel(0);
		p.setIsExcel(0);
		p.setLevel(1);
		projects.save(p);
	}

	@Test
	public void lastIdFindersAndRename() {
		Integer last = projects.findLastId();
		// An empty table gives a null maximum, so the first id is 1; otherwise the id is one past
		// the highest.
		int id = last == null ? 1 : last + 1;
		project(id, UID, "p" + UID);
		// This saves the same project id and name under a second owner, so lookups by project id
		// see two rows and lookups by owner see one.
		project(id, UID + 1, "p" + UID);
		assertEquals(id, (int) projects.findLastId());
		assertEquals(2, projects.findByProjectIdAndIsDel(id, 0).size());
		assertEquals(UID + 1, (int) projects.findByProjectIdAndUidAndIsDel(id, UID + 1, 0).getUid());
		assertEquals(id, (int) projects.findByProjectNameAndUidAndIsDel("p" + UID, UID, 0).getProjectId());
		assertNull(projects.findByProjectNameAndUidAndIsDel("p" + UID, UID, 1));
		assertEquals(2, projects.updateName("q" + UID, id));
		// Without clearing, findOne could answer with the entity saved above, which still carries
		// the old name.
		em.clear();
		assertEquals("q" + UID, projects.findOne(new ProjectPK(id, UID)).getProjectName());
		assertEquals(1, projects.findByUidAndIsDel(UID, 0).size());
	}

	@Test
	public void dataSourceFindersAndSoftDelete() {
		DataSourceDO ds = new DataSourceDO();
		ds.setProjectId(-UID);
		ds.setIsDel(0);
		ds.setdbType(0);
		int id = sources.save(ds).getDataSourceId();
		assertEquals(id, (int) sources.findByProjectIdAndIsDel(-UID, 0).getDataSourceId());
		assertEquals(1, sources.updateDel(1, id));
		em.clear();
		// After the soft delete, neither lookup for live rows finds the row, but it is still found
		// with isDel 1.
		assertNull(sources.findByProjectIdAndIsDel(-UID, 0));
		assertNull(sources.findByDataSourceIdAndIsDel(id, 0));
		assertEquals(id, (int) sources.findByDataSourceIdAndIsDel(id, 1).getDataSourceId());
	}
}

package com.mj.dsl.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mj.dsl.data.CellConfig;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.olap.sql.QueryResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The row layout the analyses read (one column per dimension, then the measures) and the apriori ranges. */
public class RServiceImplTest {

	private final RServiceImpl r = new RServiceImpl();

	@Test
	public void clusterPreProcessFlattensMeasuresRowByRow() {
		List<Object[]> data = Arrays.asList(new Object[] { "a", 1, "x" }, new Object[] { "b", "2.5", null });
		assertArrayEquals(new double[] { 1, 0, 2.5, 0 }, r.clusterDataPreProcess(data, 1), 0);
	}

	@Test
	public void clusterPostProcessGroupsRowsByLabel() {
		Object[] a = { "a" }, b = { "b" }, c = { "c" };
		Map<Integer, List<Object[]>> groups = r.clusterDataPostProcess(new int[] { 2, 1, 2 }, Arrays.asList(a, b, c));
		assertEquals(Arrays.asList(1, 2), new ArrayList<Integer>(groups.keySet()));
		assertEquals(Arrays.<Object[]>asList(b), groups.get(1));
		assertEquals(Arrays.asList(a, c), groups.get(2));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aprioriSplitsEachMeasureIntoLabelledRanges() throws Exception {
		CellSet set = new CellSet();
		CellConfig conf = new CellConfig();
		conf.setDimension(Arrays.asList("d"));
		conf.setMeasure(Arrays.asList("m1", "m2"));
		set.setConf(conf);
		for (int v = 1; v <= 10; v++) {
			set.addData(new Object[] { "r" + v, v, 11 - v });
		}
		QueryResult result = new QueryResult();
		result.setData(set);
		Method pre = RServiceImpl.class.getDeclaredMethod("aprioriAnalysisPreProcess", QueryResult.class, List.class, int.class);
		pre.setAccessible(true);
		List<List<String>> ranges = new ArrayList<List<String>>();
		List<String[]> labels = (List<String[]>) pre.invoke(r, result, ranges, 5);

		// ten distinct values split 5: boundaries 1, 4, 8, 10; a boundary value ends its range
		String a = "[1.0~~4.0]", b = "[4.0~~8.0]", c = "[8.0~~10.0]";
		assertArrayEquals(new String[] { a, a, a, a, b, b, b, b, c, c }, labels.get(0));
		assertArrayEquals(new String[] { c, c, b, b, b, b, a, a, a, a }, labels.get(1));
		assertEquals("[[range_0--> [1.0~~4.0], range_1--> [4.0~~8.0], range_2--> [8.0~~10.0]], "
				+ "[range_5--> [1.0~~4.0], range_6--> [4.0~~8.0], range_7--> [8.0~~10.0]]]", ranges.toString());
	}
}

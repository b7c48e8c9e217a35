/*
 * Checks the data shaping around the statistics calls: measures flattened into one numeric array,
 * cluster labels grouped back onto rows, measures split into labelled ranges for apriori, and the
 * verdict text for linear regression. The last test runs clara clustering from many threads at
 * once. Private steps are reached through reflection by name and parameter types, so renaming them
 * breaks these tests.
 */
package com.mj.dsl.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.mj.dsl.data.CellConfig;
import com.mj.dsl.data.CellSet;
import com.mj.dsl.olap.sql.QueryResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** The row layout the analyses read (one column per dimension, then the measures) and the apriori ranges. */
public class RServiceImplTest {

	private final RServiceImpl r = new RServiceImpl();

	@Test
	public void clusterPreProcessFlattensMeasuresRowByRow() {
		List<Object[]> data = Arrays.asList(new Object[] { "a", 1, "x" }, new Object[] { "b", "2.5", null });
		// With one leading dimension column, each row contributes its remaining cells in order.
		// Numeric strings are parsed and text or null become 0, so {"a",1,"x"} gives 1, 0.
		assertArrayEquals(new double[] { 1, 0, 2.5, 0 }, r.clusterDataPreProcess(data, 1), 0);
	}

	@Test
	public void clusterPostProcessGroupsRowsByLabel() {
		Object[] a = { "a" }, b = { "b" }, c = { "c" };
		Map<Integer, List<Object[]>> groups = r.clusterDataPostProcess(new int[] { 2, 1, 2 }, Arrays.asList(a, b, c));
		// Group keys come out in ascending label order, and each group keeps its rows in input
		// order, so label 2 holds a and then c.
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
		// Argument 5 is the number of splits; ranges is filled in place with one list of range
		// names per measure.
		List<String[]> labels = (List<String[]>) pre.invoke(r, result, ranges, 5);

		// ten distinct values split 5: boundaries 1, 4, 8, 10; a boundary value ends its range
		String a = "[1.0~~4.0]", b = "[4.0~~8.0]", c = "[8.0~~10.0]";
		assertArrayEquals(new String[] { a, a, a, a, b, b, b, b, c, c }, labels.get(0));
		// m2 runs from 10 down to 1, so the same ranges appear in reverse row order.
		assertArrayEquals(new String[] { c, c, b, b, b, b, a, a, a, a }, labels.get(1));
		// Range numbers start at the measure index times the split count, so the second measure
		// with 5 splits begins at range_5.
		assertEquals("[[range_0--> [1.0~~4.0], range_1--> [4.0~~8.0], range_2--> [8.0~~10.0]], "
				+ "[range_5--> [1.0~~4.0], range_6--> [4.0~~8.0], range_7--> [8.0~~10.0]]]", ranges.toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aprioriGivesFewDistinctValuesOneRange() throws Exception {
		CellSet set = new CellSet();
		CellConfig conf = new CellConfig();
		conf.setDimension(Arrays.asList("d"));
		conf.setMeasure(Arrays.asList("m1", "m2"));
		set.setConf(conf);
		for (int v = 1; v <= 4; v++) {
			// m1 is 7 on every row, and m2 alternates 2, 1, 2, 1.
			set.addData(new Object[] { "r" + v, 7, v % 2 + 1 });
		}
		QueryResult result = new QueryResult();
		result.setData(set);
		Method pre = RServiceImpl.class.getDeclaredMethod("aprioriAnalysisPreProcess", QueryResult.class, List.class, int.class);
		pre.setAccessible(true);
		List<List<String>> ranges = new ArrayList<List<String>>();
		List<String[]> labels = (List<String[]>) pre.invoke(r, result, ranges, 2);

		// all equal, and two values split 2: the first and last values are the only boundaries
		String a = "[7.0~~7.0]", b = "[1.0~~2.0]";
		assertArrayEquals(new String[] { a, a, a, a }, labels.get(0));
		assertArrayEquals(new String[] { b, b, b, b }, labels.get(1));
		// With 2 splits, the second measure's numbering starts at range_2.
		assertEquals("[[range_0--> [7.0~~7.0]], [range_2--> [1.0~~2.0]]]", ranges.toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void linearWarnsOfFewRowsByTheRowCount() throws Exception {
		Method post = RServiceImpl.class.getDeclaredMethod("linearDataAnalysisPostProcess", QueryResult.class, List.class, List.class);
		post.setAccessible(true);
		// No query result is passed. The answer lists the first value as text, then the verdict
		// sentence.
		List<String> verdicts = (List<String>) post.invoke(r, null, Arrays.asList(49.0, 1e-12),
				Arrays.asList(new double[1000], new double[1000]));
		assertEquals(Arrays.asList("49.0", "预测结果很准确，推荐预测值。"), verdicts);
		// One 500-element array in place of two of 1000 adds a second sentence about a moderate
		// amount of history.
		verdicts = (List<String>) post.invoke(r, null, Arrays.asList(49.0, 1e-12), Arrays.asList(new double[500]));
		assertEquals("预测结果很准确，推荐预测值。历史数据量一般，基于一般数据量得出的预测，可能与实际准确值有误差", verdicts.get(1));
	}

	/** Clara runs at the same time on Rserve, each on its own rows (two groups of n rows). */
	@Test(timeout = 60000)
	public void concurrentClaraRunsKeepTheirOwnRows() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(6);
		List<Future<int[]>> runs = new ArrayList<Future<int[]>>();
		for (int t = 0; t < 30; t++) {
			// n cycles from 4 to 9, so runs of different lengths overlap on the six threads, and a
			// result taken from another run would show up as a wrong length.
			final int n = 4 + t % 6;
			runs.add(pool.submit(() -> {
				double[] v = new double[2 * n];
				for (int i = 0; i < n; i++) {
					v[i] = i;
					v[n + i] = 100 + i;
				}
				// Values 0 to n-1 and 100 to 99+n form two far-apart groups that the two clusters
				// must separate.
				return r.claraCluster(v, 2 * n, 1, 2);
			}));
		}
		for (int t = 0; t < 30; t++) {
			int n = 4 + t % 6;
			int[] labels = runs.get(t).get();
			assertEquals(2 * n, labels.length);
			for (int i = 0; i < n; i++) {
				// Every row of a group must carry that group's first label, and the two groups'
				// labels must differ.
				assertEquals(labels[0], labels[i]);
				assertEquals(labels[n], labels[n + i]);
			}
			assertNotEquals(labels[0], labels[n]);
		}
		pool.shutdown();
	}
}

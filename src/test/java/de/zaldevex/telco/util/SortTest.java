package de.zaldevex.telco.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Sort's self-test and its routines. */
public class SortTest {

	private static final CompareCallback BY_VALUE = (a, b) -> ((Integer) a).compareTo((Integer) b);

	@Test
	public void theSelfTestPrintsFourSortedLists() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Sort.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString().split("\n");
		String[] lists = { "quicksort array sorted: ", "quicksort vector sorted: ", "quicksort vector2 sorted: ", "mergesort array2 sorted: " };
		int[] first = null;
		for (String list : lists) {
			int at = Arrays.asList(lines).indexOf(list);
			assertTrue(out.toString(), at >= 0);
			int[] values = Arrays.stream(lines[at + 1].trim().split(" ")).mapToInt(Integer::parseInt).toArray();
			assertEquals(100, values.length);
			for (int i = 1; i < values.length; i++) {
				assertTrue(lines[at + 1], values[i - 1] <= values[i]);
			}
			// every routine sorted the same values
			first = first == null ? values : first;
			assertArrayEquals(first, values);
		}
		assertTrue(out.toString(), out.toString().trim().endsWith("Done ;-)"));
	}

	@Test
	public void everyRoutineSortsAListWithDuplicates() {
		Integer[] values = { 5, 3, 9, 3, 3, 7, 1, 9, 0, 5, 5, 2, 8, 3, 1, 9, 4, 4, 6, 0, 7, 3, 5 };
		Integer[] sorted = values.clone();
		Arrays.sort(sorted);

		Integer[] a = values.clone();
		Sort.quicksort(a, BY_VALUE);
		assertArrayEquals(sorted, a);
		a = values.clone();
		Sort.mergesort(a, BY_VALUE);
		assertArrayEquals(sorted, a);

		Vector<Object> v = new Vector<Object>(Arrays.asList(values));
		Sort.quicksort(v, BY_VALUE);
		assertArrayEquals(sorted, v.toArray());
		v = new Vector<Object>(Arrays.asList(values));
		Sort.quicksortCopy(v, BY_VALUE);
		assertArrayEquals(sorted, v.toArray());
		v = new Vector<Object>(Arrays.asList(values));
		Sort.mergesortVector(v, BY_VALUE);
		assertArrayEquals(sorted, v.toArray());
	}
}

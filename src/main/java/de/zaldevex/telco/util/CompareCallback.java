package de.zaldevex.telco.util;

/**
 * Ordering used by {@link Sort}: negative, zero or positive as o1 sorts before, with or after o2.
 */
public interface CompareCallback {
	public int compare(Object o1, Object o2);
}

/*
 * Keeps duplicates until intArray sorts a copy and drops repeats, so adding a value is cheap and
 * the set itself stays unsorted.
 */
package com.quanetia.trainchinese.shared.utils;

import java.util.Arrays;

/**
 * A set of ints that gives its members back once each, in ascending order.
 */
public class TCIntSet {

	private int[] values;
	private int count;

	public TCIntSet(int capacity) {
		// Has at least one slot, so doubling always grows the array.
		values = new int[Math.max(capacity, 1)];
	}

	public void set(int value) {
		if (count == values.length) {
			values = Arrays.copyOf(values, count * 2);
		}
		values[count++] = value;
	}

	public int[] intArray() {
		int[] sorted = Arrays.copyOf(values, count);
		Arrays.sort(sorted);
		int unique = 0;
		for (int i = 0; i < sorted.length; i++) {
			if (i == 0 || sorted[i] != sorted[i - 1]) {
				sorted[unique++] = sorted[i];
			}
		}
		return Arrays.copyOf(sorted, unique);
	}
}

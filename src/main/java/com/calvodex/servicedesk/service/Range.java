package com.calvodex.servicedesk.service;

/**
 * A span of ids from min to max, both included, as RangeComparator orders them.
 */
public class Range {

	private final Long min;
	private final Long max;

	public Range(Long min, Long max) {
		this.min = min;
		this.max = max;
	}

	public Long getMin() {
		return min;
	}

	public Long getMax() {
		return max;
	}
}

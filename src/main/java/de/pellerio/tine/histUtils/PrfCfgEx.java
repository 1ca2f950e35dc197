/*
 * Extends a profile with a metric and a flag word whose bits the is-methods test one at a time.
 * ServiceRecords.describe lists the inherited profile fields first, then metric and flags, and
 * skips the static constants.
 */
package de.pellerio.tine.histUtils;

/**
 * A profile of the operation history with its metric and statistics flags.
 */
public class PrfCfgEx extends PrfCfg
{
	private int metric;
	private int flags;

	/**
	 * Each constant is a distinct power of two, so flags can combine them. For example, 5 sets
	 * always-visible and excluded-in-statistics.
	 */
	public static final int ALWAYS_VISIBLE = 1, NON_OPERATIONAL = 2, EXCLUDED_IN_STATISTICS = 4, PROBLEM_STATISTICS = 8,
			NOT_AVAILABLE_STATISTICS = 16;

	public int getMetric() { return metric; }
	public void setMetric(int metric) { this.metric = metric; }
	public void setFlags(int flags) { this.flags = flags; }
	public boolean isAlwaysVisible() { return (flags & ALWAYS_VISIBLE) != 0; }
	public boolean isExcludedInStatistics() { return (flags & EXCLUDED_IN_STATISTICS) != 0; }
	public boolean isNonOperational() { return (flags & NON_OPERATIONAL) != 0; }
	public boolean isNotAvailableStatistics() { return (flags & NOT_AVAILABLE_STATISTICS) != 0; }
	public boolean isProblemStatistics() { return (flags & PROBLEM_STATISTICS) != 0; }

	@Override
	public String toString() { return ServiceRecords.describe(this); }
}

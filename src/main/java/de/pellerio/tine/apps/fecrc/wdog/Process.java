/*
 * Presents one entry of a set of parallel arrays. Each array field is read at index, and the
 * arrays are stored without copying, so values written into them later show up through the
 * getters. groupIndex is only stored and returned. getName prefers the alias from the entry's
 * ProcessInfo.
 */
package de.pellerio.tine.apps.fecrc.wdog;

import de.pellerio.tine.bitfieldUtils.TBitfield;

public class Process {

	public static final String RUNNING = "Running";
	public static final String RETRYING = "Retrying";
	public static final String PROP_CONNECTED = "PropConnected";
	public static final String PROP_TIMEOUT = "PropTimeout";
	public static final String PROP_DISABLED = "PropDisabled";
	public static final String CPU_OVERLOAD = "CPUOverload";
	public static final String MEMORY_OVERLOAD = "MemoryOverload";
	public static final String STOPPED = "Stopped";

	private final String name;
	private final int index;
	private final int[] cpu;
	private final double[] memory;
	private final int[] nCpuViolations;
	private final int[] nMemoryViolations;
	private final int[] nStops;
	private final int[] nStarts;
	private final long[] notRunningSince;
	private final long[] lastStartRetry;
	private final int[] currentRetry;
	private final TBitfield[] status;
	private final long[] lastTineResponse;
	private final long[] lastTineRetry;
	private final int[] tineStatus;
	private final ProcessInfo[] processInfo;
	private final int groupIndex;

	/**
	 * Every array must have an element at index, or its getter throws
	 * ArrayIndexOutOfBoundsException. Note that nStarts comes before nStops here, the opposite of
	 * the field order.
	 */
	public Process(String name, int groupIndex, int index, int[] cpu, double[] memory, int[] nCpuViolations, int[] nMemoryViolations, int[] nStarts,
			int[] nStops, long[] notRunningSince, long[] lastStartRetry, int[] currentRetry, TBitfield[] status, long[] lastTineResponse,
			long[] lastTineRetry, int[] tineStatus, ProcessInfo[] processInfo) {
		this.groupIndex = groupIndex;
		this.name = name;
		this.index = index;
		this.cpu = cpu;
		this.memory = memory;
		this.nCpuViolations = nCpuViolations;
		this.nMemoryViolations = nMemoryViolations;
		this.nStarts = nStarts;
		this.nStops = nStops;
		this.notRunningSince = notRunningSince;
		this.lastStartRetry = lastStartRetry;
		this.currentRetry = currentRetry;
		this.status = status;
		this.lastTineResponse = lastTineResponse;
		this.lastTineRetry = lastTineRetry;
		this.tineStatus = tineStatus;
		this.processInfo = processInfo;
	}

	public int getGroupIndex() {
		return groupIndex;
	}

	public int getIndex() {
		return index;
	}

	public ProcessInfo getProcessInfo() {
		return processInfo[index];
	}

	/**
	 * Returns a non-empty "Alias" from the ProcessInfo if there is one, otherwise the constructor
	 * name; toString always returns the constructor name.
	 */
	public String getName() {
		if(processInfo[index] != null) {
			String t = (String) processInfo[index].getValueOf("Alias");
			if(t != null && !t.isEmpty())
				return t;
		}

		return name;
	}

	public int getCpu() {
		return cpu[index];
	}

	public double getMemory() {
		return memory[index];
	}

	public int getCurrentRetry() {
		return currentRetry[index];
	}

	public long getLastStartRetry() {
		return lastStartRetry[index];
	}

	public long getLastTineResponse() {
		return lastTineResponse[index];
	}

	public long getLastTineRetry() {
		return lastTineRetry[index];
	}

	public int getNCpuViolations() {
		return nCpuViolations[index];
	}

	public int getNMemoryViolations() {
		return nMemoryViolations[index];
	}

	public long getNotRunningSince() {
		return notRunningSince[index];
	}

	public TBitfield getStatus() {
		return status[index];
	}

	public int getTineStatus() {
		return tineStatus[index];
	}

	public int getNumberOfStartsByWD() {
		return nStarts[index];
	}

	public int getNumberOfStops() {
		return nStops[index];
	}

	@Override public String toString() {
		return name;
	}
}

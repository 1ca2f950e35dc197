package de.pellerio.tine.apps.mca;

import com.cosylab.util.CommonException;

/**
 * A machine name whose configurations are read lazily through the handler.
 */
public class MachineData implements Cloneable
{
	private String machine;
	private MachineConfiguration[] machineConfiguration;
	private MCAConfigurationHandler handler;

	MachineData(MCAConfigurationHandler handler, String context)
	{
		this.handler = handler;
		this.machine = context;
	}

	public String getMachine()
	{
		return machine;
	}

	public MachineConfiguration[] getMachineConfigurations() throws CommonException
	{
		// Read on the first call only. If it throws, the field stays null and the next call
		// retries.
		if (machineConfiguration == null)
			machineConfiguration = handler.readMachineFile(this);
		return machineConfiguration;
	}

	public String toString()
	{
		return getMachine();
	}

	/**
	 * Builds a fresh instance sharing handler and name but not the cached configurations.
	 */
	protected MachineData clone() throws CloneNotSupportedException
	{
		return new MachineData(handler, machine);
	}
}

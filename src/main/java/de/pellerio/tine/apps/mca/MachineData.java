/*
 * Names one machine context and reads its channel configurations through the configuration
 * handler. The full list is read once and cached, while the viewer list is read again on each
 * call.
 */
package de.pellerio.tine.apps.mca;

import com.cosylab.util.CommonException;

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

	public String getMachineName()
	{
		return machine;
	}

	public MachineConfiguration[] getMachineConfigurations() throws CommonException
	{
		// A failed read throws and leaves the cache empty, so the next call reads again.
		if (machineConfiguration == null)
			machineConfiguration = handler.readMachineConfigurations(this);
		return machineConfiguration;
	}

	/**
	 * The properties offered for browsing in this machine (configuration "properties").
	 */
	public MachineConfiguration[] getViewerConfigurations()
	{
		// A failed read is reported and offers nothing to browse.
		try
		{
			return handler.readViewerConfigurations(this);
		}
		catch (CommonException e)
		{
			handler.engine.reportException(e);
			return new MachineConfiguration[0];
		}
	}

	public String toString()
	{
		return getMachineName();
	}

	protected MachineData clone() throws CloneNotSupportedException
	{
		// The copy shares the handler and name but not the cached configurations, so it reads them
		// again when they are asked for.
		return new MachineData(handler, machine);
	}
}

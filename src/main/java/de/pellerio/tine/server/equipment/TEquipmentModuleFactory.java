package de.pellerio.tine.server.equipment;

import java.io.File;

/**
 * Where the front ends of this host keep their manifest (fecmf.csv: the servers each FEC exports).
 */
public final class TEquipmentModuleFactory
{
	private TEquipmentModuleFactory() {}

	/** The FEC_HOME setting (system property or environment), else TINE_HOME, else the working directory. */
	public static String getManifestLocation()
	{
		for (String k : new String[] { "FEC_HOME", "TINE_HOME" })
		{
			String v = System.getProperty(k, System.getenv(k));
			if (v != null && !v.isEmpty()) return v;
		}
		return new File(".").getAbsolutePath();
	}
}

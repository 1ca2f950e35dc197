/*
 * Reads the machine data for "ALL" and loads every configuration file of each returned machine,
 * printing each machine name. The engine passed to the handler overrides reportException: when a
 * FileNotFoundException comes in, the file that resolveCase finds is renamed to the path that was
 * asked for. Any other exception's stack trace is printed.
 */
package de.pellerio.tine.apps.mca;

import java.io.File;
import java.io.FileNotFoundException;

public class ConfigCheck
{
	public static void main(String[] args)
	{
		try
		{
			MCAEngine engine = new MCAEngine(null)
			{
				@Override
				public void reportException(Throwable e)
				{
					if (e instanceof FileNotFoundException)
					{
						FileNotFoundException fnf = (FileNotFoundException) e;
						// The missing path is taken as the message text before its first space.
						File nof = new File(fnf.getMessage().split(" ")[0].trim());
						File f = de.pellerio.tine.apps.common.util.ConfigurationReader.resolveCase(nof);
						// This compares references: a different File object means resolveCase
						// found another file to rename, while the same object means there is
						// nothing to do.
						if (f != nof)
						{
							if (f.renameTo(nof))
							{
								System.out.println(nof.getName() + " -> " + f.getName());
							}
							else
							{
								System.err.println("Could not rename " + f.getPath() + " to " + nof.getPath());
							}
						}
					}
					else
					{
						e.printStackTrace();
					}
				}
			};
			MCAConfigurationHandler config = new MCAConfigurationHandler(engine);
			MachineData[] md = config.readMachineData("ALL");
			for (int i = 0; i < md.length; i++)
			{
				System.out.println("CONFIG: " + md[i].getMachineName());
				ConfigurationFile[] cf = config.loadConfigurationFiles(md[i]);
				for (int j = 0; j < cf.length; j++)
				{
					cf[j].getConfigurations();
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Exits with status 0 even when an exception was caught above.
		System.exit(0);
	}
}

package de.pellerio.tine.definitions;

/**
 * Transfer modes of an attached link: 1 single, 2 on change, 3 timer (periodic).
 * Modes 5 and 6 are the timer and change modes with the "every update" flag.
 */
public final class TMode
{
	public static final short CM_SINGLE = 1;
	public static final short CM_DATACHANGE = 2;
	public static final short CM_TIMER = 3;

	/** The base mode with modifier bits stripped; 0 if the mode is not usable. */
	public static short getBaseMode(int mode)
	{
		switch (mode & 0xff)
		{
			case 1: return CM_SINGLE;
			case 2: case 6: return CM_DATACHANGE;
			case 3: case 5: return CM_TIMER;
			default: return 0;
		}
	}
}

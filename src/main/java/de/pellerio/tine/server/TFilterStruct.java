package de.pellerio.tine.server;

import de.pellerio.tine.structUtils.TTaggedStructure;

/**
 * One filter of a server's local histories (tagged structure "HstFltr", stock property
 * HSTFILTERS): values are only stored while the condition holds, e.g.
 * "/TEST/SineServer/SineGen0[Phase]!=0". An empty condition clears the filter at that index.
 */
public class TFilterStruct extends TTaggedStructure
{
	private final int[] index = new int[1];
	private final char[] filter = new char[128];

	public TFilterStruct()
	{
		super("HstFltr");
		addField(index, "index");
		addField(filter, "filter");
		initDone();
	}

	public TFilterStruct(int index, String filter)
	{
		this();
		this.index[0] = index;
		if (filter != null) filter.getChars(0, Math.min(filter.length(), this.filter.length), this.filter, 0);
	}

	public int getIndex() { return index[0]; }

	public String getFilter()
	{
		int n = 0;
		while (n < filter.length && filter[n] != 0) n++;
		return new String(filter, 0, n).trim();
	}

	@Override
	public String toString() { return index[0] + ": " + getFilter(); }
}

package de.pellerio.tine.histUtils;

/**
 * An archived property of a central archive, with the lists the archive keeps for it.
 */
public class HstPrp
{
	private String name = "";
	public boolean hasNameList;
	public boolean hasSrcList;
	public boolean hasEnumList;
	public boolean hasDescList;

	public String getName() { return name; }
}

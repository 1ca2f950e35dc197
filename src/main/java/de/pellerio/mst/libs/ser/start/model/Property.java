package de.pellerio.mst.libs.ser.start.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A property element: a system property the started application gets.
 */
public class Property
{
	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "value")
	private String value;

	public Property()
	{
		name = ""; //$NON-NLS-1$
		value = ""; //$NON-NLS-1$
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return name + "=" + value; //$NON-NLS-1$
	}
}

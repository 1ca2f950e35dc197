/*
 * JAXB model of the resources element: repeated property and jar children collected into lists,
 * plus one Java entry bound from either a java or a j2se element.
 */
package de.pellerio.mst.libs.ser.start.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

public class Resource
{
	@XmlElement(name = "property")
	private List<Property> properties;

	@XmlElement(name = "jar")
	private List<Jar> jars;

	@XmlElements({ @XmlElement(name = "java"), @XmlElement(name = "j2se") })
	private Java java;

	public Resource()
	{
		properties = new ArrayList<>(0);
		jars = new ArrayList<>(0);
		// Java stays null when neither element is present, which toString checks before printing
		// it.
		java = null;
	}

	public List<Property> getProperties()
	{
		return properties;
	}

	public List<Jar> getJars()
	{
		return jars;
	}

	public Java getJava()
	{
		return java;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(properties.size() * 100 + jars.size() * 100 + 100);
		if (java != null)
		{
			sb.append(java.toString()).append('\n');
		}
		// Every entry ends with a newline, and JNLPFile trims the last one after indenting.
		properties.forEach(p -> sb.append("Resource: ").append(p).append('\n')); //$NON-NLS-1$
		jars.forEach(p -> sb.append("Jar: ").append(p).append('\n')); //$NON-NLS-1$
		return sb.toString();
	}
}

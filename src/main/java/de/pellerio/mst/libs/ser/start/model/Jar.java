/*
 * JAXB model of one jar element inside resources: its href and its main flag, which stays false
 * when the attribute is absent.
 */
package de.pellerio.mst.libs.ser.start.model;

import javax.xml.bind.annotation.XmlAttribute;

public class Jar
{
	@XmlAttribute(name = "main")
	private boolean main;

	@XmlAttribute(name = "href")
	private String href;

	public Jar()
	{
		main = false;
		href = ""; //$NON-NLS-1$
	}

	public boolean isMain()
	{
		return main;
	}

	public String getHref()
	{
		return href;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append("Main: ").append(main).append(" href: ").append(href);
		return sb.toString();
	}
}

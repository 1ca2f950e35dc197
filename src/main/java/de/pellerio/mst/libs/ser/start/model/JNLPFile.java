/*
 * JAXB root model of a jnlp document: codebase and href attributes on the root, one resources
 * element and one application-desc element. JAXB fills the fields, the getters expose them, and
 * toString nests each child's text under a heading.
 */
package de.pellerio.mst.libs.ser.start.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "jnlp")
public class JNLPFile
{
	@XmlAttribute(name = "codebase")
	private String codebase;

	@XmlAttribute(name = "href")
	private String href;

	@XmlElement(name = "resources")
	private Resource resources;

	@XmlElement(name = "application-desc")
	private ApplicationDescriptor descriptor;

	/**
	 * Non-null defaults keep the getters and toString usable when the XML omits any of these
	 * parts.
	 */
	public JNLPFile()
	{
		codebase = "";
		href = "";
		resources = new Resource();
		descriptor = new ApplicationDescriptor();
	}

	public String getCodebase()
	{
		return codebase;
	}

	public String getHref()
	{
		return href;
	}

	public Resource getResources()
	{
		return resources;
	}

	public ApplicationDescriptor getDescriptor()
	{
		return descriptor;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(1000);
		sb.append("Codebase: ").append(codebase);
		sb.append("\nHref: ").append(href);
		// Each newline becomes a newline plus two spaces, so every child line sits indented under
		// its heading. Trim removes the leftover indent from Resource's final newline.
		String res = resources.toString().replaceAll("\n", "\n  ").trim(); //$NON-NLS-1$//$NON-NLS-2$
		sb.append("\nResources:\n  ").append(res); //$NON-NLS-1$
		String desc = descriptor.toString().replaceAll("\n", "\n  ").trim(); //$NON-NLS-1$//$NON-NLS-2$
		sb.append("\nDescriptor:\n  ").append(desc); //$NON-NLS-1$
		return sb.toString();
	}
}

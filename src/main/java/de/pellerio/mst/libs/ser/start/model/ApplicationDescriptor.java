/*
 * JAXB model of the application-desc element, holding the main-class attribute and each repeated
 * argument child element in document order, with a multi-line text form that JNLPFile indents
 * under its Descriptor heading.
 */
package de.pellerio.mst.libs.ser.start.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class ApplicationDescriptor
{
	@XmlAttribute(name = "main-class")
	private String mainClass;

	@XmlElement(name = "argument")
	private List<String> arguments;

	public ApplicationDescriptor()
	{
		// Empty defaults let toString run without null checks when the XML leaves out the
		// attribute or the arguments.
		mainClass = "";
		arguments = new ArrayList<>();
	}

	public String getMainClass()
	{
		return mainClass;
	}

	public List<String> getArguments()
	{
		return arguments;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(100 + arguments.size() * 100);
		sb.append("MainClass: ").append(mainClass);
		sb.append("\nArguments:");
		arguments.forEach(a -> sb.append("\n  ").append(a));
		return sb.toString();
	}
}

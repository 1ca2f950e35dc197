/*
 * JAXB model of the java or j2se element, keeping the heap sizes and VM arguments as raw attribute
 * strings without parsing them.
 */
package de.pellerio.mst.libs.ser.start.model;

import javax.xml.bind.annotation.XmlAttribute;

public class Java
{
	@XmlAttribute(name = "initial-heap-size")
	private String initialHeapSize;

	@XmlAttribute(name = "max-heap-size")
	private String maxHeapSize;

	@XmlAttribute(name = "java-vm-args")
	private String javaVMArgs;

	/**
	 * No defaults are set, so a getter returns null when its attribute is absent, and toString
	 * then prints null for it.
	 */
	public Java()
	{
	}

	public String getInitialHeapSize()
	{
		return initialHeapSize;
	}

	public String getMaxHeapSize()
	{
		return maxHeapSize;
	}

	public String getJavaVMArgs()
	{
		return javaVMArgs;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append("Initial heap: ").append(initialHeapSize); //$NON-NLS-1$
		sb.append(" Max heap: ").append(maxHeapSize); //$NON-NLS-1$
		sb.append(" Java VM args: ").append(javaVMArgs); //$NON-NLS-1$
		return sb.toString();
	}
}

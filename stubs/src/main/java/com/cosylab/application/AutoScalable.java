/*
 * Stands in for the outside com.cosylab library (com.cosylab.application.AutoScalable), written from the callers of this tree.
 */
package com.cosylab.application;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a window or panel whose sizes and fonts the application's size handler scales. Subclasses
 * inherit the mark.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoScalable {

	/** Name of a method (taking one float, the scale) that the class scales itself with; empty for none. */
	String scaleMethodName() default "";

	/** Whether the positions of the children are scaled too (the layout is fixed, no layout manager). */
	boolean fixedLayout() default false;

	/** Whether the fonts of the components are scaled one by one. */
	boolean staticFonts() default true;

	/** Whether children added later are scaled when they are added. */
	boolean childComponentsChangeInRuntime() default false;
}

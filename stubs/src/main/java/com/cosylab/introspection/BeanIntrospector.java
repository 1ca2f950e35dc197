/*
 * Stands in for the outside com.cosylab library (com.cosylab.introspection.BeanIntrospector), written from the callers of this tree.
 */
package com.cosylab.introspection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Sets JavaBean properties by name.
 */
public final class BeanIntrospector {

	private static final Map<Class<?>, Class<?>> BOXES = Map.of(boolean.class, Boolean.class, byte.class, Byte.class,
			char.class, Character.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class,
			float.class, Float.class, double.class, Double.class);

	private BeanIntrospector() {
	}

	/**
	 * Calls the public setter of the property (set + the name with a capital first letter) whose one
	 * parameter takes the value.
	 * @throws NoSuchMethodException if the bean has no such setter
	 */
	public static void setPropertyValue(Object bean, String name, Object value)
			throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		if (name == null || name.isEmpty()) {
			throw new NoSuchMethodException("No property name given");
		}
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1 && accepts(m.getParameterTypes()[0], value)) {
				m.invoke(bean, value);
				return;
			}
		}
		throw new NoSuchMethodException(bean.getClass().getName() + "." + setter + "("
				+ (value == null ? "null" : value.getClass().getName()) + ")");
	}

	private static boolean accepts(Class<?> type, Object value) {
		if (value == null) {
			return !type.isPrimitive();
		}
		Class<?> t = type.isPrimitive() ? BOXES.get(type) : type;
		return t.isInstance(value);
	}
}

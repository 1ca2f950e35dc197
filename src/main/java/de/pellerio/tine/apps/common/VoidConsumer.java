/*
 * Lets a no-argument action serve as Consumer<Void>, discarding its argument.
 */
package de.pellerio.tine.apps.common;

import java.util.function.Consumer;

@FunctionalInterface
public interface VoidConsumer extends Consumer<Void>
{
	@Override
	default void accept(Void v)
	{
		accept();
	}
	void accept();
}

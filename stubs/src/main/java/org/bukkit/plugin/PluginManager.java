/*
 * Calls matching handlers in registration order, with no priorities. A handler's exception leaves
 * callEvent, where Bukkit logs it.
 */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

// Stand-in for Bukkit's plugin manager: hands each event to the handlers registered for its type.
public class PluginManager
	{
		private List<Object[]> handlers = new ArrayList<>();

		public void registerEvents(Listener listener, JavaPlugin plugin)
			{
				for (Method method : listener.getClass().getMethods())
					{
						if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
							{
								handlers.add(new Object[] { listener, method });
							}
					}
			}

		public void callEvent(Object event) throws ReflectiveOperationException
			{
				for (Object[] handler : handlers)
					{
						Method method = (Method) handler[1];
						if (method.getParameterTypes()[0].isInstance(event))
							{
								method.invoke(handler[0], event);
							}
					}
			}
	}

package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's HandlerList: every registered handler method, in priority order.
 */
public class HandlerList
{
	/**
	 * One @EventHandler method of a registered listener.
	 */
	public static class RegisteredListener
	{
		final Listener listener;
		final Plugin plugin;
		final Method method;
		final EventPriority priority;
		
		RegisteredListener(Listener listener, Plugin plugin, Method method)
		{
			this.listener = listener;
			this.plugin = plugin;
			this.method = method;
			this.priority = method.getAnnotation(EventHandler.class).priority();
		}
	}
	
	private static final List<RegisteredListener> handlers = new ArrayList<RegisteredListener>();
	
	public static synchronized void register(Listener listener, Plugin plugin)
	{
		for (Method method : listener.getClass().getMethods())
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
				handlers.add(new RegisteredListener(listener, plugin, method));
		// a stable sort keeps registration order within a priority
		handlers.sort(Comparator.comparing(handler -> handler.priority));
	}
	
	/**
	 * Delivers the event to the handlers for its class, over a copy of the list, so a handler may
	 * unregister listeners while the event is delivered.
	 */
	public static void call(Object event)
	{
		List<RegisteredListener> copy;
		synchronized (HandlerList.class)
		{
			copy = new ArrayList<RegisteredListener>(handlers);
		}
		for (RegisteredListener handler : copy)
		{
			if (!handler.method.getParameterTypes()[0].isInstance(event))
				continue;
			try
			{
				handler.method.invoke(handler.listener, event);
			}
			catch (InvocationTargetException | IllegalAccessException e)
			{
				Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
				Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
						+ handler.listener.getClass().getSimpleName() + ": " + cause, cause);
			}
		}
	}
	
	public static synchronized List<RegisteredListener> getRegisteredListeners(Plugin plugin)
	{
		List<RegisteredListener> list = new ArrayList<RegisteredListener>();
		for (RegisteredListener handler : handlers)
			if (handler.plugin == plugin)
				list.add(handler);
		return list;
	}
	
	public static synchronized void unregisterAll(Listener listener)
	{
		handlers.removeIf(handler -> handler.listener == listener);
	}
	
	public static synchronized void unregisterAll(Plugin plugin)
	{
		handlers.removeIf(handler -> handler.plugin == plugin);
	}
}

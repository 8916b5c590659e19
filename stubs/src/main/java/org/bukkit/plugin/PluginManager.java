// Stand-in for the Paper server: registers listeners, fires events by priority, disables plugins.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType, EventHandler info) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /** Every @EventHandler method taking one event parameter, in this class and its superclasses. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Declared methods of every superclass, private ones too, are scanned here; Bukkit takes
        // only public inherited methods plus the class's own, and logs and skips a handler without
        // exactly one Event parameter, which is not checked here.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                EventHandler info = method.getAnnotation(EventHandler.class);
                if (info == null || method.isBridge() || method.isSynthetic()) continue;
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], info));
            }
        }
    }

    /** Runs the handlers for the event's type and its supertypes, LOWEST to MONITOR. */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.eventType.isInstance(event) && h.plugin.isEnabled()) matching.add(h);
        }
        matching.sort((a, b) -> a.info.priority().compareTo(b.info.priority()));
        for (Handler h : matching) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Event handler failed: " + h.plugin.getName() + " on "
                        + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs onDisable, then cancels the plugin's tasks and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Turning " + plugin.getName() + " off");
        ((JavaPlugin) plugin).setEnabled(false);
        Bukkit.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }
}

// Stand-in for the Bukkit API's ServicesManager: providers registered by service type.
package org.bukkit.plugin;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** Returns the provider of the highest priority, or null when none is registered. */
    <T> T load(Class<T> service);
}

// Stand-in for the Bukkit API's FileConfiguration, the type of a plugin's config.yml.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
}

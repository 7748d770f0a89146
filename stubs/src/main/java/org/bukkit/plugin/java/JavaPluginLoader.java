// Stand-in for the Bukkit API's JavaPluginLoader: makes a plugin from the plugin.yml that its class loader holds,
// and enables and disables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    private final Server server;

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    /** Reads plugin.yml (name, version, main, commands) and makes the main class; its data folder is pluginsFolder/NAME. */
    public JavaPlugin loadPlugin(ClassLoader loader, File pluginsFolder) throws ReflectiveOperationException {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8));
        PluginDescriptionFile description = new PluginDescriptionFile(yaml.getString("name"), yaml.getString("version"), yaml.getString("main"));
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        ConfigurationSection commands = yaml.getConfigurationSection("commands");
        plugin.init(server, description, new File(pluginsFolder, description.getName()), commands == null ? Collections.emptySet() : commands.getKeys(false));
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }
}

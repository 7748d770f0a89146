/*
 * Bootstraps the plugin: on enable it stores itself as the static instance, starts metrics, loads
 * config and group data, wires up the permission manager, the event listener and the verge
 * command, and registers Vault and PlaceholderAPI providers only when those libraries are present.
 * The managers are created in dependency order, since PermissionManager receives the DataManager
 * and the listener and command reach the managers through the getters. On disable it saves loaded
 * user profiles, stops the command's poll tasks and strips permission injections, then clears the
 * static instance.
 */
package org.evteno.verge;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

import unnamed.ChatProfile;
import unnamed.DataManager;
import unnamed.PermissionManager;
import unnamed.PlaceholderHook;
import unnamed.Tutorial;
import unnamed.VaultIntegration;

public class Verge extends JavaPlugin {

    /**
     * Set in onEnable and reset to null in onDisable, so getInstance returns null whenever the
     * plugin is not enabled.
     */
    private static Verge instance;
    private DataManager dataManager;
    private PermissionManager permissionManager;
    private VergeCommand commandExecutor;
    private Tutorial tutorialManager;

    public static Verge getInstance() {
        return instance;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public Tutorial getTutorialManager() {
        return tutorialManager;
    }

    /**
     * Check whether the plugin is running in debug mode.
     * Reads the "debug" key from config.yml; returns false if absent or if set to false.
     *
     * @return true if debug logging is enabled
     */
    public boolean isDebugEnabled() {
        return getConfig().getBoolean("debug", false);
    }

    @Override
    public void onEnable() {
        instance = this;

        new Metrics(this, 32173);

        // Writes the bundled config.yml only when none exists, so later getConfig reads such as
        // debug and chat-format find their keys.
        saveDefaultConfig();

        dataManager = new DataManager(this);
        // Create the data folders and the default groups file if missing
        if (!dataManager.verge.getDataFolder().exists()) {
            dataManager.verge.getDataFolder().mkdirs();
        }
        if (!dataManager.usersFolder.exists()) {
            dataManager.usersFolder.mkdirs();
        }
        if (!dataManager.groupsFile.exists()) {
            // The false flag keeps an existing groups.yml; the check above already limits this to
            // the case where the file is absent.
            dataManager.verge.saveResource("groups.yml", false);
        }
        // Groups must be loaded before PermissionManager is built and before reloadOnlinePlayers
        // applies them.
        dataManager.loadGroups();

        permissionManager = new PermissionManager(this, dataManager);
        VergeListener vergeListener = new VergeListener(this);
        getServer().getPluginManager().registerEvents(vergeListener, this);

        commandExecutor = new VergeCommand(this);
        getCommand("verge").setExecutor(commandExecutor);
        getCommand("verge").setTabCompleter(commandExecutor);

        // Runs after the listener is registered and groups are loaded, and covers players who were
        // already online before this enable and so never fire a join event.
        permissionManager.reloadOnlinePlayers();

        tutorialManager = new Tutorial(this);

        VaultIntegration vaultIntegration = new VaultIntegration(this);
        // Class.forName probes for both Vault API classes; if either is missing, the
        // ClassNotFoundException skips all registration and the plugin runs without Vault.
        try {
            Class.forName("net.milkbowl.vault.chat.Chat");
            Class.forName("net.milkbowl.vault.permission.Permission");
            ServicesManager servicesManager = Bukkit.getServicesManager();
            VaultIntegration.VaultPermission permissionProvider =
                    new VaultIntegration.VaultPermission(vaultIntegration.verge);
            // Highest priority makes the services manager prefer this provider over any other
            // registered Permission provider.
            servicesManager.register(Permission.class, permissionProvider, vaultIntegration.verge, ServicePriority.Highest);
            VaultIntegration.VaultChat chatProvider =
                    new VaultIntegration.VaultChat(vaultIntegration.verge, permissionProvider);
            // The Chat provider is built on the permission provider just registered, so both Vault
            // services share it.
            servicesManager.register(Chat.class, chatProvider, vaultIntegration.verge, ServicePriority.Highest);
            vaultIntegration.verge.getLogger().info("Successfully hooked into Vault!");
        } catch (ClassNotFoundException ex) {
            vaultIntegration.verge.getLogger().info("Vault not found - skipping Vault integration.");
        }

        PlaceholderHook placeholderHook = new PlaceholderHook(this);
        // The expansion is registered only if PlaceholderAPI is enabled at the moment this check
        // runs.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            placeholderHook.expansion = new PlaceholderHook.VergeExpansion(placeholderHook.plugin);
            placeholderHook.expansion.register();
            placeholderHook.plugin.getLogger().info("Successfully hooked into PlaceholderAPI!");
        } else {
            placeholderHook.plugin.getLogger().info("PlaceholderAPI not found - skipping PlaceholderAPI integration.");
        }

        getLogger().info("Verge permissions plugin has been enabled! (Version 1.0.1)");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onDisable can run after an onEnable that stopped
        // before assigning it.
        if (dataManager != null) {
            for (ChatProfile profile : dataManager.users.values()) {
                dataManager.saveUser(profile);
            }
        }

        if (commandExecutor != null) {
            commandExecutor.cleanupPollTasks();
        }

        if (permissionManager != null) {
            // This applies to every online player the same removal that onPlayerQuit performs for
            // one player.
            for (Player p : Bukkit.getOnlinePlayers()) {
                permissionManager.removeInjection(p);
            }
        }

        getLogger().info("Verge permissions plugin has been disabled.");
        instance = null;
    }

}

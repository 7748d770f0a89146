// Stand-in for the Minecraft server that runs Bukkit plugins. It loads plugins, keeps the online players and runs
// the console lines (join, quit, chat, papi, as, tab, commands); it is also the plugin manager, the services manager
// and the scheduler. Vault and PlaceholderAPI count as enabled plugins, since their stand-ins ship with it.
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftServer implements Server, PluginManager, ServicesManager, BukkitScheduler {

    private static final Logger LOGGER = Logger.getLogger("Minecraft");

    final PrintStream out;
    private final File pluginsFolder;
    private final JavaPluginLoader loader = new JavaPluginLoader(this);
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<CraftPlayer> players = new CopyOnWriteArrayList<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Registration>> services = new ConcurrentHashMap<>();
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(4, task -> {
        Thread thread = new Thread(task, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean isPermissionSet(String name) {
            return true;
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /** A server whose plugins keep their data in workingDirectory/plugins/NAME and whose console prints to out. */
    public CraftServer(File workingDirectory, PrintStream out) {
        this.out = out;
        this.pluginsFolder = new File(workingDirectory, "plugins");
        Bukkit.setServer(this);
    }

    /** The UUID that an offline-mode server gives the name. */
    static UUID offlineUniqueId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ── Plugins and the console ──────────────────────────────────────────────

    /** Loads the plugin whose plugin.yml the class loader holds. */
    public void loadPlugin(ClassLoader classLoader) throws ReflectiveOperationException {
        plugins.add(loader.loadPlugin(classLoader, pluginsFolder));
    }

    public void enablePlugins() {
        onMainThread(() -> plugins.forEach(loader::enablePlugin));
    }

    /** Disables the plugins on the main thread, then lets the asynchronous tasks finish for a few seconds. */
    public void stop() throws InterruptedException {
        // Plugins are disabled in load order, whereas Bukkit's disablePlugins walks them in
        // reverse.
        onMainThread(() -> plugins.forEach(loader::disablePlugin));
        mainThread.shutdown();
        asyncPool.shutdown();
        asyncPool.awaitTermination(5, TimeUnit.SECONDS);
    }

    /** Runs one console line on the main thread and waits for it. */
    public void run(String line) {
        onMainThread(() -> console(line));
    }

    private void onMainThread(Runnable task) {
        try {
            mainThread.submit(task).get();
        } catch (InterruptedException | ExecutionException e) {
            // An exception from a console line reaches the caller of run as an
            // IllegalStateException carrying its cause, whereas a Bukkit server logs it.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private void console(String line) {
        String[] words = line.split(" ", 3);
        if (words.length < 2 || !Arrays.asList("join", "quit", "chat", "papi", "as").contains(words[0])) {
            dispatch(console, line);
            return;
        }
        String name = words[1];
        String rest = words.length > 2 ? words[2] : "";
        if (words[0].equals("papi")) {
            out.println(PlaceholderAPI.setPlaceholders(getOfflinePlayer(name), rest));
            return;
        }
        if (words[0].equals("join") && getPlayerExact(name) == null) {
            CraftPlayer player = new CraftPlayer(this, name);
            players.add(player);
            callEvent(new PlayerJoinEvent(player));
            return;
        }
        Player player = getPlayerExact(name);
        if (player == null) {
            out.println("No player " + name + " is online.");
        } else if (words[0].equals("quit")) {
            callEvent(new PlayerQuitEvent(player));
            players.remove(player);
        } else if (words[0].equals("chat")) {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, rest);
            // Bukkit fires this event from a chat thread; here it runs on the main thread, inside
            // the console line's task.
            callEvent(event);
            if (!event.isCancelled()) {
                out.println(String.format(event.getFormat(), player.getName(), event.getMessage()));
            }
        } else if (words[0].equals("as")) {
            dispatch(player, rest);
        }
    }

    /** Runs a command line, or with "tab " before it prints the completions of its last word. */
    private void dispatch(CommandSender sender, String commandLine) {
        boolean tab = commandLine.startsWith("tab ");
        // A line that ends in a space leaves an empty last word, which is what tab then completes.
        String[] parts = tab ? commandLine.substring(4).split(" ", -1) : commandLine.trim().split(" +");
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = null;
        for (JavaPlugin plugin : plugins) {
            if (command == null) {
                command = plugin.getCommand(parts[0]);
            }
        }
        if (command == null) {
            out.println("Unknown command. Type \"/help\" for help.");
        } else if (tab) {
            out.println(args.length == 0 ? Collections.emptyList() : command.tabComplete(sender, parts[0], args));
        } else {
            command.execute(sender, parts[0], args);
        }
    }

    // ── Server ───────────────────────────────────────────────────────────────

    @Override
    public String getName() {
        // The name and version strings are fixed, whereas Bukkit reports those of the running
        // server software.
        return "Stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (CraftPlayer player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (CraftPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The online player of that name, else one who is offline, with the UUID that a join would give. */
    @Override
    @Deprecated
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : new CraftOfflinePlayer(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    private final class CraftOfflinePlayer implements OfflinePlayer {

        private final String name;

        CraftOfflinePlayer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return offlineUniqueId(name);
        }

        @Override
        public boolean isOnline() {
            return getPlayer() != null;
        }

        @Override
        public Player getPlayer() {
            return CraftServer.this.getPlayer(getUniqueId());
        }
    }

    // ── PluginManager ────────────────────────────────────────────────────────

    @Override
    public boolean isPluginEnabled(String name) {
        if (name.equals("Vault") || name.equals("PlaceholderAPI")) {
            return true;
        }
        for (JavaPlugin plugin : plugins) {
            if (plugin.getDescription().getName().equals(name)) {
                return plugin.isEnabled();
            }
        }
        return false;
    }

    private record RegisteredHandler(Listener listener, Method method, EventHandler handler) {
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, though Bukkit refuses a disabled plugin's listeners with
        // IllegalPluginAccessException; Bukkit also takes public inherited methods, while this
        // scans only the listener class's own declared ones.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new RegisteredHandler(listener, method, handler));
            }
        }
    }

    /** Calls the handlers of the event in priority order; one that ignores cancelled events is skipped once it is. */
    @Override
    public void callEvent(Event event) {
        List<RegisteredHandler> called = new ArrayList<>();
        for (RegisteredHandler registered : handlers) {
            if (registered.method().getParameterTypes()[0].isInstance(event)) {
                called.add(registered);
            }
        }
        called.sort(Comparator.comparing(registered -> registered.handler().priority()));
        for (RegisteredHandler registered : called) {
            if (registered.handler().ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                registered.method().invoke(registered.listener(), event);
            } catch (ReflectiveOperationException e) {
                LOGGER.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e);
            }
        }
    }

    // ── ServicesManager ──────────────────────────────────────────────────────

    private record Registration(Object provider, ServicePriority priority) {
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Bukkit also fires a ServiceRegisterEvent and keeps the plugin for later unregistering;
        // this stub ignores the plugin and fires nothing.
        services.computeIfAbsent(service, key -> new CopyOnWriteArrayList<>()).add(new Registration(provider, priority));
    }

    @Override
    public <T> T load(Class<T> service) {
        return services.getOrDefault(service, Collections.emptyList()).stream()
                .max(Comparator.comparing(Registration::priority))
                .map(registration -> service.cast(registration.provider()))
                .orElse(null);
    }

    // ── BukkitScheduler ──────────────────────────────────────────────────────

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // runTask submits the task at once rather than for the next tick; from a task already on
        // the main thread, it runs after that task ends.
        return cancelling(mainThread.submit(logged(task)));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return cancelling(asyncPool.submit(logged(task)));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // Ticks become milliseconds at 50 each, so a delay of 20 and a period of 1200 give a first
        // run after 1000 ms and then one every 60000 ms; a period of 0, which Bukkit runs as 1
        // tick, makes scheduleAtFixedRate throw IllegalArgumentException here.
        return cancelling(asyncPool.scheduleAtFixedRate(logged(task), delay * 50, period * 50, TimeUnit.MILLISECONDS));
    }

    private static BukkitTask cancelling(Future<?> future) {
        return () -> future.cancel(false);
    }

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "A scheduled task threw an exception", e);
            }
        };
    }
}

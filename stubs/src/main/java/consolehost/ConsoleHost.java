// Stand-in for a Paper server: a console host that loads the plug-in named by the plugin.yml on
// the classpath and plays the server's part, driven by lines of text (see README.md):
//   join NAME | quit NAME | op NAME | NAME /command args | /command args
//   tab [NAME] /command args | tick N | stop
package consolehost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class ConsoleHost implements Server, PluginManager, BukkitScheduler {
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<UUID, HostPlayer> players = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Integer, Timer> timers = new ConcurrentHashMap<>();
    private final List<Thread> asyncTasks = new ArrayList<>();
    private final CommandSender console = new Sender("CONSOLE", true);
    private long tick;
    private int nextTaskId = 1;

    /** Loads the plug-in with its data folder plugins/NAME/ under workDir, and enables it. */
    public ConsoleHost(File workDir, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        YamlConfiguration description = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8));
        String name = description.getString("name", null);
        for (String command : description.getConfigurationSection("commands").getKeys(false)) {
            commands.put(command, new PluginCommand(command));
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (JavaPlugin) Class.forName(description.getString("main", null)).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(workDir, "plugins/" + name),
                new PluginDescriptionFile(name, description.getString("version", null)), commands, logger);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        ConsoleHost host = new ConsoleHost(new File("."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!host.handle(line)) {
                return;
            }
        }
        host.stop();
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean handle(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> {
                    HostPlayer player = player(words[1]);
                    player.online = true;
                    callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    HostPlayer player = player(words[1]);
                    callEvent(new PlayerQuitEvent(player));
                    player.online = false;
                }
                case "op" -> player(words[1]).op = true;
                case "tick" -> advance(Long.parseLong(words[1]));
                case "stop" -> {
                    stop();
                    return false;
                }
                case "tab" -> dispatch(line.stripLeading().substring(4).stripLeading(), true);
                default -> dispatch(line.trim(), false);
            }
        } catch (RuntimeException e) {
            out.println("[ERROR] " + line + ": " + e);
        }
        return true;
    }

    /** Runs "[NAME] /command args" as that player or the console, or prints its completions. */
    private void dispatch(String text, boolean tab) {
        CommandSender sender = console;
        if (!text.startsWith("/")) {
            int space = text.indexOf(' ');
            HostPlayer player = players.get(uuidOf(space < 0 ? text : text.substring(0, space)));
            if (player == null || !player.online || space < 0) {
                out.println("No such online player, or no command: " + text);
                return;
            }
            sender = player;
            text = text.substring(space + 1).stripLeading();
        }
        int space = text.indexOf(' ');
        String label = (space < 0 ? text : text.substring(0, space)).substring(1).toLowerCase();
        // A completion keeps a trailing empty argument: "tab /pay " completes the first one.
        String[] args = space < 0 ? new String[0] : text.substring(space + 1).split(tab ? " " : " +", -1);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command: /" + label);
        } else if (tab) {
            sender.sendMessage("Tab: " + command.getTabCompleter().onTabComplete(sender, command, label, args));
        } else {
            command.getExecutor().onCommand(sender, command, label, args);
        }
    }

    /** Calls each listener method that takes this event, in the order of their priorities. */
    private void callEvent(Object event) {
        List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    handlers.add(Map.entry(method, listener));
                }
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.getKey().getAnnotation(EventHandler.class).priority()));
        for (Map.Entry<Method, Listener> handler : handlers) {
            try {
                handler.getKey().invoke(handler.getValue(), event);
            } catch (ReflectiveOperationException e) {
                // A throwing handler ends this dispatch and skips the handlers after it, and the
                // error reaches the catch in handle. Bukkit instead logs the exception and goes on
                // with the remaining handlers.
                throw new IllegalStateException(e.getCause());
            }
        }
    }

    /** Moves the clock on tick by tick, running each repeating task that falls due. */
    private void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick++;
            for (Timer timer : new ArrayList<>(timers.values())) {
                if (timers.containsKey(timer.id) && timer.nextRun <= tick) {
                    timer.nextRun += timer.period;
                    timer.task.run();
                }
            }
        }
    }

    /** Disables the plug-in and waits for its asynchronous tasks. */
    public void stop() {
        plugin.onDisable();
        synchronized (asyncTasks) {
            for (Thread thread : asyncTasks) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private HostPlayer player(String name) {
        return players.computeIfAbsent(uuidOf(name), uuid -> new HostPlayer(name, uuid));
    }

    // ========== Server ==========

    @Override
    public String getMinecraftVersion() {
        // This is a fixed value, whereas a real server reports the version it is actually running.
        return "1.21.4";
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
    public Player getPlayer(UUID uuid) {
        HostPlayer player = players.get(uuid);
        return player != null && player.online ? player : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        HostPlayer player = players.get(uuid);
        return player != null ? player : new HostPlayer(null, uuid);
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // The plugin argument is ignored here. Bukkit records each handler under its plugin, so
        // disabling that plugin unregisters them.
        listeners.add(listener);
    }

    // ========== Scheduler ==========

    @Override
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        Timer timer = new Timer(nextTaskId++, task, tick + Math.max(1, delay), Math.max(1, period));
        timers.put(timer.id, timer);
        return timer;
    }

    /** Repeating tasks, sync or async, run on the clock's thread when they fall due. */
    @Override
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread thread = new Thread(task);
        synchronized (asyncTasks) {
            asyncTasks.add(thread);
        }
        thread.start();
        int id = nextTaskId++;
        return () -> id;
    }

    @Override
    public void cancelTask(int taskId) {
        timers.remove(taskId);
    }

    private static final class Timer implements BukkitTask {
        final int id;
        final Runnable task;
        final long period;
        long nextRun;

        Timer(int id, Runnable task, long nextRun, long period) {
            this.id = id;
            this.task = task;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }

    // ========== Senders ==========

    /** What a sender receives is printed after its name, with § colour codes removed. */
    private class Sender implements CommandSender {
        final String name;
        boolean op;

        Sender(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message.replaceAll("§.", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission is granted exactly when the sender is op, whatever its name. Bukkit
            // instead resolves each permission node from the sender's attachments and the node's
            // default.
            return op;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private final class HostPlayer extends Sender implements Player {
        final UUID uuid;
        volatile boolean online;

        HostPlayer(String name, UUID uuid) {
            super(name, false);
            this.uuid = uuid;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }
    }
}

// Stand-in for a Bukkit/Spigot server (see README.md), and the host that runs one: it loads a plug-in jar by its
// plugin.yml, makes Vault and PlaceholderAPI present, enables the plug-in, joins one player and reads typed lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File root;
    private final double startingBalance;
    private final Set<String> standIns;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Set<String> joinedBefore = ConcurrentHashMap.newKeySet();
    private final List<String> consoleMessages = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            consoleMessages.add(message);
            System.out.println("[Console] " + ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private JavaPlugin plugin;

    /**
     * @param root            the server folder; plug-ins get plugins/NAME/ in it
     * @param startingBalance what Vault's economy gives a player at first
     * @param standIns        the stand-in plug-ins that may be present: Vault, PlaceholderAPI
     */
    public Server(File root, double startingBalance, String... standIns) {
        this.root = root;
        this.startingBalance = startingBalance;
        this.standIns = Set.of(standIns);
    }

    /** Loads a plug-in from its jar (or classes folder) by its plugin.yml, with the stand-ins it depends on. */
    public JavaPlugin load(File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        URL pluginYml = loader.findResource("plugin.yml");
        if (pluginYml == null) throw new IOException("No plugin.yml in " + jar);
        PluginDescriptionFile description;
        try (InputStream in = pluginYml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        for (String name : description.getDependencies()) {
            if (!standIns.contains(name)) continue;
            JavaPlugin standIn = new JavaPlugin();
            standIn.init(this, new PluginDescriptionFile(name), new File(root, "plugins/" + name));
            pluginManager.addPlugin(standIn);
            if (name.equals("Vault")) servicesManager.register(Economy.class, new Economy(startingBalance));
        }
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        pluginManager.addPlugin(plugin);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public Player join(String name) {
        // No join event reaches the plug-in's listeners here, though a server fires a
        // PlayerJoinEvent when a player joins.
        Player player = new Player(name);
        online.put(name.toLowerCase(), player);
        joinedBefore.add(name.toLowerCase());
        return player;
    }

    public Player getPlayer(String name) {
        // Only an exact name, in any case, is found here; Bukkit's getPlayer also returns an
        // online player whose name starts with the given text.
        return online.get(name.toLowerCase());
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayer(name);
        return player != null ? player : new OfflinePlayer(name, joinedBefore.contains(name.toLowerCase()));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Every chat line the console got, colour codes kept. */
    public List<String> getConsoleMessages() {
        return consoleMessages;
    }

    /** Runs a command line ("/name args", the slash optional) through the executor the plug-in set. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        Command command = plugin.isEnabled() ? plugin.getCommand(words[0]) : null;
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // The executor runs with no check of the command's plugin.yml permission, and the boolean
        // it returns is dropped. Bukkit tests that permission first and, on false, sends the
        // command's usage text.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Clicks a slot of the inventory the player has open. */
    public void click(Player player, int slot) {
        if (player.getOpenInventory() == null) {
            System.out.println("No inventory is open.");
            return;
        }
        pluginManager.callEvent(new InventoryClickEvent(player, player.getOpenInventory(), slot));
    }

    /** One typed line; false once it was "stop". */
    public boolean handle(Player player, String line) {
        line = line.trim();
        if (line.equals("stop")) {
            pluginManager.disablePlugin(plugin);
            return false;
        }
        if (line.startsWith("/")) dispatch(player, line);
        else if (line.startsWith("console ")) dispatch(console, line.substring(8));
        else if (line.matches("click \\d+")) click(player, Integer.parseInt(line.substring(6)));
        else if (line.startsWith("papi ")) System.out.println(PlaceholderAPI.setPlaceholders(player, line.substring(5)));
        else if (!line.isEmpty()) System.out.println("Type /command, console command, click SLOT, papi TEXT or stop.");
        return true;
    }

    /**
     * java -jar server-standin.jar PLUGIN.jar, run in the server folder. Settings: -Dplayer=NAME (Steve),
     * -Dbalance=SUM (10000).
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar server-standin.jar PLUGIN.jar");
            System.exit(2);
        }
        Server server = new Server(new File("."), Double.parseDouble(System.getProperty("balance", "10000")),
                "Vault", "PlaceholderAPI");
        JavaPlugin plugin = server.load(new File(args[0]));
        if (!plugin.isEnabled()) System.exit(1);
        Player player = server.join(System.getProperty("player", "Steve"));
        System.out.println(player.getName() + " joined. Type /command, console command, click SLOT, papi TEXT or stop.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (boolean running = true; running; ) {
            long start = System.currentTimeMillis();
            for (String line; running && (line = lines.poll()) != null; ) running = server.handle(player, line);
            server.scheduler.tick();
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
        System.exit(0);
    }
}

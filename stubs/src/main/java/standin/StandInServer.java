/*
 * Stand-in for the Minecraft server that hosts the plugin (the host program is not rebuilt here). It loads
 * the plugin that plugin.yml on the class path names, enables it, runs console lines (README lists them)
 * until "stop" or the end of input, then disables it. Its folder keeps plugins/ and players.txt, the
 * names of everyone who ever joined.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {
    private final File folder;
    private final File knownFile;
    private final Set<String> known = new LinkedHashSet<String>();
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final World world = new World();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginDescriptionFile description;
    private final JavaPlugin plugin;

    /** Starts a server in this folder, its plugin enabled. */
    public StandInServer(File folder) throws Exception {
        this.folder = folder;
        knownFile = new File(folder, "players.txt");
        if (knownFile.exists())
            known.addAll(Files.readAllLines(knownFile.toPath()));
        Bukkit.setServer(this);
        description = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        Class<?> main = Class.forName(description.getMain());
        plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()),
                new File(main.getProtectionDomain().getCodeSource().getLocation().toURI()));
        synchronized (this) {
            pluginManager.enablePlugin(plugin);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && server.line(line); line = in.readLine()) {
        }
        server.stop();
    }

    public synchronized void stop() {
        pluginManager.disablePlugin(plugin);
        scheduler.cancelTasks(plugin);
    }

    /** Runs one console line; false when it is "stop". */
    public synchronized boolean line(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "":
                    break;
                case "stop":
                    return false;
                case "join":
                    join(words[1]);
                    break;
                case "quit":
                case "kick":
                    Player leaving = online(words[1]);
                    // A kick sends only the kick event, and the player goes offline even when it
                    // is cancelled; in Bukkit a cancelled kick keeps the player on, and a kicked
                    // player also gets a quit event.
                    pluginManager.callEvent(words[0].equals("quit") ? new PlayerQuitEvent(leaving) : new PlayerKickEvent(leaving));
                    leaving.setOnline(false);
                    break;
                case "op":
                    player(words[1]).setOp(true);
                    break;
                case "give":
                    put(online(words[1]).getInventory(), words[2], words[3]);
                    break;
                case "inv":
                    System.out.println("[server] " + online(words[1]).getInventory());
                    break;
                case "block":
                    block(words, 1).setType(material(words[4]));
                    break;
                case "fill":
                    put(((Chest) block(words, 1).getState()).getInventory(), words[4], words[5]);
                    break;
                case "sign":
                    sign(line.trim().split("\\s+", 6));
                    break;
                case "look":
                    look(block(words, 1));
                    break;
                case "break":
                    BlockBreakEvent breaking = new BlockBreakEvent(block(words, 2), online(words[1]));
                    pluginManager.callEvent(breaking);
                    if (!breaking.isCancelled())
                        breaking.getBlock().breakNaturally();
                    break;
                case "click":
                    click(online(words[1]), block(words, 2));
                    break;
                case "left":
                case "right":
                    slotClick(online(words[1]), Integer.parseInt(words[2]), words[0].equals("left"));
                    break;
                default:
                    if (words[0].startsWith("/"))
                        command(console, line.trim().substring(1));
                    else if (words.length > 1 && words[1].startsWith("/"))
                        command(online(words[0]), line.trim().substring(words[0].length()).trim().substring(1));
                    else
                        System.out.println("[server] Unknown line: " + line);
            }
        } catch (RuntimeException | IOException e) {
            System.out.println("[server] Could not run '" + line + "': " + e);
        }
        return true;
    }

    private void join(String name) throws IOException {
        Player player = player(name);
        player.setOnline(true);
        if (known.add(player.getName())) {
            folder.mkdirs();
            Files.write(knownFile.toPath(), known);
        }
        // The player is already online here, and the event's outcome is not read; in Bukkit the
        // login event comes before the player joins and can refuse entry.
        pluginManager.callEvent(new PlayerLoginEvent(player));
    }

    /** NAME places a wall sign with the lines L0|L1|L2|L3; they stand unless cancelled or broken. */
    private void sign(String[] words) {
        Player player = online(words[1]);
        Block block = block(words, 2);
        block.setType(Material.WALL_SIGN);
        String[] lines = {"", "", "", ""};
        String[] given = (words.length > 5 ? words[5] : "").split("\\|", -1);
        System.arraycopy(given, 0, lines, 0, Math.min(4, given.length));
        SignChangeEvent event = new SignChangeEvent(block, player, lines);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && block.getType() == Material.WALL_SIGN) {
            Sign sign = (Sign) block.getState();
            for (int i = 0; i < 4; i++)
                sign.setLine(i, event.getLine(i));
        }
    }

    private void look(Block block) {
        BlockState state = block.getState();
        String text = block.getType().toString();
        if (state instanceof Sign) {
            Sign sign = (Sign) state;
            text += " " + sign.getLine(0) + "|" + sign.getLine(1) + "|" + sign.getLine(2) + "|" + sign.getLine(3);
        } else if (state instanceof Chest) {
            text += " " + ((Chest) state).getInventory();
        }
        System.out.println("[server] " + text);
    }

    /** A right click on a block; a chest that opens shows its contents. */
    private void click(Player player, Block block) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && block.getType() == Material.CHEST)
            player.openInventory(((Chest) block.getState()).getInventory());
    }

    private void slotClick(Player player, int slot, boolean left) {
        Inventory window = player.getOpenInventory();
        if (window == null)
            throw new IllegalStateException(player.getName() + " has no window open");
        InventoryClickEvent event = new InventoryClickEvent(window, player, slot, left);
        // Only a DENY result keeps the item in place, and setCancelled(true) sets a separate flag
        // that is not read here; in Bukkit, cancelling a click sets its result to DENY.
        pluginManager.callEvent(event);
        // A click that is not denied picks the item up.
        if (event.getResult() != Event.Result.DENY)
            window.setItem(slot, null);
    }

    /** Runs a command of plugin.yml; one that returns false shows its usage. */
    private void command(CommandSender sender, String text) {
        String[] words = text.trim().split("\\s+");
        String name = words[0].toLowerCase();
        // Only names that are keys in plugin.yml are found; unlike Bukkit, aliases are not matched
        // and the entry's permission is not checked.
        Map<String, Object> entry = description.getCommands().get(name);
        if (entry == null) {
            sender.sendMessage("Unknown command.");
            return;
        }
        try {
            if (!plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length)))
                sender.sendMessage(String.valueOf(entry.get("usage")).replace("<command>", words[0]));
        } catch (RuntimeException e) {
            System.out.println("[server] Unhandled exception executing command '" + text + "': " + e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private void put(Inventory inventory, String material, String amount) {
        inventory.setItem(inventory.firstEmpty(), new ItemStack(material(material), Integer.parseInt(amount)));
    }

    private Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null)
            throw new IllegalArgumentException("unknown material " + name);
        return material;
    }

    private Block block(String[] words, int first) {
        return world.getBlockAt(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]),
                Integer.parseInt(words[first + 2]));
    }

    private Player player(String name) {
        if (!players.containsKey(name.toLowerCase()))
            players.put(name.toLowerCase(), new Player(name));
        return players.get(name.toLowerCase());
    }

    private Player online(String name) {
        Player player = getPlayerExact(name);
        if (player == null)
            throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Inventory createInventory(Object owner, int size, String title) {
        // The owner is ignored and any size is accepted; Bukkit requires a size that is a multiple
        // of 9.
        return new Inventory(title, new ItemStack[size]);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        OfflinePlayer[] offline = new OfflinePlayer[known.size()];
        int i = 0;
        for (String name : known)
            offline[i++] = player(name);
        return offline;
    }

    @Override
    public Set<OfflinePlayer> getOperators() {
        Set<OfflinePlayer> operators = new HashSet<OfflinePlayer>();
        for (Player player : players.values())
            if (player.isOp())
                operators.add(player);
        return operators;
    }

    @Override
    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public File getUpdateFolderFile() {
        return new File(folder, "plugins/update");
    }
}

/*
 * Runs an integer money economy on a Bukkit server, with balances keyed by player name in an
 * in-memory map. Balances are read from the config's Balance section at enable and at login, and
 * written back by save: on a repeating timer, on quit or kick, on the save command and on disable.
 * Players trade in three ways, and each one moves money through that same map: a "Global Shop"
 * inventory opened by /gshop and priced from the GlobalShop config section, chest shops made of a
 * wall sign above a chest and owned by the name on its fourth line, and unlimited [buy]/[sell]
 * signs. onSignChange checks and stamps new signs, the sign branch of onPlayerInteract carries out
 * trades, and onBlockBreak plus the chest branch of onPlayerInteract stop players who are neither
 * operators nor the named owner from breaking or opening shop blocks. configReload runs before the
 * autosave timer is scheduled, so the timer period comes from the config rather than the field
 * default.
 */
package valdevia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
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
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as both the plugin and its own event listener, since onEnable registers this instance for
 * events. All maps and settings belong to this one instance and are used from event handlers,
 * command calls and a scheduler timer that runs on the main server thread.
 */
public class economy_main extends JavaPlugin implements Listener {    
    /**
     * Stack size handed over per Global Shop trade, keyed by material and loaded from
     * GlobalShop.<MATERIAL>.amount. Its key set decides which items /gshop displays.
     */
    private HashMap<Material, Integer> gshop = new HashMap<Material, Integer>();
    /**
     * Global Shop purchase price per material. A value of zero or more enables buying on left
     * click and adds a "Buy:" lore line; a negative value hides that line and disables the
     * purchase.
     */
    private HashMap<Material, Integer> gshop_buy = new HashMap<Material, Integer>();
    /**
     * Global Shop payout per material. A negative value disables selling on right click and leaves
     * out the "Sell:" lore line.
     */
    private HashMap<Material, Integer> gshop_sell = new HashMap<Material, Integer>();
    /**
     * Current money per player name, as the exact case-sensitive name string. Every trade and
     * command reads and writes this map; the config copy is refreshed only by save, quit and kick.
     */
    private HashMap<String, Integer> balance = new HashMap<String, Integer>();
    
    /**
     * Colour prefix placed in front of every message this plugin sends.
     */
    private ChatColor cmds = ChatColor.GREEN;
    /**
     * Currency text shown before prices and expected at the start of sign price lines.
     * configReload replaces it with Config.economy_symbol.
     */
    private String economy_symbol = "$";
    /**
     * Number of characters stripped from price lines before they are parsed. With "$" it is 1, so
     * "$25".substring(1) gives "25"; a two-character symbol would give 2.
     */
    private int economy_symbol_length = 1;
    /**
     * Handle of the repeating autosave, kept so onDisable can cancel it.
     */
    private BukkitTask task = null;
    /**
     * Autosave period in server ticks. The default of 6000 ticks is five minutes at 20 ticks per
     * second; configReload replaces it with Config.save_time seconds multiplied by 20.
     */
    private int save_time = 6000;
    
    /**
     * Sets up in a fixed order: register listeners, write the default config if none exists,
     * preload balances, read settings, start the optional updater, schedule autosave, then load
     * the Global Shop.
     */
    @Override
    public void onEnable() {
        // Events
        getServer().getPluginManager().registerEvents(this, this);
        
        // Configuration File
        this.saveDefaultConfig();        
        //Player Balance
        for(OfflinePlayer ply: Bukkit.getOfflinePlayers()){
            // Logs every player the server has ever seen. Only those who already have a Balance
            // entry are loaded here; anyone else gets an entry at their next login.
            getLogger().info("Name: " + ply.getName());
            if(getConfig().contains("Balance." + ply.getName()))
                balance.put(ply.getName(), getConfig().getInt("Balance." + ply.getName()));
        }
        
        this.configReload(false);
        
        // Auto Update:
        if(getConfig().contains("Config.auto-update")){
            // An Updater is built only when the Config.auto-update key exists. A true value
            // selects UpdateType.DEFAULT and false selects UpdateType.NO_DOWNLOAD.
            if(getConfig().getBoolean("Config.auto-update")){
                new Updater(this, "economy-manager", this.getFile(), Updater.UpdateType.DEFAULT, true);
            } else {
                new Updater(this, "economy-manager", this.getFile(), Updater.UpdateType.NO_DOWNLOAD, true);
            }
        }
        
        // Schedules save(true) first after save_time ticks and then every save_time ticks on the
        // main thread. Changing save_time later through configReload does not reschedule this
        // task.
        task = getServer().getScheduler().runTaskTimer(this, new Runnable() {
           @Override
           public void run() {
               save(true);
           }
        }, save_time, save_time);
        
        // Expects a GlobalShop section in the config, because loadGS reads its keys directly.
        loadGS();
    }
    
    @Override
    public void onDisable() {
        task.cancel();
        
        // Copies every balance in the map into the config without the operator broadcast, and
        // saveConfig then writes the file again.
        save(false);
        this.saveConfig();
    }
    
    @EventHandler
    public void onPlayerLogin(final PlayerLoginEvent evt){
        // The starting value of 0 is always replaced in one of the two branches below before it is
        // stored.
        int value = 0;
        // Only names missing from the map are set up. Returning players keep their in-memory
        // balance, which may be newer than the copy in the config.
        if(!balance.containsKey(evt.getPlayer().getName())){
            if(getConfig().contains("Balance." + evt.getPlayer().getName()))
                value = getConfig().getInt("Balance." + evt.getPlayer().getName());
            else{
                // A first-time player gets Config.starting_amount. It is written to the config and
                // saved to disk straight away, so a starting amount of 100 appears as
                // Balance.<name> = 100 even before the next autosave.
                int amt = getConfig().getInt("Config.starting_amount");
                getConfig().set("Balance." + evt.getPlayer().getName(), amt);
                this.saveConfig();
                value = amt;
            }
            balance.put(evt.getPlayer().getName(), value);
        }
    }
    
    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent evt){
        // Writes the leaving player's in-memory balance to the config and saves the file. The map
        // entry stays, so rejoining skips re-initialisation in onPlayerLogin.
        getConfig().set("Balance." + evt.getPlayer().getName(), balance.get(evt.getPlayer().getName()));
        this.saveConfig();
    }
    
    @EventHandler
    public void onPlayerKick(final PlayerKickEvent evt){
        // Persists the balance of a kicked player in the same way as onPlayerQuit.
        getConfig().set("Balance." + evt.getPlayer().getName(), balance.get(evt.getPlayer().getName()));
        this.saveConfig();
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent evt){
        // Reacts only to inventories titled "Global Shop", compared without case, which is the
        // title /gshop uses. All other inventory clicks are left untouched.
        if(evt.getInventory().getName().equalsIgnoreCase("Global Shop")){
            // Denying the click keeps display items from being taken out or moved. The real trade
            // is carried out by hand below.
            evt.setResult(Event.Result.DENY);
            
            // Left Click
            if(evt.isLeftClick()){
                // The NullPointerException catch makes clicks on a null slot, or on a material
                // missing from gshop_buy or gshop, end as a silent no-op.
                try
                {
                    String name = evt.getWhoClicked().getName();
                    // The cast assumes whoever clicked is a Player.
                    Player ply = (Player) evt.getWhoClicked();
                    ItemStack itm = evt.getCurrentItem();
                    Material mtrl = evt.getCurrentItem().getType();

                    // AIR slots and items without lore are skipped, so ordinary items in the
                    // player's own inventory area are ignored unless they carry lore.
                    if(itm.getType() == Material.AIR)
                        return;
                    if(!itm.getItemMeta().hasLore())
                        return;

                    // A buy price of zero or more allows the purchase, and hasMoney then checks
                    // the buyer's entry in the balance map.
                    if(gshop_buy.get(mtrl) >= 0){
                        int price = gshop_buy.get(mtrl);
                        if(hasMoney(name, price)){
                               // Searches the player's inventory for a stack of the same material
                               // that can take one more trade amount and still hold at most 64
                               // items.
                               ItemStack[] contents = ply.getInventory().getContents();

                               // Checking For Empty Space
                               int slt = -1;
                               boolean empty = false;
                               for(int i = 0; i < contents.length; i++){
                                   // The "< 65" test caps a merged stack at 64. With a trade
                                   // amount of 16, a stack of 48 qualifies (64) but a stack of 49
                                   // does not (65).
                                   if(contents[i] != null && contents[i].getType() == mtrl && contents[i].getAmount() + gshop.get(mtrl) < 65){
                                         slt = i;
                                         break;
                                     }
                               }
                               // When no stack can be merged into, firstEmpty picks a free slot.
                               // firstEmpty gives -1 on a full inventory, which leads to the "more
                               // space" message.
                               if(slt == -1){
                                   empty = true;
                                   slt = ply.getInventory().firstEmpty();
                               }

                               // Transfer
                               if(slt > -1){
                                   ply.sendMessage(cmds + "You bought " + itm.getType().toString().toLowerCase() + " for " + economy_symbol + price + ".");
                                   // The message is sent and the money taken before the items are
                                   // placed. Both happen only once a target slot is known.
                                   removeMoney(name, price);
                                   if(empty){
                                       // An empty slot receives a fresh stack of the configured
                                       // trade amount.
                                       ply.getInventory().setItem(slt, new ItemStack(mtrl, gshop.get(mtrl)));
                                       ply.updateInventory();
                                   } else {
                                       // When merging, the displayed item's amount is added to the
                                       // existing stack; /gshop sets that amount to gshop's value,
                                       // so 48 plus 16 gives 64.
                                       ply.getInventory().setItem(slt, new ItemStack(itm.getType(), itm.getAmount() + ply.getInventory().getContents()[slt].getAmount()));
                                       ply.updateInventory();
                                   }
                                   return;
                               } else {
                                   Bukkit.getPlayerExact(name).sendMessage(cmds + "You need more space.");
                                   return;
                               }
                         } else {
                            // Reports the shortfall as price minus balance. A price of 50 with a
                            // balance of 30 prints "$20 more".
                            Bukkit.getPlayerExact(name).sendMessage(cmds + "You need " + economy_symbol + (price - balance.get(name)) + "  more.");
                            return;
                        }
                    }
                }
                catch(NullPointerException e)
                {
                    // Empty Click.
                    return;
                }
            }

            // Right Click
            if(evt.isRightClick()){
                // Right-click selling uses the same catch, so null slots and materials missing
                // from the maps end silently.
                try
                {
                    String name = evt.getWhoClicked().getName();
                    Player ply = (Player) evt.getWhoClicked();
                    ItemStack itm = evt.getCurrentItem();
                    Material mtrl = evt.getCurrentItem().getType();

                    if(itm.getType() == Material.AIR)
                        return;
                    if(!itm.getItemMeta().hasLore())
                        return;
                    // A negative sell price disables selling this material.
                    if(gshop_sell.get(mtrl) < 0)
                        return;

                    // Transfer
                    int price = gshop_sell.get(mtrl);
                    ItemStack[] contents = ply.getInventory().getContents();

                    // Finding Material.
                    int slt = -1;
                    boolean delete = false;
                    // Picks the first single stack holding at least the trade amount; smaller
                    // stacks are not combined. With a trade amount of 16, a stack of 10 is
                    // skipped, 20 is reduced to 4, and exactly 16 is flagged for deletion.
                    for(int i = 0; i < contents.length; i++){
                        if(contents[i] != null && contents[i].getType() == mtrl){
                            if(contents[i].getAmount() - gshop.get(mtrl) > 0){
                                slt = i;
                                break;
                            } else if(contents[i].getAmount() - gshop.get(mtrl) == 0){
                                // An exact match clears the slot rather than writing a stack of
                                // size 0.
                                delete = true;
                                slt = i;
                                break;
                            }
                        }
                    }

                    // Not Found Error.
                    if(slt == -1){
                        // When no single stack is big enough, the message repeats the trade amount
                        // instead of the actual shortfall.
                        ply.sendMessage(cmds + "You need: " + itm.getAmount() + " more.");
                        return;
                    }

                    // Succeded
                    ply.sendMessage(cmds + "You sold " + itm.getType().toString().toLowerCase() + " for " + economy_symbol + price + ".");
                    // addMoney credits the seller only when their name is already in the balance
                    // map.
                    addMoney(name, price);

                    if(delete){
                        ply.getInventory().setItem(slt, null);
                        ply.updateInventory();
                    } else { 
                        // Subtracts the displayed trade amount from the stack found at slt, for
                        // example 20 - 16 = 4.
                        ply.getInventory().setItem(slt, new ItemStack(itm.getType(), ply.getInventory().getContents()[slt].getAmount() - itm.getAmount()));
                        ply.updateInventory();
                    }
                    return;
                }
                catch(NullPointerException e){
                    // Empty Click.
                    return;
                }
            }
        }
    }

    /**
     * Guards shop signs, the chests under them and blocks next to shop signs against being broken.
     * The break is cancelled unless the player is an operator or, for player shops, the name on
     * the sign's fourth line.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent evt){
        // Location is mutable, and the add/subtract calls below change loc in place. Each branch
        // shifts it only once from the broken block, so it points at the neighbour being
        // inspected.
        Location loc = evt.getBlock().getLocation();
        // Handle Wall Signs
        if(evt.getBlock().getType() == Material.WALL_SIGN){
            // The broken block is itself a wall sign. The length > 3 test below ensures the first
            // line has at least four characters before substring(0, 4) runs.
            Sign sgn = (Sign) loc.getBlock().getState();

            // Skip Short Sign Texts
            if(sgn.getLine(0).length() > 3){
                // Unlimited Shop Sign
                if(sgn.getLine(0).equalsIgnoreCase("[buy]") || sgn.getLine(0).equalsIgnoreCase("[sell]")){
                    // Unlimited [buy]/[sell] signs can be broken only by operators.
                    if(!evt.getPlayer().isOp()){
                        evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this sign.");
                        evt.setCancelled(true);
                    }
                }

                // Player Sign
                else if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                    // Player shop signs, whose first word starts with buy or sell, can be broken
                    // by operators or by the player named on the fourth line, compared without
                    // case.
                    if(!evt.getPlayer().isOp()){
                        if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                            evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this sign.");
                            evt.setCancelled(true);
                        }
                    }
                }
            }
        }

        // Handle Above Signs Chests
        else if(evt.getBlock().getType() == Material.CHEST){
            // A chest can be guarded by a shop sign directly above it, or, for a double chest, by
            // a sign above the other half.
            Chest chst = (Chest) evt.getBlock().getState();

            // Handle Single Chests
            if(evt.getBlock().getLocation().add(0, 1, 0).getBlock().getType() == Material.WALL_SIGN){
                // The sign sits directly above this chest block, and that sign alone decides the
                // case.
                Sign sgn = (Sign) loc.add(0, 1, 0).getBlock().getState();

                // Skip Short Sign Texts
                if(sgn.getLine(0).length() > 3){
                    // Player Sign
                    if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                        if(!evt.getPlayer().isOp()){
                            if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                                evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this chest.");
                                evt.setCancelled(true);
                            }
                        }
                    } 
                }
            }

            // Handle Double Chest
            else {
                // Double Chest.
                if(chst.getInventory().getSize() == 54){
                    // A 54-slot inventory marks a double chest. locs starts one block above this
                    // half and is then shifted toward the neighbouring half, so the sign checked
                    // is the one above the partner block.
                    Location locs = chst.getLocation().add(0, 1, 0);

                    // Neighbours are tried in the order +z, +x, -x, -z. The first adjacent chest
                    // decides which partner's sign is inspected, and the other directions are not
                    // checked.
                    if(chst.getLocation().add(0, 0, 1).getBlock().getType().equals(Material.CHEST)){
                        // locs.add mutates locs, so the getState call on the next line reads the
                        // sign above the +z partner.
                        if(locs.add(0, 0, 1).getBlock().getType().equals(Material.WALL_SIGN)){
                            Sign sgn = (Sign) locs.getBlock().getState();
                            // Skip Short Sign Texts
                            if(sgn.getLine(0).length() > 3){
                                // Player Sign
                                if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                                    if(!evt.getPlayer().isOp()){
                                        if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                                            evt.setCancelled(true);
                                            evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this chest.");
                                        }
                                    }
                                }
                            }
                        } 
                    } else if(chst.getLocation().add(1, 0, 0).getBlock().getType().equals(Material.CHEST)){
                        // Second direction: the partner half lies at +x.
                        if(locs.add(1, 0, 0).getBlock().getType().equals(Material.WALL_SIGN)){
                            Sign sgn = (Sign) locs.getBlock().getState();
                            // Skip Short Sign Texts
                            if(sgn.getLine(0).length() > 3){
                                // Player Sign
                                if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                                    if(!evt.getPlayer().isOp()){
                                        if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                                            evt.setCancelled(true);
                                            evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this chest.");
                                        }
                                    }
                                }
                            }
                        }
                    } else if(chst.getLocation().subtract(1, 0, 0).getBlock().getType().equals(Material.CHEST)){
                        // Third direction: the partner half lies at -x.
                        if(locs.subtract(1, 0, 0).getBlock().getType().equals(Material.WALL_SIGN)){
                           Sign sgn = (Sign) locs.getBlock().getState();
                           // Skip Short Sign Texts
                           if(sgn.getLine(0).length() > 3){
                                // Player Sign
                                if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                                    if(!evt.getPlayer().isOp()){
                                        if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                                            evt.setCancelled(true);
                                            evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this chest.");
                                        }
                                    } 
                                }
                            }
                        } 
                    } else {
                        // Last direction, -z. Its message says "open" even though this path
                        // handles breaking.
                        if(chst.getLocation().subtract(0, 0, 1).getBlock().getType().equals(Material.CHEST)){
                            if(locs.subtract(0, 0, 1).getBlock().getType().equals(Material.WALL_SIGN)){
                                Sign sgn = (Sign) locs.getBlock().getState();
                                // Skip Short Sign Texts
                                if(sgn.getLine(0).length() > 3){
                                    // Player Sign
                                    if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                                        if(!evt.getPlayer().isOp()){
                                            if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                                                evt.setCancelled(true);
                                                evt.getPlayer().sendMessage(cmds + "You don't have permission to open this chest.");
                                            }
                                        }
                                    } 
                                }
                            }
                        }
                    }
                }
            }
        }

        // Handle West Signs
        else if(evt.getBlock().getLocation().subtract(1, 0, 0).getBlock().getType() == Material.WALL_SIGN){
            // For any other block, the four horizontal neighbours are checked for a wall sign in
            // the order -x, -z, +x, +z. The first one found decides, so a block beside a shop sign
            // is guarded like the sign itself.
            Sign sgn = (Sign) loc.subtract(1, 0, 0).getBlock().getState();
            if(sgn.getLine(0).length() > 3){
                // Unlimited Shop Sign
                if(sgn.getLine(0).equalsIgnoreCase("[buy]") || sgn.getLine(0).equalsIgnoreCase("[sell]")){
                    if(!evt.getPlayer().isOp()){
                        // In this -x branch an unlimited sign also lets the player named on its
                        // fourth line break the block, whereas the other three directions allow
                        // only operators.
                        if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this block.");
                            evt.setCancelled(true);
                        }
                    }
                }
                // Player Sign
                else if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                    if(!evt.getPlayer().isOp()){
                        if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                            evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this block.");
                            evt.setCancelled(true);
                        }
                    }
                }
            }
        }

        // Handle North Signs
        else if(evt.getBlock().getLocation().subtract(0, 0, 1).getBlock().getType() == Material.WALL_SIGN){
            // -z neighbour. For unlimited signs only operators pass; for player signs the owner on
            // the fourth line passes as well.
            Sign sgn = (Sign) loc.subtract(0, 0, 1).getBlock().getState();
            if(sgn.getLine(0).length() > 3){
                // Unlimited Shop Sign
                if(sgn.getLine(0).equalsIgnoreCase("[buy]") || sgn.getLine(0).equalsIgnoreCase("[sell]")){
                    if(!evt.getPlayer().isOp()){
                        evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this block.");
                        evt.setCancelled(true);
                    }
                }
                // Player Shop Sign
                else if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                   if(!evt.getPlayer().isOp()){
                      if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                          evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this block.");
                          evt.setCancelled(true);
                      }
                    }
                }
            }
        }

        // Handle East Signs
        else if(evt.getBlock().getLocation().add(1, 0, 0).getBlock().getType() == Material.WALL_SIGN){
            // +x neighbour, with the same operator and owner rules as the -z branch.
            Sign sgn = (Sign) loc.add(1, 0, 0).getBlock().getState();
            if(sgn.getLine(0).length() > 3){
                // Unlimited Shop Sign
                if(sgn.getLine(0).equalsIgnoreCase("[buy]") || sgn.getLine(0).equalsIgnoreCase("[sell]")){
                    if(!evt.getPlayer().isOp()){
                        evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this block.");
                        evt.setCancelled(true);
                    }
                }
                // Player Shop Sign
                else if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                    if(!evt.getPlayer().isOp()){
                        if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                            evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this block.");
                            evt.setCancelled(true);
                        }
                    }
                }
            }
        }

        // Handle South Signs
        else if(evt.getBlock().getLocation().add(0, 0, 1).getBlock().getType() == Material.WALL_SIGN){
            // +z neighbour, the last direction checked.
            Sign sgn = (Sign) loc.add(0, 0, 1).getBlock().getState();
            if(sgn.getLine(0).length() > 3){
                // Unlimited Shop Sign
                if(sgn.getLine(0).equalsIgnoreCase("[buy]") || sgn.getLine(0).equalsIgnoreCase("[sell]")){
                    if(!evt.getPlayer().isOp()){
                        evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this block.");
                        evt.setCancelled(true);
                    }
                }
                // Player Shop Sign
                else if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                    if(!evt.getPlayer().isOp()){
                        if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                            evt.getPlayer().sendMessage(cmds + "You don't have permission to destroy this block.");
                            evt.setCancelled(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles right clicks on blocks only. Chests under player shop signs are locked to operators
     * and the owner, and clicking a wall sign runs one of the four trade types laid out by
     * onSignChange.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent evt){
        if(evt.getAction().equals(Action.RIGHT_CLICK_BLOCK)){

            // Handle Chests:
            if(evt.getClickedBlock().getType() == Material.CHEST){
                // Cancelling the interaction keeps the chest from opening for someone who is not
                // allowed.
                Chest chst = (Chest) evt.getClickedBlock().getState();

                // Handle Single Chest:
                if(evt.getClickedBlock().getLocation().add(0, 1, 0).getBlock().getType() == Material.WALL_SIGN){
                    // This repeats the check on the line above it, so its body runs whenever the
                    // outer test passes.
                    if(evt.getClickedBlock().getLocation().add(0, 1, 0).getBlock().getType() == Material.WALL_SIGN){
                        Sign sgn = (Sign) evt.getClickedBlock().getLocation().add(0, 1, 0).getBlock().getState();
                        // Skip Short Sign Texts
                        if(sgn.getLine(0).length() > 3){
                            // Player Shop Sign
                            if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                                // Only operators and the player named on the sign's fourth line
                                // may open a chest that sits under a buy or sell sign.
                                if(!evt.getPlayer().isOp()){
                                    if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                                        evt.setCancelled(true);
                                        evt.getPlayer().sendMessage(cmds + "You don't have permission to open this chest.");
                                    }
                                }
                            }
                        }
                    }
                } 

                // Double Chest
                else if(chst.getInventory().getSize() == 54){
                    // Uses the same double-chest search as onBlockBreak: loc starts above this
                    // half and moves toward the first neighbouring chest found in the order +z,
                    // +x, -x, -z.
                    Location loc = chst.getLocation().add(0, 1, 0);
                    if(chst.getLocation().add(0, 0, 1).getBlock().getType().equals(Material.CHEST)){
                        if(loc.add(0, 0, 1).getBlock().getType().equals(Material.WALL_SIGN)){
                            Sign sgn = (Sign) loc.getBlock().getState();
                            // Skip Sign Short Text
                            if(sgn.getLine(0).length() > 3){
                                //Player Shop Sign
                                if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                                    if(!evt.getPlayer().isOp()){
                                        if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                                            evt.setCancelled(true);
                                            evt.getPlayer().sendMessage(cmds + "You don't have permission to open this chest.");
                                        }
                                    }
                                }
                            }
                        }
                    }else if(chst.getLocation().add(1, 0, 0).getBlock().getType().equals(Material.CHEST)){
                        if(loc.add(1, 0, 0).getBlock().getType().equals(Material.WALL_SIGN)){
                            Sign sgn = (Sign) loc.getBlock().getState();
                            // Skip Sign Short Text
                            if(sgn.getLine(0).length() > 3){
                                // Player Shop Sign
                                if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                                    if(!evt.getPlayer().isOp()){
                                        if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                                            evt.setCancelled(true);
                                            evt.getPlayer().sendMessage(cmds + "You don't have permission to open this chest.");
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if(chst.getLocation().subtract(1, 0, 0).getBlock().getType().equals(Material.CHEST)){
                            if(loc.subtract(1, 0, 0).getBlock().getType().equals(Material.WALL_SIGN)){
                                Sign sgn = (Sign) loc.getBlock().getState();
                                // Skip Sign Short Text
                                if(sgn.getLine(0).length() > 3){
                                    // Player Shop Sign
                                    if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                                        if(!evt.getPlayer().isOp()){
                                            if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                                                evt.setCancelled(true);
                                                evt.getPlayer().sendMessage(cmds + "You don't have permission to open this chest.");
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if(chst.getLocation().subtract(0, 0, 1).getBlock().getType().equals(Material.CHEST)){
                                if(loc.subtract(0, 0, 1).getBlock().getType().equals(Material.WALL_SIGN)){
                                    Sign sgn = (Sign) loc.getBlock().getState();
                                    // Skip Sign Short Text
                                    if(sgn.getLine(0).length() > 3){
                                        // Player Shop Sign
                                        if(sgn.getLine(0).substring(0, 3).equalsIgnoreCase("buy") || sgn.getLine(0).substring(0, 4).equalsIgnoreCase("sell")){
                                            if(!evt.getPlayer().isOp()){
                                                if(!evt.getPlayer().getName().equalsIgnoreCase(sgn.getLine(3))){
                                                    evt.setCancelled(true);
                                                    evt.getPlayer().sendMessage(cmds + "You don't have permission to open this chest.");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }                     
                    }
                }

            // Handle Signs:
            } else if(evt.getClickedBlock().getType() == Material.WALL_SIGN){
                Sign sgn = (Sign) evt.getClickedBlock().getState();
                // Player Shop Sign: Buy
                if(sgn.getLine(0).regionMatches(true, 0, "buy", 0, 3)){
                    if(!isInt(sgn.getLine(2).substring(economy_symbol_length)))
                        return;

                    Player ply = evt.getPlayer();
                    int price = Integer.valueOf(sgn.getLine(2).substring(economy_symbol_length));
                    // The buyer must be able to cover the price from their entry in the balance
                    // map.
                    if(balance.get(ply.getName()) >= price){
                        // The amount follows "buy " at index 4, so "buy 16" gives 16. A line that
                        // is not an integer there ends the click with no message.
                        if(isInt(sgn.getLine(0).substring(4))){
                            int amt = Integer.valueOf(sgn.getLine(0).substring(4));
                            // The stock chest must be directly below the sign.
                            Block blck = sgn.getLocation().subtract(0, 1, 0).getBlock();
                            if(blck.getType() == Material.CHEST){
                                String trg = sgn.getLine(3);
                                if(!ply.getName().equalsIgnoreCase(trg)){
                                    Chest chst = (Chest) blck.getState();
                                    if(Material.matchMaterial(sgn.getLine(1)) != null){
                                        Material mtrl = Material.getMaterial(sgn.getLine(1));
                                        int amount = 0;
                                        int first = 0;
                                        ItemStack[] contents = chst.getInventory().getContents();
                                        // Finding Material In Chest
                                        for(int i = 0; i < contents.length; i++){
                                            // Counts matching items in the chest. It stops early
                                            // when the first stack alone covers amt; otherwise it
                                            // sums all stacks. For amt 16, a first stack of 20
                                            // stops at 20, while stacks of 10 and 8 total 18.
                                            if(contents[i] != null && contents[i].getType() == mtrl){
                                                if(amount == 0){
                                                    first = contents[i].getAmount();
                                                    amount = contents[i].getAmount();
                                                    if(first >= amt)
                                                        break;
                                                } else
                                                    amount += contents[i].getAmount();
                                            }
                                        }
                                        // Enough stock. Next, look for room in the buyer's
                                        // inventory with the same 64-item stack rule as the Global
                                        // Shop.
                                        if(amount >= amt){
                                            int slt = -1;
                                            boolean empty = false;
                                            contents = ply.getInventory().getContents();
                                            // Looking For Empty Slot For The Material
                                            for(int i = 0; i < contents.length; i++){
                                                if(contents[i] != null && contents[i].getType() == mtrl && contents[i].getAmount() + amt < 65){
                                                    slt = i;
                                                    break;
                                                }
                                            }
                                            // No Empty Slots For The Material
                                            if(slt == -1){
                                                empty = true;
                                                slt = ply.getInventory().firstEmpty();
                                            }

                                            // Successed
                                            if(slt != -1){
                                                // removeItem takes amt items from the chest, spread
                                                // over as many stacks as needed.
                                                chst.getInventory().removeItem(new ItemStack(mtrl, amt));

                                                // Empty Slot Found
                                                if(empty){
                                                    ply.getInventory().setItem(slt, new ItemStack(mtrl, amt));
                                                    ply.updateInventory();
                                                }
                                                // Slot Of The Same Material Found
                                                else {
                                                    // Adds amt to the buyer's existing stack in slot
                                                    // slt.
                                                    ply.getInventory().setItem(slt, new ItemStack(mtrl, ply.getInventory().getContents()[slt].getAmount() + amt));
                                                    ply.updateInventory();
                                                }
                                                ply.sendMessage(cmds + "You bought " + amt + " " + mtrl + " for " + economy_symbol + price);
                                                // The buyer is debited and the owner credited. The
                                                // owner's balance comes from the map, or from the
                                                // config when they are not in the map; for price 25,
                                                // buyer 100 and owner 40, the results are 75 and 65.
                                                int ply_balance = balance.get(ply.getName()) - price;
                                                int trg_balance = (balance.containsKey(trg) ? balance.get(trg) : getConfig().getInt("Balance." + trg)) + price;
                                                balance.put(ply.getName(), ply_balance);
                                                // Putting the owner into the map means later trades
                                                // and saves use this updated value.
                                                balance.put(trg, trg_balance);
                                                return;
                                            } else {
                                                ply.sendMessage(cmds + "Out of space.");
                                                return;
                                            }
                                        } else {
                                            ply.sendMessage(cmds + "Out of stock.");
                                            return;
                                        }
                                    }
                                } else {
                                    ply.sendMessage(cmds + "You can't buy something from yourself.");
                                }
                            } else {
                               ply.sendMessage(cmds + "Could't find the chest.");
                            }
                        } 
                    } else {
                        // Shortfall shown as price minus the buyer's balance.
                        ply.sendMessage(cmds + "You need: " + economy_symbol + (price - balance.get(ply.getName())) + " more");
                        return;
                    }

                // Player Shop Sign: Sell
                } else if(sgn.getLine(0).regionMatches(true, 0, "sell", 0, 4)){
                    if(!isInt(sgn.getLine(2).substring(economy_symbol_length)))
                        return;

                    Player ply = evt.getPlayer();
                    int price = Integer.valueOf(sgn.getLine(2).substring(economy_symbol_length));
                    if(balance.get(sgn.getLine(3)) >= price){
                        // The amount follows "sell " at index 5, so "sell 8" gives 8.
                        if(isInt(sgn.getLine(0).substring(5))){
                            int amt = Integer.valueOf(sgn.getLine(0).substring(5));
                            Block blck = sgn.getLocation().subtract(0, 1, 0).getBlock();
                            if(blck.getType() == Material.CHEST){
                                String trg = sgn.getLine(3);
                                if(!ply.getName().equalsIgnoreCase(trg)){
                                    Chest chst = (Chest) blck.getState();
                                    if(Material.matchMaterial(sgn.getLine(1)) != null){
                                        Material mtrl = Material.getMaterial(sgn.getLine(1));
                                        int amount = 0;
                                        int first = 0;
                                        // Counts the material in the seller's inventory, using the
                                        // same early-stop rule as the buy stock count.
                                        ItemStack[] contents = ply.getInventory().getContents();
                                        // Finding Material In Inventory
                                        for(int i = 0; i < contents.length; i++){
                                            if(contents[i] != null && contents[i].getType() == mtrl){
                                                if(amount == 0){
                                                    first = contents[i].getAmount();
                                                    amount = contents[i].getAmount();
                                                    if(first >= amt)
                                                        break;
                                                } else
                                                    amount += contents[i].getAmount();
                                            }
                                        }
                                        if(amount >= amt){
                                            int slt = -1;
                                            boolean empty = false;
                                            // Looks for room in the owner's chest: first a
                                            // matching stack that stays at or below 64, then an
                                            // empty slot.
                                            contents = chst.getInventory().getContents();
                                            // Looking For Empty Slot For The Material
                                            for(int i = 0; i < contents.length; i++){
                                                if(contents[i] != null && contents[i].getType() == mtrl && contents[i].getAmount() + amt < 65){
                                                    slt = i;
                                                    break;
                                                }
                                            }
                                            // No Empty Slots For The Material
                                            if(slt == -1){
                                                empty = true;
                                                slt = chst.getInventory().firstEmpty();
                                            }

                                            // Successed
                                            if(slt != -1){
                                                // Takes amt items from the seller's inventory across
                                                // stacks before the chest is filled.
                                                ply.getInventory().removeItem(new ItemStack(mtrl, amt));
                                                ply.updateInventory();

                                                // Empty Slot Found
                                                if(empty)
                                                    chst.getInventory().setItem(slt, new ItemStack(mtrl, amt));
                                                // Slot Of The Same Material Found
                                                else {
                                                    chst.getInventory().setItem(slt, new ItemStack(mtrl, chst.getInventory().getContents()[slt].getAmount() + amt));
                                                    // Writes the merged chest stack; only this branch
                                                    // calls chst.update().
                                                    chst.update();
                                                }
                                                ply.sendMessage(cmds + "You sold " + amt + " " + mtrl + " for " + economy_symbol + price);
                                                // The seller is credited and the owner debited. The
                                                // owner's starting balance is read the same way as
                                                // in the buy branch; for price 10 and owner 50, the
                                                // owner drops to 40.
                                                int ply_balance = balance.get(ply.getName()) + price;
                                                int trg_balance = (balance.containsKey(trg) ? balance.get(trg) : getConfig().getInt("Balance." + trg)) - price;
                                                balance.put(ply.getName(), ply_balance);
                                                balance.put(sgn.getLine(3), trg_balance);
                                                return;
                                            } else {
                                                ply.sendMessage(cmds + "Out of space.");
                                                return;
                                            }
                                        } else {
                                            ply.sendMessage(cmds + "Out of stock.");
                                            return;
                                        }
                                    }
                                } else {
                                    ply.sendMessage(cmds + "You can't sell something from yourself.");
                                }
                            } else {
                               ply.sendMessage(cmds + "Could't find the chest."); 
                            }
                        } 
                    } else {
                        ply.sendMessage(cmds + "You need: " + economy_symbol + (price - balance.get(ply.getName())) + " more");
                        return;
                    }

                // Unlimited Shop Sign: Buy
                } else if(sgn.getLine(0).equalsIgnoreCase("[buy]")){ 
                    // Unlimited buy creates the items out of nothing and checks no stock or chest.
                    // Any failed check below ends the click with no message.
                    String name = evt.getPlayer().getName();
                    // Check Amount
                    if(isInt(sgn.getLine(1))){
                        int amt = Integer.valueOf(sgn.getLine(1));
                        if(isInt(sgn.getLine(3).substring(economy_symbol_length))){
                            int price = Integer.valueOf(sgn.getLine(3).substring(economy_symbol_length));
                            // The buyer must hold at least the price in the balance map.
                            if(balance.get(name) >= price){                    
                                if(Material.matchMaterial(sgn.getLine(2)) != null){
                                    Material mtrl = Material.getMaterial(sgn.getLine(2));
                                    int slt = -1;
                                    boolean empty = false;
                                    ItemStack[] contents = evt.getPlayer().getInventory().getContents();
                                    // Looking For Empty Slot For The Material
                                    for(int i = 0; i < contents.length; i++){
                                        // Uses the same placement rule as the other purchases: a
                                        // matching stack that stays at or below 64, otherwise the
                                        // first empty slot.
                                        if(contents[i] != null && contents[i].getType() == mtrl && contents[i].getAmount() + amt < 65){
                                            slt = i;
                                            break;
                                        }
                                    }
                                    if(slt == -1){
                                        empty = true;
                                        slt = evt.getPlayer().getInventory().firstEmpty();
                                    }

                                    // When the inventory has no room, nothing is given or charged
                                    // and no message is sent.
                                    if(slt != -1){
                                        // Empty Slot Found
                                        if(empty){
                                            evt.getPlayer().getInventory().setItem(slt, new ItemStack(mtrl, amt));
                                            evt.getPlayer().updateInventory();
                                        } else {
                                            // Slot Of The Same Material Found
                                            evt.getPlayer().getInventory().setItem(slt, new ItemStack(mtrl, evt.getPlayer().getInventory().getContents()[slt].getAmount() + amt));
                                            evt.getPlayer().updateInventory();
                                        }
                                        evt.getPlayer().sendMessage(cmds + "You bought " + amt + " " + mtrl + " for " + economy_symbol + price);
                                        // Debits the buyer only, since unlimited signs have no
                                        // owner to credit.
                                        int ply_balance = balance.get(evt.getPlayer().getName()) - price;
                                        balance.put(name, ply_balance);
                                        return;                                                                
                                    }
                                }
                            }
                        }
                    }

                // Unlimited Shop Sign: Sell
                } else if(sgn.getLine(0).equalsIgnoreCase("[sell]")){
                    String name = evt.getPlayer().getName();
                    // Check Amount
                    if(isInt(sgn.getLine(1))){
                        // Unlimited sell has no owner and no funds limit; the player is paid the
                        // line-3 price for amt items of the line-2 material.
                        int amt = Integer.valueOf(sgn.getLine(1));
                        if(isInt(sgn.getLine(3).substring(economy_symbol_length))){
                            int price = Integer.valueOf(sgn.getLine(3).substring(economy_symbol_length));
                            if(Material.matchMaterial(sgn.getLine(2)) != null){
                                Material mtrl = Material.getMaterial(sgn.getLine(2));
                                ItemStack[] contents = evt.getPlayer().getInventory().getContents();
                                // slot records where the first matching stack was found and only
                                // serves to tell whether any was found. amount is summed with the
                                // same early-stop rule as the other counts.
                                int slot = -1;
                                int amount = 0;
                                int first = 0;
                                // Finding item in inventory.
                                for(int i = 0; i < contents.length; i++){
                                    if(contents[i] != null && contents[i].getType() == mtrl){
                                        if(amount == 0){
                                            slot = i;
                                            first = contents[i].getAmount();
                                            amount = contents[i].getAmount();
                                            if(first >= amt)
                                                break;
                                        } else
                                            amount += contents[i].getAmount();
                                    }
                                }
                                if(slot != -1){
                                    // Enough Found
                                    if(amount >= amt){
                                        // removeItem takes amt items across several stacks if
                                        // needed.
                                        evt.getPlayer().getInventory().removeItem(new ItemStack(mtrl, amt));
                                        evt.getPlayer().updateInventory();
                                        evt.getPlayer().sendMessage(cmds + "You sold " + amt + " " + mtrl + " for " + economy_symbol + price);
                                        // Credits the seller with the full price; no account is
                                        // debited.
                                        int ply_balance = balance.get(evt.getPlayer().getName()) + price;
                                        balance.put(name, ply_balance);
                                        return;
                                    }
                                    // Not Enough
                                    else {
                                        // Shown when matching items exist but total less than amt.
                                        evt.getPlayer().sendMessage(cmds + "You need more " + mtrl.toString().toLowerCase() + ".");
                                        return;
                                    }
                                } else {
                                    // Shown when the inventory holds none of the material.
                                    evt.getPlayer().sendMessage(cmds + "You need more " + mtrl.toString().toLowerCase() + ".");
                                    return;
                                }
                            } else
                                evt.getPlayer().sendMessage(cmds + "Unknown material.");

                        } else
                            evt.getPlayer().sendMessage(cmds + "Unknown price.");

                    } else
                        evt.getPlayer().sendMessage(cmds + "Unknown amount.");
                }
            }
        }
    }

    /**
     * Checks a newly written sign. Above a chest it must be a well-formed buy or sell shop, and it
     * is stamped with its owner. Elsewhere, only players with economy.unlimited may place
     * [buy]/[sell] signs, and buy/sell text without a chest breaks the sign.
     */
    @EventHandler
    public void onSignChange(SignChangeEvent evt){
        Player ply = evt.getPlayer();
        // The block under the sign decides between the chest-shop rules and the unlimited-sign
        // rules.
        Block blck = evt.getBlock().getLocation().subtract(0, 1, 0).getBlock();
        // Above a chest, a first line shorter than 5 characters is cancelled; "buy 1" is the
        // shortest line that passes. The checks below still run on a cancelled event.
        if(blck.getType() == Material.CHEST && evt.getLine(0).length() < 5)
            evt.setCancelled(true);

        // Breaks: Improper Player Shop Signs
        if(blck.getType() == Material.CHEST){
            // An empty first line above a chest drops the sign as an item.
            if(!evt.getLine(0).isEmpty()){
                // Player Shop Sign: Buy
                if(evt.getLine(0).regionMatches(true, 0, "buy", 0, 3) && !evt.getLine(0).contains("[")){
                    if(!evt.getLine(2).isEmpty()){
                        // The price line must start with the currency symbol, compared without
                        // case, and the rest must be an integer. With "$", "$25" passes, while
                        // "25" fails because "2" is not the symbol.
                        if(isInt(evt.getLine(2).substring(economy_symbol_length)) && evt.getLine(2).substring(0, economy_symbol_length).equalsIgnoreCase(economy_symbol)){
                            try{
                                if(isInt(evt.getLine(0).substring(4))){
                                    if(Material.matchMaterial(evt.getLine(1)) != null){
                                        evt.setLine(1, evt.getLine(1).toUpperCase());
                                        evt.setLine(3, ply.getName());
                                        ply.sendMessage(cmds + "Chest Shop created");
                                    } else {
                                        // breakNaturally removes the sign and drops it as an item,
                                        // so an invalid shop does not stay in the world.
                                        evt.getBlock().breakNaturally();
                                        ply.sendMessage(cmds + "Unknown material '" + evt.getLine(1) + "'");
                                    }
                                } else {
                                    evt.getBlock().breakNaturally();
                                    ply.sendMessage(cmds + "Unknown amount '" + evt.getLine(0).substring(4) + "'");
                                }
                            } catch(java.lang.StringIndexOutOfBoundsException err){
                                ply.sendMessage(cmds + "Unknown amount");
                            }
                        } else {
                            evt.getBlock().breakNaturally();
                            ply.sendMessage(cmds + "Unknown price '" + evt.getLine(2) + "'");
                        }
                    } else {
                        evt.getBlock().breakNaturally();
                        evt.getPlayer().sendMessage(cmds + "Missing arguments");
                    }
                    // Player Shop Sign: Sell
                } else if(evt.getLine(0).regionMatches(true, 0, "sell", 0, 4)){
                    // For sell shops, only the text after the first economy_symbol_length
                    // characters is checked as an integer.
                    if(isInt(evt.getLine(2).substring(economy_symbol_length))){
                        // The amount follows "sell " at index 5.
                        if(isInt(evt.getLine(0).substring(5))){
                            if(Material.matchMaterial(evt.getLine(1)) != null){
                                evt.setLine(1, evt.getLine(1).toUpperCase());
                                evt.setLine(3, ply.getName());
                                ply.sendMessage(cmds + "Chest Shop created");
                            } else {
                                evt.getBlock().breakNaturally();
                                ply.sendMessage(cmds + "Unknown material '" + evt.getLine(1) + "'");
                            }
                        } else {
                            evt.getBlock().breakNaturally();
                            ply.sendMessage(cmds + "Unknown amount '" + evt.getLine(0).substring(5) + "'");
                        }
                    } else {
                        evt.getBlock().breakNaturally();
                        ply.sendMessage(cmds + "Unknown price '" + evt.getLine(2).substring(economy_symbol_length) + "'");
                    }
                } else {
                    // Any other first line above a chest is rejected and the sign is dropped.
                    evt.getBlock().breakNaturally();
                    ply.sendMessage(cmds + "If this sign is for a chest shop, the only supported types are Buy and Sell");
                }
            } else {
                evt.getBlock().breakNaturally();
                evt.getPlayer().sendMessage(cmds + "Missing arguments");
            }

        // If Sign Isn't Player Shop Then Look For Unlimited Sign Requirements:
        } else if(!evt.getLine(0).regionMatches(true, 0, "buy", 0, 3) && !evt.getLine(0).regionMatches(true, 0, "sell", 0, 4)) {
            // Unlimited Shop Permission
            if(evt.getPlayer().hasPermission("economy.unlimited")){                    
                // Unlimited signs need the type, amount and material lines all filled. With fewer,
                // the sign is left as plain text.
                if(!evt.getLine(0).isEmpty() && !evt.getLine(1).isEmpty() && !evt.getLine(2).isEmpty()) {
                    // Unlimited Shop Sign: Buy
                    if(evt.getLine(0).equalsIgnoreCase("[buy]")){
                        if(isInt(evt.getLine(3).substring(economy_symbol_length))){
                            try{
                                if(isInt(evt.getLine(1))){
                                     if(Material.matchMaterial(evt.getLine(2)) != null){
                                         evt.setLine(2, evt.getLine(2).toUpperCase());
                                         ply.sendMessage(cmds + "Unlimited Shop Created.");
                                     } else {
                                         evt.getBlock().breakNaturally();
                                         ply.sendMessage(cmds + "Unknown material '" + evt.getLine(2) + "'");
                                     }
                                } else {
                                    evt.getBlock().breakNaturally();
                                    ply.sendMessage(cmds + "Unknown amount '" + evt.getLine(1) + "'");
                                }
                            } catch(java.lang.StringIndexOutOfBoundsException err){
                                // Catches a line shorter than the symbol length when substring
                                // runs on it.
                                evt.getBlock().breakNaturally();
                                ply.sendMessage(cmds + "Unknown amount");
                            }
                        } else {
                            evt.getBlock().breakNaturally();
                            ply.sendMessage(cmds + "Unknown price '" + evt.getLine(3).substring(economy_symbol_length) + "'");
                        }
                    } else if(evt.getLine(0).equalsIgnoreCase("[sell]")){
                        if(isInt(evt.getLine(3).substring(economy_symbol_length))){
                            try{
                                if(isInt(evt.getLine(1))){
                                    if(Material.matchMaterial(evt.getLine(2)) != null) {
                                        evt.setLine(2, evt.getLine(2).toUpperCase());
                                        ply.sendMessage(cmds + "Unlimited Shop Created.");
                                    } else {
                                        evt.getBlock().breakNaturally();
                                        ply.sendMessage(cmds + "Unknown material '" + evt.getLine(2) + "'");
                                    }
                                } else {
                                    evt.getBlock().breakNaturally();
                                    ply.sendMessage(cmds + "Unknown amount '" + evt.getLine(1) + "'");
                                }
                            } catch(java.lang.StringIndexOutOfBoundsException err){
                                evt.getBlock().breakNaturally();
                                ply.sendMessage(cmds + "Unknown amount");
                            }
                        } else {
                            evt.getBlock().breakNaturally();
                            ply.sendMessage(cmds + "Unknown price '" + evt.getLine(3).substring(economy_symbol_length) + "'");
                        }
                    }
                }
            } else {
                // Without the permission, only [buy]/[sell] signs are dropped; other text stays as
                // an ordinary sign.
                if(evt.getLine(0).equalsIgnoreCase("[buy]") || evt.getLine(0).equalsIgnoreCase("[sell]")){
                    evt.getBlock().breakNaturally();
                    ply.sendMessage(cmds + "You don't have permission to put unlimited shop signs");
                }
            }
        } else {
            // Reached when the first line starts with buy or sell but no chest is below, so the
            // player-shop sign cannot work.
            evt.getBlock().breakNaturally();
            evt.getPlayer().sendMessage(cmds + " No chest detected");
        }
    }

    /**
     * Player senders can use balance, pay, gives, economy and gshop; the console can use gives and
     * economy. Returning false lets Bukkit show the command's usage text, and that is what happens
     * whenever a branch does not return true.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Player Related Commands.
        if(sender instanceof Player){
            // Player Command: Balance
            if(cmd.getName().equalsIgnoreCase("balance")){
                // For a name with no map entry, the concatenation prints "null".
                sender.sendMessage(cmds + "Balance: " + economy_symbol + balance.get(sender.getName()));
                return true;
            }

            // Player Command: Pay
            else if(cmd.getName().equalsIgnoreCase("pay")){
                // pay takes exactly a target name and an amount.
                if(args.length != 2) { return false; }

                // The target must be online under that exact name.
                Player ptrgt = Bukkit.getPlayerExact(args[0]);
                if(ptrgt != null){
                    String trgt = ptrgt.getName();
                    if(isInt(args[1])) {
                        int amt = Integer.valueOf(args[1]);
                        String sndr = sender.getName();
                        int sndr_amt = balance.get(sndr);
                        // The amount must be positive and covered by the sender. Paying 30 from
                        // 100 leaves 70 and adds 30 to the target; a failed check falls through to
                        // return false.
                        if(amt > 0 && sndr_amt >= amt){
                            balance.put(sndr, sndr_amt - amt);
                            balance.put(trgt, balance.get(trgt) + amt);
                            ptrgt.sendMessage(cmds + sndr + " sent you " + economy_symbol + amt + ".");
                            return true;
                        }
                    }
                }
            }

            // Player Command: Gives
            else if(cmd.getName().equalsIgnoreCase("gives")){
                // gives adds any integer, negatives included, to an online player's balance, with
                // no check against the giver's balance.
                if(args.length > 1){
                    Player ptrgt = Bukkit.getPlayerExact(args[0]);
                    if(ptrgt != null){
                        String trgt = ptrgt.getName();
                        if(isInt(args[1])){
                            int amt = Integer.valueOf(args[1]);
                            balance.put(trgt, balance.get(trgt) + amt);
                            ptrgt.sendMessage(cmds + economy_symbol + amt + " has been added to your account.");
                            return true;
                        }
                    }
                }
            }

            // Player Command: Economy
            else if(cmd.getName().equalsIgnoreCase("economy")){
                // economy takes exactly one subcommand: update, config or save.
                if(args.length != 1)
                    return false;

                // Update
                if(args[0].equalsIgnoreCase("update")){
                    // Builds an Updater of type DEFAULT and reports only the NO_UPDATE and SUCCESS
                    // results. This branch then falls through to return false.
                    Updater updater = new Updater(this, "economy-manager", this.getFile(), Updater.UpdateType.DEFAULT, true);
                    if(updater.getResult() == Updater.UpdateResult.NO_UPDATE) {
                        sender.sendMessage(cmds + "Your running the latest version of Economy Manager.");
                    } else if(updater.getResult() == Updater.UpdateResult.SUCCESS) {
                        sender.sendMessage(cmds + "Update found and saved, Plugin will be installed on next loaded on next restart/reload");
                    }
                }

                // Reload
                else if(args[0].equalsIgnoreCase("config")){
                    // Reloads the file from disk, then rebuilds the Global Shop maps. The new
                    // save_time does not change the interval of the running autosave task.
                    this.configReload(true);
                    this.loadGS();
                    sender.sendMessage(cmds + "Economy Manager Config file reloaded");
                    return true;
                }

                // Save
                else if(args[0].equalsIgnoreCase("save")){
                    // Flushes balances to the config file without notifying operators.
                    save(false);
                    sender.sendMessage(cmds + "Economy Manager Information.");
                    return true;
                }
            }

            // Player Command: GShop
            else if(cmd.getName().equalsIgnoreCase("gshop")){
                // A 45-slot (five-row) inventory titled "Global Shop", the title that
                // onInventoryClick matches.
                Inventory invs = getServer().createInventory(null, 45, "Global Shop");
                int slot = 0;
                ItemMeta cur = null;
                ItemStack itm = null;
                // Set Items
                for(Material mtrl : gshop.keySet()){
                    // Each material becomes one display stack of its trade amount, placed in the
                    // next empty slot. HashMap iteration gives no fixed order.
                    itm = new ItemStack(mtrl, gshop.get(mtrl));
                    slot = invs.firstEmpty();
                    cur = itm.getItemMeta();

                    List<String> lst = new ArrayList<String>();
                    // Lore lines are added only for non-negative prices. onInventoryClick relies
                    // on that lore to recognise shop items.
                    if(gshop_buy.get(itm.getType()) > -1){
                        lst.add("Buy: " + economy_symbol + gshop_buy.get(itm.getType()));
                    }
                    if(gshop_sell.get(itm.getType()) > -1){
                        lst.add("Sell: " + economy_symbol + gshop_sell.get(itm.getType()));
                    }
                    cur.setLore(lst);
                    itm.setItemMeta(cur);
                    invs.setItem(slot, itm);
                }
                ((Player) sender).getPlayer().openInventory(invs);
                return true;
            }
        }
        // Console Related Commands.
        else if(sender instanceof ConsoleCommandSender) {
            // Logs every console command with its first argument, or an empty string when there
            // are none.
            getLogger().info("Commands: " + cmd.getName() + " argument: " + (args.length > 0 ? args[0] : ""));

            // Server Command: GIVES
            if(cmd.getName().equalsIgnoreCase("gives")){
                // The console version of gives behaves like the player version.
                if(args.length > 1){
                    Player ptrgt = Bukkit.getPlayerExact(args[0]);
                    if(ptrgt != null){
                        String trgt = ptrgt.getName();
                        if(isInt(args[1])){
                            int amt = Integer.valueOf(args[1]);
                            balance.put(trgt, balance.get(trgt) + amt);
                            ptrgt.sendMessage(cmds + economy_symbol + amt + " has been added to your account.");
                            return true;
                        }
                    }
                }
            }

            // Server Command: Economy
            else if(cmd.getName().equalsIgnoreCase("economy")){
                 if(args.length != 1)
                     return false;

                 // Update
                 if(args[0].equalsIgnoreCase("update")){
                    // The console update reports its result through the logger instead of chat.
                    Updater updater = new Updater(this, "economy-manager", this.getFile(), Updater.UpdateType.DEFAULT, true);
                    if(updater.getResult() == Updater.UpdateResult.NO_UPDATE){
                        getLogger().info(cmds + "Your running the latest version of Economy Manager.");
                    } else if(updater.getResult() == Updater.UpdateResult.SUCCESS){
                        getLogger().info(cmds + "Update found and saved, Plugin will be installed on next loaded on next restart/reload");
                    }
                 }

                 // Reload
                 else if(args[0].equalsIgnoreCase("config")){
                    this.configReload(true);
                    this.loadGS();
                    getLogger().info(cmds + "Economy Manager Config file reloaded");
                    return true;
                }

                // Save
                else if(args[0].equalsIgnoreCase("save")){
                    save(false);
                    getLogger().info(cmds + "Economy Manager Information.");
                    return true;
                }
            }
        }
        // Unknown Sender
        else {
            // Senders that are neither players nor the console are only logged, and the command
            // returns false.
            getLogger().info("Sender is: " + sender);
        }
        return false;
    }

    // Is String Int? (Boolean)
    private static boolean isInt(String s){
        // Returns true when s parses as a base-10 int. String.valueOf turns null into "null",
        // which fails parsing, so null gives false, as do "", "12a" and values beyond the int
        // range; "+5" and "-3" give true.
        try{
            Integer.parseInt(String.valueOf(s));
            return true;
        } catch (NumberFormatException nfe){
            return false;
        }
    }

    /**
     * Copies every map entry, including players now offline, into Balance.<name> and writes the
     * config file. announce is true only for the timer.
     */
    private void save(boolean announce){
        getLogger().info(cmds + "Saving EconomyManager Information.");

        // Message To Operators:
        if(announce){
            // Only operators who are currently online get the chat notice.
            for(OfflinePlayer ply : Bukkit.getOperators()){
                if(ply.isOnline())
                    ply.getPlayer().sendMessage(cmds + "Saving EconomyManager Information.");
            }
        }

        // Save Balances
        for(String name : balance.keySet())
            getConfig().set("Balance." + name, balance.get(name));

        // Save Config
        this.saveConfig();
    }

    /**
     * With load true the config file is re-read from disk first; onEnable passes false because the
     * config was just loaded.
     */
    private void configReload(boolean load){
        if(load)
            this.reloadConfig();

        // The symbol must be set in the config, because its length is taken on the next line.
        economy_symbol = getConfig().getString("Config.economy_symbol");
        economy_symbol_length = economy_symbol.length();
        // Converts seconds to ticks at 20 per second, so 300 gives 6000.
        save_time = getConfig().getInt("Config.save_time") * 20;
    }

    private void loadGS(){
        // Clearing first drops materials removed from the config when /economy config reloads.
        gshop.clear();
        gshop_buy.clear();
        gshop_sell.clear();
        for(String str: getConfig().getConfigurationSection("GlobalShop").getKeys(false)){
            // Keys must be exact Material enum names for valueOf, while buy and sell are stored
            // under matchMaterial of the same key. Missing amount, buy or sell values read as 0,
            // so a price of 0 enables free trading.
            gshop.put(Material.valueOf(str), getConfig().getInt("GlobalShop." + str + ".amount"));
            gshop_buy.put(Material.matchMaterial(str), getConfig().getInt("GlobalShop." + str + ".buy"));
            gshop_sell.put(Material.matchMaterial(str), getConfig().getInt("GlobalShop." + str + ".sell"));
        }
    }

    /* -- API -- */
    public boolean hasMoney(String name, int amt){
        // Unknown names give false, and exactly the price is enough, so a balance of 50 covers 50.
        if(balance.containsKey(name) && balance.get(name) >= amt){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deducts only when the name exists and can cover amt, so no balance goes below zero here;
     * otherwise the map is left unchanged and false is returned.
     */
    public boolean removeMoney(String name, int amt){
        if(balance.containsKey(name) && balance.get(name) >= amt){
            balance.put(name, balance.get(name) - amt);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Credits only names already in the map and returns false otherwise. amt is not range-checked,
     * so a negative value lowers the balance.
     */
    public boolean addMoney(String name, int amt){
        if(!balance.containsKey(name)){
            return false;
        }else {
            balance.put(name, balance.get(name) + amt);
            return true;
        }
    }

    /**
     * Returns -1 for names with no entry, which callers can tell apart from a zero balance.
     */
    public int money(String name){
        if(balance.get(name) == null)
            return -1;
        else 
            return balance.get(name);
    }
}

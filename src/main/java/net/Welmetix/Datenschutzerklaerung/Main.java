/*
 * Bukkit plugin that makes each player accept a consent screen before playing. onEnable loads
 * config.yml, writing defaults when the file is absent, and fills the in-memory registered list of
 * accepted player UUIDs. The join, click and close handlers and the command all read and change
 * that list and write it back through yml. The consent screen is recognised only by its title, so
 * join, click and close must build the title the same way.
 */
package net.Welmetix.Datenschutzerklaerung;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener, CommandExecutor {

	/**
	 * Holds the same Registered list as registered; every save writes yml, so the list must be put
	 * back into yml before each save.
	 */
	private YamlConfiguration yml;
	private File configFile;
	private List<String> registered;

	@Override
	public void onEnable() {
		System.out.println("[Datenschutzerklaerung] Gestartet");
		this.configFile = new File(getDataFolder(), "config.yml");
		this.yml = YamlConfiguration.loadConfiguration(configFile);
		if (!configFile.exists()) {
			yml.set("Datenschutzerklaerung", "&bHier mehr lesen: https://example.com/%n%&aLine1%n%&dLine2%n%&7Line3%n%&cLine4%n%&3Line5%n%&8Line6");
			yml.set("GuiName", "§bDatenschutzerklärung");
			List<String> ids = new ArrayList<>();
			// "None" keeps the Registered list from being empty; the first accept removes it.
			ids.add("None");
			yml.set("KickMessages.InvClose", "&cDu musst die Datenschutzerklärung akzeptieren%n%um auf diesem Server spielen zu können!");
			yml.set("KickMessages.Deny", "&cDu musst die Datenschutzerklärung akzeptieren%n%um auf diesem Server spielen zu können!");
			yml.set("Registered", ids);
			try {
				yml.save(configFile);
			} catch (IOException e) {
			}
		}
		// Read once here; every handler below checks membership against this in-memory list, not
		// the file.
		registered = yml.getStringList("Registered");
		Bukkit.getPluginManager().registerEvents(this, this);
		Bukkit.getPluginCommand("removeagree");
	}

	@EventHandler
	public void join(PlayerJoinEvent e) {
		if (!registered.contains(e.getPlayer().getUniqueId().toString())) {
			// The title turns & into § and %n% into a newline; click and close compare the open
			// inventory's name with this same transformed string.
			Inventory inv = Bukkit.createInventory(null, 9, yml.getString("GuiName").replaceAll("&", "§").replaceAll("%n%", "\n"));

			// Damage value 15 fills all nine slots with a nameless pane; slots 2, 4 and 6 are then
			// overwritten with the buttons.
			ItemStack none = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 15);
			ItemMeta meta = none.getItemMeta();
			meta.setDisplayName("§7");
			none.setItemMeta(meta);

			for (int i = 0; i < inv.getSize(); i++) {
				inv.setItem(i, none);
			}

			ItemStack accept = new ItemStack(Material.STAINED_CLAY, 1, (short) 5);
			ItemMeta im = accept.getItemMeta();
			im.setDisplayName("§a✔ akzeptieren");
			accept.setItemMeta(im);
			inv.setItem(2, accept);

			ItemStack info = new ItemStack(Material.STAINED_CLAY, 1, (short) 3);
			ItemMeta imInfo = info.getItemMeta();
			imInfo.setDisplayName("§b➤ Info:");
			// Padding %n% with spaces and then splitting on " %n% " gives one lore line per
			// segment, e.g. "&aA%n%&dB" becomes "§aA" and "§dB".
			imInfo.setLore(Arrays.asList(yml.getString("Datenschutzerklaerung").replaceAll("&", "§").replaceAll("%n%", " %n% ").split(" %n% ")));
			info.setItemMeta(imInfo);
			inv.setItem(4, info);

			ItemStack deny = new ItemStack(Material.STAINED_CLAY, 1, (short) 14);
			ItemMeta imDeny = deny.getItemMeta();
			imDeny.setDisplayName("§c✘ ablehnen");
			deny.setItemMeta(imDeny);
			inv.setItem(6, deny);

			// Opens the screen 20 server ticks after the join event.
			Bukkit.getScheduler().runTaskLater(this, new Runnable() {

				@Override
				public void run() {
					e.getPlayer().openInventory(inv);
				}
			}, 20);
		}
	}

	@EventHandler
	public void click(InventoryClickEvent e) {
		if (e.getInventory().getName().equalsIgnoreCase(yml.getString("GuiName").replaceAll("&", "§").replaceAll("%n%", "\n"))) {
			// Cancelling every click on the screen stops items from being moved or taken.
			e.setCancelled(true);
			if (e.getCurrentItem() == null) {
				return;
			}
			// Buttons are identified by display name, so these strings must match the names set in
			// join.
			if (e.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase("§a✔ akzeptieren")) {
				/* Onclick accept item */
				if (registered.contains("None")) {
					registered.remove("None");
				}
				registered.add(e.getWhoClicked().getUniqueId().toString());
				yml.set("Registered", registered);
				// Reloads registered from yml, so the list held in memory is the one that was just
				// stored.
				registered = yml.getStringList("Registered");
				try {
					yml.save(configFile);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// The UUID is already added at this point, so the close handler that this triggers
				// finds it and does not kick.
				e.getWhoClicked().closeInventory();
				e.getWhoClicked().sendMessage("§aDu hast die Datenschutzerklärung erfolgreich akzeptiert!");
			} else {
				if (e.getCurrentItem().getItemMeta().getDisplayName().equalsIgnoreCase("§c✘ ablehnen")) {
					((Player) e.getWhoClicked()).kickPlayer(yml.getString("KickMessages.Deny").replaceAll("&", "§").replaceAll("%n%", "\n"));
					return;
				}
			}
		}
	}

	@EventHandler
	public void close(InventoryCloseEvent e) {
		if (e.getInventory().getName().equalsIgnoreCase(yml.getString("GuiName").replaceAll("&", "§").replaceAll("%n%", "\n"))) {
			if (!registered.contains(e.getPlayer().getUniqueId().toString())) {
				Player p = (Player) e.getPlayer();
				// Kicks 20 ticks after an unaccepted close; players who accepted are skipped by
				// the check above.
				Bukkit.getScheduler().runTaskLater(this, new Runnable() {

					@Override
					public void run() {
						p.kickPlayer(yml.getString("KickMessages.InvClose").replaceAll("&", "§").replaceAll("%n%", "\n"));
					}
				}, 20);
			}
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
		// The cast assumes the command comes from a player.
		Player p = (Player) sender;
		if (p.hasPermission("system.removeagree")) {
			if (args.length == 0) {
				p.sendMessage("§cDu musst einen Spielernamen eingeben!");
			} else {
				// Looks up players by name among those online; offline players give null and reach
				// the else branch.
				Player person = Bukkit.getServer().getPlayer(args[0]);
				if (person != null) {
					String personuuid = person.getUniqueId().toString();
					if (registered.contains(personuuid)) {
						registered.remove(personuuid);
						yml.set("Registered", registered);
						try {
							yml.save(configFile);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						p.sendMessage("§qDer Spieler §7" + args[0] + " §qmuss die\nDatenschutzerklärung erneut akzeptieren!");
						p.sendMessage("§qDer Spieler §7" + args[0] + " §qwurde gekickt!");
						person.kickPlayer("§cDu musst die Datenschutzerklärung erneut akzeptieren\num weiter Spielen zu können!");
					} else {
						p.sendMessage("§cDer Spieler §7" + args[0] + " §chat die Datenschutzerklärung nicht akzeptiert!");
					}
				} else {
					p.sendMessage("§cAktuell kannst du nur Spieler die online sind aus der Liste der registrierten Spieler entfernen!");
				}
			}
		} else {
			p.sendMessage("§cDas darfst du nicht!");
		}
		// Returns false on every path, including success.
		return false;
	}
}

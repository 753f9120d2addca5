/*
 * Scales the experience players gain by a per-player multiplier, and optionally by a server-wide
 * event multiplier that either adds to it or sets a floor under it. onEnable fills missing config
 * keys with defaults, then loads player entries and event settings into the fields. The /mx
 * command reads and changes these fields and calls save to write them back. playerMultiplier
 * combines them for both the experience listener and the %player_multiplier% placeholder, and the
 * event methods broadcast messages whose placeholders infofy fills and colorfy colours.
 */
package plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the plugin and its own listener, so all state lives in these public fields and is
 * shared by commands and event handlers on the server thread.
 */
public class ExperienceMultiplier extends JavaPlugin implements Listener {
	//player UUID -> "multiplier:name"
	public HashMap<String, String> playerData = new HashMap<String, String>();
	
	/**
	 * Overwritten by the config in onEnable. It is then toggled by activateEvent and
	 * deactivateEvent and persisted by save.
	 */
	public boolean EventMode = false;
	/**
	 * Holds the last event's multiplier even while no event runs, which is why "/mx event start"
	 * without a number reuses it.
	 */
	public double EventModeMultiplier = 2;
	/**
	 * True adds the event multiplier to the player's own; false uses whichever of the two is
	 * larger.
	 */
	public boolean AddEventModeMultiplierToCurrentMultiplier = true;
	/**
	 * Message templates may use %new_multiplier%, %old_multiplier% and %player_multiplier%, which
	 * infofy fills. An empty template is never sent.
	 */
	public String EventModeChangeMultiplierMessage = "&1The current experience event has changed mulitplier from &9%old_multiplier% &1to &9%new_multiplier%&1.";
	public String EventModeStartMessage = "&1A experience event has begun with the multiplier of &9%new_multiplier%&1. You now have a multiplier of &9%player_multiplier%&1.";
	public String EventModeStopMessage = "&1The experience event is now over! You now have a multiplier of &9%player_multiplier%&1.";
	public String EventModeRunningLoginMessage = "&1A experience event is running with a multiplier of &9%new_multiplier%&1. You now have a multiplier of &9%player_multiplier%&1.";
	
	public void onEnable(){
		this.getServer().getPluginManager().registerEvents(this, this);
		// Writes the current config before the key checks, so the file exists even if no key needs
		// a default.
		saveConfig();

		// Each check only writes a default when the key is missing or has the wrong type, so
		// edited values survive a restart.
		if (!this.getConfig().isList("Player_Data")){
			this.getConfig().set("Player_Data", Arrays.asList("bbbd039b&25ab&410f&9e15&374242e2a906:2.3:not_a_made-up_name", "d6439097&dcab&4040&887b&02eb6047f108:3:ExamplePlayer"));
			this.saveConfig();
		}
		if (!this.getConfig().isBoolean("experience-event-running")){
			this.getConfig().set("experience-event-running", false);
			this.saveConfig();
		}
		if (!this.getConfig().isDouble("experience-event-multiplier")){
			this.getConfig().set("experience-event-multiplier", 2);
			this.saveConfig();
		}
		if (!this.getConfig().isBoolean("add-event-mode-multiplier-to-current-multiplier")){
			this.getConfig().set("add-event-mode-multiplier-to-current-multiplier", true);
			this.saveConfig();
		}
		if (!this.getConfig().isString("event-mode-change-mutliplier-broadcast-message")){
			this.getConfig().set("event-mode-change-mutliplier-broadcast-message", "&1The current experience event has changed mulitplier from &9%old_multiplier% &1to &9%new_multiplier%&1.");
			this.saveConfig();
		}
		if (!this.getConfig().isString("event-mode-start-broadcast-message")){
			this.getConfig().set("event-mode-start-broadcast-message", "&1A experience event has begun with the multiplier of &9%new_multiplier%&1. You now have a multiplier of &9%player_multiplier%&1.");
			this.saveConfig();
		}
		if (!this.getConfig().isString("event-mode-stop-broadcast-message")){
			this.getConfig().set("event-mode-stop-broadcast-message", "&1The experience event is now over! You now have a multiplier of &9%player_multiplier%&1.");
			this.saveConfig();
		}
		if (!this.getConfig().isString("event-mode-player-login-message")){
			this.getConfig().set("event-mode-player-login-message", "&1A experience event is running with a multiplier of &9%new_multiplier%&1. You now have a multiplier of &9%player_multiplier%&1.");
			this.saveConfig();
		}
		// Each entry must have at least three colon-separated parts, or the indexing throws and
		// enabling stops. Parts after the third are dropped. A stored "uuid:2.5:Name" becomes key
		// "uuid" and value "2.5:Name".
		List<String> loadBuffer = this.getConfig().getStringList("Player_Data");
		for (String s : loadBuffer){
			playerData.put(s.split(":")[0], s.split(":")[1]+":"+s.split(":")[2]);
		}
		// These reads replace the field initialisers, so the initial values only matter before
		// onEnable has run.
		EventMode = this.getConfig().getBoolean("experience-event-running");
		EventModeMultiplier = this.getConfig().getDouble("experience-event-multiplier");
		AddEventModeMultiplierToCurrentMultiplier = this.getConfig().getBoolean("add-event-mode-multiplier-to-current-multiplier");
		EventModeChangeMultiplierMessage = this.getConfig().getString("event-mode-change-mutliplier-broadcast-message");
		EventModeStartMessage = this.getConfig().getString("event-mode-start-broadcast-message");
		EventModeStopMessage = this.getConfig().getString("event-mode-stop-broadcast-message");
		EventModeRunningLoginMessage = this.getConfig().getString("event-mode-player-login-message");
		getLogger().info("Loaded "+playerData.size()+" players with multipliers.");
	}
	public void onDisable(){
	}
	/**
	 * Handles every label this plugin receives. Only /multiplyxp and /mx with no arguments are
	 * answered before the permission check.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		if (label.equalsIgnoreCase("multiplyxp") || label.equalsIgnoreCase("mx")){
			Player p = null;
			if (sender instanceof Player){
				p = (Player) sender;
			}
			// With no arguments, a player sees their own multiplier, and any other sender sees the
			// usage list.
			if (args.length == 0){
				if (sender instanceof Player){
					// Scans the keys for the sender's UUID string and returns from inside the loop
					// when it is found, so the lines after the loop only run for players without
					// an entry.
					for (String s : playerData.keySet()){
						if (s.equals(p.getUniqueId()+"")){
							// Values below 1 reduce experience, so they are shown in red.
							if (Double.parseDouble(playerData.get(p.getUniqueId()+"").split(":")[0]) < 1){
								p.sendMessage(ChatColor.RED+"You have a experience multiplier of " + ChatColor.DARK_RED + playerData.get(p.getUniqueId()+"").split(":")[0] + ChatColor.RED + "!");
							}
							else{
								p.sendMessage(ChatColor.GREEN+"You have a experience multiplier of " + ChatColor.DARK_GREEN + playerData.get(p.getUniqueId()+"").split(":")[0] + ChatColor.GREEN + "!");
							}
							if (EventMode == true){
								if (AddEventModeMultiplierToCurrentMultiplier == true){
									// Additive mode: a stored 2 with an event of 1.5 is reported
									// as 3.5, matching playerMultiplier.
									p.sendMessage(ChatColor.GREEN + "But, because of the current experience event you currently have a multiplier of " + ChatColor.DARK_GREEN + (Double.parseDouble(playerData.get(p.getUniqueId()+"").split(":")[0]) + EventModeMultiplier) + ChatColor.GREEN + ".");
								}
								else{
									// Non-additive mode shows the larger of the stored value and
									// the event value.
									if (Double.parseDouble(playerData.get(p.getUniqueId()+"").split(":")[0]) < EventModeMultiplier){
										p.sendMessage(ChatColor.GREEN + "But, because of the current experience event you currently have a multiplier of " + ChatColor.DARK_GREEN + EventModeMultiplier + ChatColor.GREEN + ".");
									}
									else{
										p.sendMessage(ChatColor.GREEN + "But, because of the current experience event you currently have a multiplier of " + ChatColor.DARK_GREEN + playerData.get(p.getUniqueId()+"").split(":")[0] + ChatColor.GREEN + ".");
									}
								}
							}
							return true;
						}
					}
					// Without an entry, playerMultiplier yields the event multiplier in either
					// mode during an event (0 plus the event's multiplier, or the event's as the
					// floor over 0), which is what this reports.
					if (EventMode){
						p.sendMessage(ChatColor.GREEN + "You have a experience multiplier of " + ChatColor.DARK_GREEN + EventModeMultiplier + ChatColor.GREEN + " because of the current experience event.");
					}
					else{
						p.sendMessage(ChatColor.RED + "You do not have a experience multiplier!");
					}
					return true;
				}
				else{
					sender.sendMessage(ChatColor.RED + "Avaible arguments:");
					sender.sendMessage(ChatColor.RED + "/mx set <player> <amount> - set a player's multiplier.");
					sender.sendMessage(ChatColor.RED + "/mx add <player> <amount> - add to a player's current multiplier.");
					sender.sendMessage(ChatColor.RED + "/mx event <start|stop> [multiplier] - start/stop a event. Multiplier defaults to last event's multiplier if argument 3 isn't a number.");
					sender.sendMessage(ChatColor.RED + "/mx reload - reload the config file.");
					return true;
				}
			}
		}
		// Senders with either permission or op status fall through the empty blocks. Everyone else
		// is refused here.
		if ((sender.hasPermission("experiencemultiplier.mx")) || (sender.hasPermission("*"))){

		}
		else if (sender.isOp()){

		}
		else{
			sender.sendMessage(ChatColor.RED+"You do not have permission to use this command!");
			return true;
		}
		// Handled before the argument-count checks because reload needs only one argument.
		if (args[0].equalsIgnoreCase("reload")){
			sender.sendMessage(ChatColor.GREEN + "Reloading ExperienceMultiplier..");
			// Reads config.yml again, and drops the listener and the players loaded before, so
			// onEnable registers and loads each once.
			reloadConfig();
			playerData.clear();
			// Disabling and re-enabling runs onEnable again, which re-registers the listener and
			// reloads the fields from the freshly read config.
			this.getServer().getPluginManager().disablePlugin(this);
			this.getServer().getPluginManager().enablePlugin(this);
			return true;
		}
		if (args[0].equalsIgnoreCase("set") || args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("event")){

		}
		else{
			sender.sendMessage(ChatColor.RED + "Avaible arguments:");
			sender.sendMessage(ChatColor.RED + "/mx set <player> <amount> - set a player's multiplier.");
			sender.sendMessage(ChatColor.RED + "/mx add <player> <amount> - add to a player's current multiplier.");
			sender.sendMessage(ChatColor.RED + "/mx event <start|stop> [multiplier] - start/stop a event. Multiplier defaults to last event's multiplier if argument 3 isn't a number.");
			sender.sendMessage(ChatColor.RED + "/mx reload - reload the config file.");
			return true;
		}
		// set, add and event all need a second argument. set and add are checked for their third
		// further down.
		if (args.length < 2){
			sender.sendMessage(ChatColor.RED + "Avaible arguments:");
			sender.sendMessage(ChatColor.RED + "/mx set <player> <amount> - set a player's multiplier.");
			sender.sendMessage(ChatColor.RED + "/mx add <player> <amount> - add to a player's current multiplier.");
			sender.sendMessage(ChatColor.RED + "/mx event <start|stop> [multiplier] - start/stop a event. Multiplier defaults to last event's multiplier if argument 3 isn't a number.");
			sender.sendMessage(ChatColor.RED + "/mx reload - reload the config file.");
			return true;
		}
		if (args[0].equalsIgnoreCase("event")){
			if (args[1].equalsIgnoreCase("start")){
				// Falls back to the current or last event multiplier when no third argument is
				// given. A non-numeric third argument aborts instead of falling back.
				double multiplier = EventModeMultiplier;
				if (args.length >= 3){
					try {
						multiplier = Double.parseDouble(args[2]);
					} 
					catch (Exception e1){
						sender.sendMessage(ChatColor.RED + "Multiplier must be a number!");
						sender.sendMessage(ChatColor.RED + "Usage: /mx event <start|stop> [multiplier]");
						return true;
					}
				}
				// Exact double comparison decides between "already running", "change multiplier"
				// and "start".
				if (multiplier == EventModeMultiplier && EventMode == true){
					sender.sendMessage(ChatColor.GREEN + "A experience event with a multiplier of " + ChatColor.DARK_GREEN + multiplier + ChatColor.GREEN + " is already running!");
					return true;
				}
				else if (multiplier != EventModeMultiplier && EventMode == true){
					sender.sendMessage(ChatColor.GREEN + "Changing the the multiplier of the current experience event from " + ChatColor.DARK_GREEN + EventModeMultiplier + ChatColor.GREEN + " to " + ChatColor.DARK_GREEN + multiplier + ChatColor.GREEN + ".");
					// Receives the old value before the field is overwritten, so broadcasts can
					// show both numbers.
					changeEventMultiplier(multiplier, EventModeMultiplier);
					EventModeMultiplier = multiplier;
					return true;
				}
				else if ((multiplier == EventModeMultiplier && EventMode == false) || (multiplier != EventModeMultiplier && EventMode == false)){
					sender.sendMessage(ChatColor.GREEN + "Starting a new experience event with a multiplier of " + ChatColor.DARK_GREEN + multiplier + ChatColor.GREEN + "..");
					activateEvent(multiplier);
					return true;
				}
				return true;
			}
			if (args[1].equalsIgnoreCase("stop")){
				if (EventMode){
					sender.sendMessage(ChatColor.GREEN + "Stopping the current experience event..");
					deactivateEvent();
					return true;
				}
				else{
					sender.sendMessage(ChatColor.RED + "No experience event is running!");
					return true;
				}
			}
			sender.sendMessage(ChatColor.RED + "Wrong arguments!");
			sender.sendMessage(ChatColor.RED + "Usage: /mx event <start|stop> [multiplier]");
			return true;
		}
		// Only set and add reach this point, and both need a player and an amount.
		if (args.length < 3){
			sender.sendMessage(ChatColor.RED + "Avaible arguments:");
			sender.sendMessage(ChatColor.RED + "/mx set <player> <amount> - set a player's multiplier.");
			sender.sendMessage(ChatColor.RED + "/mx add <player> <amount> - add to a player's current multiplier.");
			sender.sendMessage(ChatColor.RED + "/mx event <start|stop> [multiplier] - start/stop a event. Multiplier defaults to last event's multiplier if argument 3 isn't a number.");
			sender.sendMessage(ChatColor.RED + "/mx reload - reload the config file.");
			return true;
		}
		if (args[0].equalsIgnoreCase("add")){
			// Looks the name up among online players, so offline players cannot be given a
			// multiplier.
			Player target = this.getServer().getPlayer(args[1]);
			if (target == null){
				sender.sendMessage(ChatColor.RED + "Player was not found! Target must be online.");
				return true;
			}
			double amount = 0;
			try
			{
			    amount = Double.parseDouble(args[2]);
			}
			catch(NumberFormatException e1)
			{
			    sender.sendMessage(ChatColor.RED + "Amount must be a number!");
			    return true;
			}
			if (playerData.containsKey(target.getUniqueId() + "")){
				// Adds to the stored value and refreshes the stored name. Stored 2 with "/mx add
				// Name 0.5" becomes "2.5:Name".
				playerData.put(target.getUniqueId() + "", Double.parseDouble((playerData.get(target.getUniqueId() + "")).split(":")[0]) + amount + ":" + target.getName());
			}
			else{
				// A new entry starts from the default 1. The numeric addition happens before
				// concatenation, so adding 0.5 stores "1.5:Name".
				playerData.put(target.getUniqueId() + "", 1 + amount + ":"+target.getName());
			}
			target.sendMessage(ChatColor.GREEN + "You now have a experience multiplier of " + ChatColor.DARK_GREEN + playerData.get(target.getUniqueId()+"").split(":")[0] + ChatColor.GREEN + "!");
			save();
			return true;
			
		}
		else
		{
			Player target = this.getServer().getPlayer(args[1]);
			if (target == null){
				sender.sendMessage(ChatColor.RED + "Player was not found! Target must be online.");
				sender.sendMessage(ChatColor.RED + "Usage: /mx <player> <amount>");
				return true;
			}
			double amount = 0;
			try
			{
			    amount = Double.parseDouble(args[2]);
			}
			catch(NumberFormatException e1)
			{
			    sender.sendMessage(ChatColor.RED + "Amount must be a number!");
			    sender.sendMessage(ChatColor.RED + "usage: /mx <player> <amount>");
			    return true;
			}
			// Setting exactly 1 deletes the entry instead of storing it, since players without an
			// entry count as 1 outside an event.
			if (amount != 1){
				playerData.put(target.getUniqueId()+"", amount+":"+target.getName());
				sender.sendMessage(ChatColor.GREEN + "Successfully added a multiplier of " + ChatColor.DARK_GREEN + amount + ChatColor.GREEN + " to " + ChatColor.DARK_GREEN + target.getName() + ChatColor.GREEN + "!");
				if (amount < 1){
					target.sendMessage(ChatColor.RED + "You now have a experience multiplier of " + ChatColor.DARK_RED + amount + ChatColor.RED + "!");
				}
				else{
					target.sendMessage(ChatColor.GREEN + "You now have a experience multiplier of " + ChatColor.DARK_GREEN + amount + ChatColor.GREEN + "!");
				}
			}
			else{
				if (playerData.containsKey(target.getUniqueId()+"")){
					playerData.remove(target.getUniqueId()+"");
				}
				sender.sendMessage(ChatColor.GREEN + "Successfully removed multiplier from " + ChatColor.DARK_GREEN + target.getName() + ChatColor.GREEN + "!");
				target.sendMessage(ChatColor.RED + "Your experience multiplier was removed!");
			}
			save();
			return true;
		}
	}
	/**
	 * Rebuilds each entry as "uuid:multiplier:name", the same format onEnable parses. It also
	 * persists the event flag and multiplier so a running event survives a restart.
	 */
	public void save(){
		List<String> saveBuffer = new ArrayList<String>();
		for (String s : playerData.keySet()){
			saveBuffer.add(s + ":" + playerData.get(s).split(":")[0]+":"+playerData.get(s).split(":")[1]);
		}
		this.getConfig().set("Player_Data", saveBuffer);
		this.getConfig().set("experience-event-running", EventMode);
		this.getConfig().set("experience-event-multiplier", EventModeMultiplier);
		this.saveConfig();
	}
	@EventHandler
	public void playerExpChangeEvent(PlayerExpChangeEvent e){
		// Only positive gains are scaled. Math.round rounds halves up, so 3 points at 1.5 become
		// 5, and 7 at 0.5 become 4.
		if (e.getAmount() > 0){
			// The same multiplier that /mx and the messages tell the player.
			e.setAmount((int) Math.round(e.getAmount() * playerMultiplier(e.getPlayer())));
		}
	}
	@EventHandler
	public void entityDeathEvent(EntityDeathEvent e){
		if (e.getEntity() instanceof Player){
			// Dying players drop no experience orbs at all, whatever their multiplier.
			e.setDroppedExp(0);
		}
	}
	@EventHandler
	public void playerJoinEvent(PlayerJoinEvent e){
		if (EventMode && !"".equals(EventModeRunningLoginMessage)){
			// %old_multiplier% has no meaning at login and is filled with 0.0.
			e.getPlayer().sendMessage(colorfy(infofy(EventModeRunningLoginMessage, EventModeMultiplier, 0.0, e.getPlayer())));
		}
	}
	/**
	 * Sets EventMode before sending, so %player_multiplier% in the start message already includes
	 * the event.
	 */
	public void activateEvent(Double multiplier){
		EventMode = true;
		// %old_multiplier% gets the previous value; %player_multiplier% is computed with the new one.
		Double old_multiplier = EventModeMultiplier;
		EventModeMultiplier = multiplier;
		for (Player p : this.getServer().getOnlinePlayers()){
			if (!"".equals(EventModeStartMessage)){
				p.sendMessage(colorfy(infofy(EventModeStartMessage, multiplier, old_multiplier, p)));
			}
		}
		save();
	}
	/**
	 * Each call persists the new state through save after notifying online players.
	 */
	public void deactivateEvent(){
		EventMode = false;
		for (Player p : this.getServer().getOnlinePlayers()){
			if (!"".equals(EventModeStopMessage)){
				// Both placeholders are 0.0 here; only %player_multiplier% carries meaning, and
				// since EventMode is already false it is the stored multiplier, or 1.
				p.sendMessage(colorfy(infofy(EventModeStopMessage, 0.0, 0.0, p)));
			}
		}
		save();
	}
	public void changeEventMultiplier(Double new_multiplier, Double old_multiplier){
		// Updates the field before broadcasting so %player_multiplier% reflects the new value.
		EventModeMultiplier = new_multiplier;
		for (Player p : this.getServer().getOnlinePlayers()){
			if (!"".equals(EventModeChangeMultiplierMessage)){
				p.sendMessage(colorfy(infofy(EventModeChangeMultiplierMessage, new_multiplier, old_multiplier, p)));
			}
		}
		save();
	}
	public Double playerMultiplier(Player player){
		// Players without an entry count as 1 without an event, and as 0 beside an event's.
		Double multiplier = EventMode ? 0.0 : 1.0;
		// A null player skips the lookup, leaving only the default and any event adjustment.
		if (player != null && playerData.containsKey(player.getUniqueId()+"")){
			multiplier = Double.parseDouble(playerData.get(player.getUniqueId()+"").split(":")[0]);
		}
		if (EventMode) {
			if (AddEventModeMultiplierToCurrentMultiplier) {
				multiplier = multiplier + EventModeMultiplier;
			} else {
				// With a stored 0.5 and an event of 2, the player gets 2. With a stored 3, they
				// keep 3.
				if (multiplier < EventModeMultiplier){
					multiplier = EventModeMultiplier;
				}
			}
		}
		return multiplier;
	}
	/**
	 * replaceAll treats the placeholder as a regular expression. Since "%" is not special, each
	 * placeholder is replaced literally with the Double's text form, such as "2.0".
	 */
	public String infofy(String input, Double new_multiplier, Double old_multiplier, Player player){
		String message = input;
		message = message.replaceAll("%new_multiplier%", new_multiplier+"");
		message = message.replaceAll("%old_multiplier%", old_multiplier+"");
		message = message.replaceAll("%player_multiplier%", playerMultiplier(player)+"");
		return message;
	}
	public String colorfy(String input){
		// Turns every "&" into the section sign that the game reads as a formatting prefix, so
		// "&9" becomes a colour code. A literal "&" in message text is converted too.
		return input.replaceAll("&", "§");
	}
}

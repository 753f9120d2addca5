// Stand-in for the Minecraft server (none can be had here): it loads the plug-in by its plugin.yml,
// keeps the online players, and takes console lines from standard input. The console is op.
// Console lines: a command with its label; join NAME; op NAME; as NAME <command line>;
// xp NAME AMOUNT (the player picks up experience); die NAME; stop.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final File root;
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
	private final Set<String> labels = new HashSet<>();
	private JavaPlugin plugin;

	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			out.println("[to CONSOLE] " + message);
		}

		public boolean hasPermission(String permission) {
			return true;
		}

		public boolean isOp() {
			return true;
		}
	};

	private class OnlinePlayer implements Player {
		private final String name;
		private boolean op;

		OnlinePlayer(String name) {
			this.name = name;
		}

		public UUID getUniqueId() {
			return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		}

		public String getName() {
			return name;
		}

		public void sendMessage(String message) {
			out.println("[to " + name + "] " + message);
		}

		/**
		 * Only op counts here, unlike Bukkit, which also grants permissions through plugin.yml
		 * defaults and permission attachments.
		 */
		public boolean hasPermission(String permission) {
			return op;
		}

		public boolean isOp() {
			return op;
		}
	}

	// The plug-in's data folder is plugins/<name>/ under root.
	public Server(File root, PrintStream out) {
		this.root = root;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && server.console(line); line = in.readLine()) {
		}
	}

	public void start() throws ReflectiveOperationException {
		Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		String name = (String) description.get("name");
		for (Map.Entry<?, ?> command : ((Map<?, ?>) description.get("commands")).entrySet()) {
			labels.add(command.getKey().toString());
			if (command.getValue() instanceof Map<?, ?> properties && properties.get("aliases") instanceof List<?> aliases) {
				aliases.forEach(alias -> labels.add(alias.toString()));
			}
		}
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				out.println("[" + name + "] " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(root, "plugins/" + name), logger);
		pluginManager.enablePlugin(plugin);
	}

	// Runs one console line; false once the server stops.
	public boolean console(String line) {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("stop")) {
			pluginManager.disablePlugin(plugin);
			return false;
		}
		if (words[0].equals("join") && words.length == 2) {
			players.put(words[1].toLowerCase(), new OnlinePlayer(words[1]));
			pluginManager.callEvent(new PlayerJoinEvent(getPlayer(words[1])));
			return true;
		}
		if (!Arrays.asList("op", "as", "xp", "die").contains(words[0])) {
			command(console, line.trim());
			return true;
		}
		OnlinePlayer player = words.length < 2 ? null : players.get(words[1].toLowerCase());
		if (player == null) {
			out.println("No such player is online.");
		} else if (words[0].equals("op")) {
			player.op = true;
		} else if (words[0].equals("as") && words.length > 2) {
			command(player, line.trim().split("\\s+", 3)[2].replaceFirst("^/", ""));
		} else if (words[0].equals("xp") && words.length > 2) {
			PlayerExpChangeEvent event = new PlayerExpChangeEvent(player, Integer.parseInt(words[2]));
			pluginManager.callEvent(event);
			out.println(player.name + " gets " + event.getAmount() + " experience");
		} else if (words[0].equals("die")) {
			// This is a fixed drop of 10 whatever the player's level, unlike Bukkit, where a dying
			// player's drop follows his experience level.
			EntityDeathEvent event = new EntityDeathEvent(player, 10);
			pluginManager.callEvent(event);
			out.println(player.name + " drops " + event.getDroppedExp() + " experience");
		}
		return true;
	}

	private void command(CommandSender sender, String line) {
		String[] words = line.split("\\s+");
		if (labels.contains(words[0].toLowerCase())) {
			plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
		} else {
			out.println("Unknown command: " + words[0]);
		}
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/**
	 * This matches the exact name only, ignoring case, unlike Bukkit's getPlayer(String), which
	 * also matches the start of an online player's name.
	 */
	public Player getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	public Collection<? extends Player> getOnlinePlayers() {
		return players.values();
	}
}

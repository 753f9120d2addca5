/*
 * Tests the experience-multiplier plug-in end to end by feeding console lines to Server and
 * checking both the exact text printed and the config.yml saved under
 * plugins/ExperienceMultiplier. Every test begins with start(), which builds a new Server on the
 * JUnit temporary folder; run() then sends lines and returns only what those lines printed. Tests
 * that need a second start send "stop" first, so the plug-in's onDisable runs before the next
 * server reads the file, and editConfig rewrites the file between the two. The config helpers read
 * the file directly, so assertions see what the plug-in actually saved.
 */
package plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDeathEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test runs the plug-in in the stand-in server, which loads it by its plugin.yml.
class ExperienceMultiplierTest {
	/**
	 * JUnit gives each test its own empty folder, so every test's first start() finds no
	 * config.yml and the defaults get written.
	 */
	@TempDir
	File root;
	/**
	 * One buffer is shared by every Server a test creates and by the plug-in's logger; start and
	 * run empty it before each batch.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;

	// Starts the server on root: a first start, or again on what the last one left.
	private String start() throws Exception {
		// Without the reset, a result would also hold output from earlier calls.
		out.reset();
		server = new Server(root, new PrintStream(out, true, StandardCharsets.UTF_8));
		// What start returns is the plug-in's log line, which reports the player count loaded from
		// config.yml.
		server.start();
		return out.toString(StandardCharsets.UTF_8);
	}

	// Runs console lines and returns what they printed.
	private String run(String... lines) {
		out.reset();
		for (String line : lines) {
			server.console(line);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private Path configFile() {
		// root is the data folder's parent, because Server puts the plug-in at plugins/<name>/
		// under it.
		return root.toPath().resolve("plugins/ExperienceMultiplier/config.yml");
	}

	private String config() throws IOException {
		return Files.readString(configFile());
	}

	private void editConfig(String regex, String replacement) throws IOException {
		// The regex is applied to every match in the whole file, and the whole file is written
		// back.
		Files.writeString(configFile(), config().replaceAll(regex, replacement));
	}

	@Test
	void firstStartWritesTheDefaultsAndTheNextStartKeepsTheFile() throws Exception {
		// Both players come from the default list written on the first start.
		assertEquals("[ExperienceMultiplier] Loaded 2 players with multipliers.\n", start());
		String config = config();
		// Each entry is a fragment, so the rest of the file may vary; the trailing newline after
		// "experience-event-multiplier: 2" checks that the default is saved as the whole number 2,
		// not 2.0.
		for (String line : new String[] {"- bbbd039b&25ab&410f&9e15&374242e2a906:2.3:not_a_made-up_name", "- d6439097&dcab&4040&887b&02eb6047f108:3:ExamplePlayer",
				"experience-event-running: false", "experience-event-multiplier: 2\n", "add-event-mode-multiplier-to-current-multiplier: true",
				"event-mode-change-mutliplier-broadcast-message: '&1The current", "event-mode-start-broadcast-message: '&1A experience event has begun",
				"event-mode-stop-broadcast-message: '&1The experience event is now over!", "event-mode-player-login-message: '&1A experience event is running"}) {
			assertTrue(config.contains(line), line);
		}
		// Steve's 3 and the running event at 4 must reach config.yml for the next server to find
		// them.
		run("join Steve", "mx set Steve 3", "mx event start 4", "stop");
		editConfig("A experience event is running", "Welcome to the event");
		// Three players: the two defaults plus Steve.
		assertEquals("[ExperienceMultiplier] Loaded 3 players with multipliers.\n", start());
		// The edited login message is used, and 7.0 = stored 3 + event 4, because adding is on by
		// default.
		assertEquals("[to Steve] §1Welcome to the event with a multiplier of §94.0§1. You now have a multiplier of §97.0§1.\n", run("join Steve"));
	}

	@Test
	void aPlayerViewsHisOwnMultiplier() throws Exception {
		start();
		run("join Steve", "join Alex", "mx set Steve 0.5");
		// "as" strips a leading slash, so "/mx" and "mx" reach the same command.
		assertEquals("[to Steve] §cYou have a experience multiplier of §40.5§c!\n", run("as Steve /mx"));
		assertEquals("[to Alex] §cYou do not have a experience multiplier!\n", run("as Alex /mx"));
		run("mx set Steve 2", "mx event start 3");
		// 5.0 = stored 2 + event 3.
		assertEquals("[to Steve] §aYou have a experience multiplier of §22.0§a!\n"
				+ "[to Steve] §aBut, because of the current experience event you currently have a multiplier of §25.0§a.\n", run("as Steve mx"));
		// Alex has nothing stored, so the event's 3.0 is his whole multiplier; multiplyxp reaches
		// the command as one of the labels Server reads from plugin.yml.
		assertEquals("[to Alex] §aYou have a experience multiplier of §23.0§a because of the current experience event.\n", run("as Alex multiplyxp"));
	}

	@Test
	void missingOrUnknownArgumentsShowTheUsage() throws Exception {
		start();
		run("join Steve");
		// Each line either lacks an argument its sub-command needs or names none that is known,
		// and each must answer the console with the usage list.
		for (String line : new String[] {"mx", "mx foo", "mx set Steve", "mx event"}) {
			assertTrue(run(line).startsWith("[to CONSOLE] §cAvaible arguments:\n"), line);
		}
	}

	@Test
	void onlyOpsOrHoldersOfThePermissionChangeMultipliers() throws Exception {
		start();
		run("join Alex");
		// Server grants a player permissions only once he is op, so Alex is refused until "op
		// Alex".
		assertEquals("[to Alex] §cYou do not have permission to use this command!\n", run("as Alex mx set Alex 2"));
		// The refused set stored nothing.
		assertEquals("[to Alex] §cYou do not have a experience multiplier!\n", run("as Alex mx"));
		run("op Alex");
		assertTrue(run("as Alex mx set Alex 2").startsWith("[to Alex] §aSuccessfully added a multiplier"));
	}

	@Test
	void setStoresOrRemovesAMultiplier() throws Exception {
		start();
		run("join Steve");
		assertEquals("[to CONSOLE] §aSuccessfully added a multiplier of §22.5§a to §2Steve§a!\n"
				+ "[to Steve] §aYou now have a experience multiplier of §22.5§a!\n", run("mx set Steve 2.5"));
		// Entries are saved as uuid:multiplier:name, so this fragment checks both the value and
		// the name.
		assertTrue(config().contains(":2.5:Steve\n"));
		assertEquals("[to CONSOLE] §aSuccessfully removed multiplier from §2Steve§a!\n"
				+ "[to Steve] §cYour experience multiplier was removed!\n", run("mx set Steve 1"));
		assertFalse(config().contains(":Steve"));
		// Nobody never joined, and the target must be online.
		assertTrue(run("mx set Nobody 2").startsWith("[to CONSOLE] §cPlayer was not found! Target must be online.\n"));
		assertTrue(run("mx set Steve two").startsWith("[to CONSOLE] §cAmount must be a number!\n"));
	}

	@Test
	void addStartsFromOneAndAddsToTheCurrentMultiplier() throws Exception {
		start();
		run("join Steve");
		// With nothing stored, add counts from 1: 1 + 0.5 = 1.5, and then 1.5 + 1 = 2.5.
		assertEquals("[to Steve] §aYou now have a experience multiplier of §21.5§a!\n", run("mx add Steve 0.5"));
		run("mx add Steve 1");
		assertTrue(config().contains(":2.5:Steve\n"));
		// Neither bad line may change the stored 2.5.
		assertEquals("[to CONSOLE] §cPlayer was not found! Target must be online.\n[to CONSOLE] §cAmount must be a number!\n", run("mx add Nobody 1", "mx add Steve one"));
		assertTrue(config().contains(":2.5:Steve\n"));
	}

	@Test
	void startingAnEventTellsEveryPlayerAndChangingItTellsTheChange() throws Exception {
		start();
		run("join Steve", "join Alex", "mx set Steve 2");
		// Steve gets 2 + 3 = 5.0, while Alex, with nothing stored, gets the event's 3.0 alone.
		assertEquals("[to CONSOLE] §aStarting a new experience event with a multiplier of §23.0§a..\n"
				+ "[to Steve] §1A experience event has begun with the multiplier of §93.0§1. You now have a multiplier of §95.0§1.\n"
				+ "[to Alex] §1A experience event has begun with the multiplier of §93.0§1. You now have a multiplier of §93.0§1.\n", run("mx event start 3"));
		// The event is saved at once, as 3.0 because the parsed number is stored.
		assertTrue(config().contains("experience-event-running: true\nexperience-event-multiplier: 3.0\n"));
		// Starting with the same multiplier broadcasts nothing.
		assertEquals("[to CONSOLE] §aA experience event with a multiplier of §23.0§a is already running!\n", run("mx event start 3"));
		// A different multiplier during a running event changes it and tells each player the old
		// and new values.
		assertTrue(run("mx event start 4").contains("[to Alex] §1The current experience event has changed mulitplier from §93.0 §1to §94.0§1.\n"));
		assertTrue(config().contains("experience-event-multiplier: 4.0\n"));
		assertTrue(run("mx event start four").startsWith("[to CONSOLE] §cMultiplier must be a number!\n"));
	}

	@Test
	void stoppingAnEventTellsEveryPlayer() throws Exception {
		start();
		run("join Steve");
		assertEquals("[to CONSOLE] §cNo experience event is running!\n", run("mx event stop"));
		run("mx event start 3");
		assertEquals("[to CONSOLE] §aStopping the current experience event..\n"
				+ "[to Steve] §1The experience event is now over! You now have a multiplier of §91.0§1.\n", run("mx event stop"));
		assertTrue(config().contains("experience-event-running: false\n"));
		// With no number given, start takes 3.0 from config.yml, saved by the earlier start, not
		// the default 2.
		assertTrue(run("mx event start").startsWith("[to CONSOLE] §aStarting a new experience event with a multiplier of §23.0"));
		assertTrue(run("mx event other").startsWith("[to CONSOLE] §cWrong arguments!\n"));
	}

	@Test
	void reloadTakesWhatTheFileHoldsAndHandlesEachEventOnce() throws Exception {
		start();
		run("join Steve", "mx set Steve 2", "mx event start 3");
		// Steve's entry is deleted from the file while the plug-in still holds it in memory.
		editConfig("- [^\\n]*:Steve\\n", "");
		editConfig("A experience event is running", "Reloaded event");
		// Two players, the defaults only, shows that reload read the file anew.
		assertEquals("[to CONSOLE] §aReloading ExperienceMultiplier..\n[ExperienceMultiplier] Loaded 2 players with multipliers.\n", run("mx reload"));
		// 10 × (event 3 + nothing stored) = 30; a listener registered twice would scale the gain
		// again and give 90.
		assertEquals("Steve gets 30 experience\n", run("xp Steve 10"));
		// The login message is also taken from the reloaded file.
		assertEquals("[to Alex] §1Reloaded event with a multiplier of §93.0§1. You now have a multiplier of §93.0§1.\n", run("join Alex"));
		run("mx event stop");
		// Stopping saves config.yml, and Steve's deleted entry must not come back from memory.
		assertFalse(config().contains(":Steve"));
	}

	@Test
	void withoutAnEventAGainIsScaledByTheStoredMultiplierOrOne() throws Exception {
		start();
		run("join Steve", "join Alex", "mx set Steve 2.3");
		// 10 × 2.3 = 23, and Alex's 10 stays unscaled; Steve's -4 is also left as it is rather
		// than becoming -9.2.
		assertEquals("Steve gets 23 experience\nAlex gets 10 experience\nSteve gets -4 experience\n", run("xp Steve 10", "xp Alex 10", "xp Steve -4"));
	}

	@Test
	void anAddingEventAddsItsMultiplierToTheStoredOne() throws Exception {
		start();
		run("join Steve", "join Alex", "mx set Steve 2", "mx event start 3");
		// Steve gets 10 × (2 + 3) = 50; Alex, with nothing stored, gets 10 × 3 = 30.
		assertEquals("Steve gets 50 experience\nAlex gets 30 experience\n", run("xp Steve 10", "xp Alex 10"));
	}

	@Test
	void anEventThatDoesNotAddGivesTheLargerMultiplier() throws Exception {
		start();
		run("stop");
		// Adding is switched off in the file between the two servers.
		editConfig("add-event-mode-multiplier-to-current-multiplier: true", "add-event-mode-multiplier-to-current-multiplier: false");
		start();
		run("join Steve", "join Alex", "mx set Steve 5", "mx event start 3");
		assertTrue(run("as Steve mx").endsWith("you currently have a multiplier of §25.0§a.\n"));
		// The larger multiplier wins: max(5, 3) = 5 for Steve, and 3 for Alex.
		assertEquals("Steve gets 50 experience\nAlex gets 30 experience\n", run("xp Steve 10", "xp Alex 10"));
	}

	@Test
	void onlyPlayersDropNoExperience() throws Exception {
		start();
		// Server's "die" drops 10, which the plug-in turns into 0 for a player.
		assertEquals("Steve drops 0 experience\n", run("join Steve", "die Steve"));
		// An entity that is not a Player keeps its 5.
		EntityDeathEvent death = new EntityDeathEvent(new Entity() {
		}, 5);
		server.getPluginManager().callEvent(death);
		assertEquals(5, death.getDroppedExp());
	}

	@Test
	void aPlayerJoiningDuringAnEventGetsTheLoginMessage() throws Exception {
		start();
		// No event is running, so joining prints nothing.
		assertEquals("", run("join Steve"));
		run("mx event start 3");
		assertEquals("[to Alex] §1A experience event is running with a multiplier of §93.0§1. You now have a multiplier of §93.0§1.\n", run("join Alex"));
		run("stop");
		// The event saved as running is still on after the restart, but with an empty login
		// message a join sends nothing.
		editConfig("event-mode-player-login-message: .*", "event-mode-player-login-message: ''");
		start();
		assertEquals("", run("join Bob"));
	}
}

/*
 * Drives the Chat plug-in end to end: each test may write a config.yml into a temporary folder,
 * starts a stub server that loads the compiled plug-in, then types console lines and checks the
 * exact lines each player and the console received. The server that start creates is shared by
 * received, edit and last, so start must run first. edit only changes the file on disk, so a /chat
 * reload has to follow before the plug-in sees the change. The prefix constants are the plug-in's
 * message prefixes after colour translation.
 */
package me.relatively.Chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

// Runs the plug-in in the stand-in server, with alice an op and bob not.
class ChatTest
	{
		/**
		 * The error_prefix default "&8[&c&lChat&8] &7" becomes ERROR once each & before a code
		 * turns into §; SUCCESS has the same form with green (a) in place of red (c).
		 */
		static final String SUCCESS = "§8[§a§lChat§8] §7";
		static final String ERROR = "§8[§c§lChat§8] §7";
		static final String NO_PERM = ERROR + "I'm sorry, but you do not have the permission to do that!";

		@TempDir
		Path folder;
		Server server;

		// Starts the server with the plug-in, after writing config.yml when one is given.
		void start(String config) throws Exception
			{
				// With null no file is written, so the plug-in starts from its defaults alone.
				if (config != null)
					{
						Files.createDirectories(configFile().getParent());
						Files.writeString(configFile(), config);
					}
				// The constructor sets Bukkit.server, which JavaPlugin's field initialisers read,
				// so it has to come before load.
				server = new Server(folder.toFile());
				// load finds plugin.yml through a class loader on this folder, so the plug-in must
				// already be compiled there.
				server.load(new File("target/classes"));
				// Only alice is made op, and the stub Player gives an op every permission.
				// Fetching bob brings him online now, so he receives broadcasts from the first
				// one, as the 250-line count after /clearchat global depends on.
				server.type("op alice");
				server.getPlayer("bob");
			}

		Path configFile()
			{
				return folder.resolve("plugins/Chat/config.yml");
			}

		void edit(String from, String to) throws Exception
			{
				// If from is not in the file, the file is left unchanged and no error is raised.
				Files.writeString(configFile(), Files.readString(configFile()).replace(from, to));
			}

		List<String> received(String name)
			{
				// This is the sender's own growing list, not a snapshot, so a list taken earlier
				// keeps growing; the test at 159 relies on that.
				return server.getPlayer(name).received();
			}

		String last(List<String> messages)
			{
				// Throws when the list is empty.
				return messages.get(messages.size() - 1);
			}

		@Test
		void enableWritesEveryDefaultAndKeepsUserValues() throws Exception
			{
				start("spam_ms: 100\n");
				Map<String, Object> config = new Yaml().load(Files.readString(configFile()));
				// 20 keys means every default was written out, and spam_ms keeps the user's 100
				// instead of its default.
				assertEquals(20, config.size());
				assertEquals(100, config.get("spam_ms"));
				assertEquals("&8[&c&lChat&8] &7", config.get("error_prefix"));
				assertEquals(false, config.get("debug"));
			}

		@Test
		void similarMessageIsCancelledUnlessBypassed() throws Exception
			{
				// The spam timer is switched off so that two quick messages test only the
				// similarity check.
				start("spam_check: false\n");
				server.type("@bob hello");
				server.type("@bob HELLO");
				// "HELLO" is cancelled because it differs from "hello" only in case. bob gets only
				// the error, and no broadcast is made.
				assertEquals(List.of("<bob> hello", ERROR + "The previous message you sent is too similar to your message."), received("bob"));
				server.type("@alice hi");
				server.type("@alice hi");
				// The console receives every broadcast. alice's repeated "hi" goes through because
				// she is op.
				assertEquals(List.of("<bob> hello", "<alice> hi", "<alice> hi"), server.getConsole().received());
				// Players chatting at the same moment each keep their last message.
				List<Callable<Object>> first = new ArrayList<>();
				// 10,000 distinct players each send "same" once across 8 threads. If a race lost
				// any player's record, that player's second "same" below would not be cancelled.
				for (int i = 0; i < 10000; i++)
					{
						Player player = server.getPlayer("p" + i);
						first.add(() ->
							{
								server.getPluginManager().callEvent(new AsyncPlayerChatEvent(player, "same"));
								return null;
							});
					}
				ExecutorService pool = Executors.newFixedThreadPool(8);
				for (Future<Object> done : pool.invokeAll(first))
					{
						// get rethrows a handler's exception wrapped in ExecutionException, so a
						// failure in any thread fails the test.
						done.get();
					}
				pool.shutdown();
				for (int i = 0; i < 10000; i++)
					{
						// The event goes straight through the plug-in manager rather than type, so
						// its cancel flag can be read. It must be cancelled, since it matches the
						// player's own last message.
						AsyncPlayerChatEvent again = new AsyncPlayerChatEvent(server.getPlayer("p" + i), "same");
						server.getPluginManager().callEvent(again);
						assertTrue(again.isCancelled(), "p" + i);
					}
			}

		@Test
		void spamIsCancelledUntilSpamCheckIsTurnedOff() throws Exception
			{
				start(null);
				server.type("@bob one");
				server.type("@bob two");
				assertEquals(List.of("<bob> one", ERROR + "You're sending messages too fast!"), received("bob"));
				// The edit takes effect only after the reload on the next line.
				edit("spam_check: true", "spam_check: false");
				server.type("@alice /chat reload");
				server.type("@bob three");
				assertEquals("<bob> three", last(received("bob")));
			}

		@Test
		void slowModeBlocksWithTheRemainingWait() throws Exception
			{
				start("spam_check: false\n");
				server.type("@alice /slowmode 5");
				// bob gets the announcement although alice typed the command.
				assertEquals("§8[§6§lChat§8] §7The chat has been put into slow mode! You must wait 5 between sending messages.", last(received("bob")));
				server.type("@bob one");
				server.type("@bob two");
				// Either 4.x or 5.x is accepted because time passes between "one" and "two"; the
				// wait is shown with one decimal.
				assertTrue(last(received("bob")).matches(".*Please wait [45]\\.\\d Seconds before sending another message\\."), last(received("bob")));
				server.type("@alice /slowmode 120");
				server.type("@bob three");
				// A 120-second wait is shown as 2.0 Minutes.
				assertTrue(last(received("bob")).contains("Please wait 2.0 Minutes"), last(received("bob")));
				server.type("@alice /slowmode disable");
				assertEquals(SUCCESS + "Slow mode has been disabled.", last(received("bob")));
				server.type("@bob four");
				assertEquals("<bob> four", last(received("bob")));
			}

		@Test
		void clearChatGlobalClearsEveryoneAndNamesWhoCleared() throws Exception
			{
				start(null);
				server.type("@alice /clearchat global");
				List<String> bob = received("bob");
				// bob gets 250 lines: the last names alice, and the one before it is a single
				// space.
				assertEquals(250, bob.size());
				assertEquals(" ", bob.get(248));
				assertEquals(SUCCESS + "The chat was cleared by alice!", bob.get(249));
				// alice's line at index 249 is her own confirmation, not the notice bob gets.
				assertEquals(SUCCESS + "You have cleared the global chat successfully!", received("alice").get(249));
				server.type("clearchat global");
				// bob is the same list as above and now holds 500 lines; the console clear names
				// §6§lCONSOLE as the one who cleared.
				assertEquals(500, bob.size());
				assertEquals(SUCCESS + "The chat was cleared by §6§lCONSOLE!", last(bob));
			}

		@Test
		void clearChatLocalClearsOnlyThePlayer() throws Exception
			{
				start(null);
				server.type("@alice /clearchat local");
				assertEquals(250, received("alice").size());
				assertEquals(SUCCESS + "You cleared your chat successfully!", last(received("alice")));
				// A local clear sends nothing to other players.
				assertTrue(received("bob").isEmpty());
				server.type("clearchat local");
				// The refusal reaches the console through the plug-in's logger, hence the "[Chat]
				// " prefix.
				assertEquals("[Chat] " + ERROR + "We are adding console clearing in a later version!", last(server.getConsole().received()));
				assertTrue(received("bob").isEmpty());
			}

		@Test
		void chatListsTheVersionAndPermittedCommands() throws Exception
			{
				start(null);
				server.type("@alice /chat");
				List<String> alice = received("alice");
				// The op sees 7 lines against bob's 2, because the list of commands depends on
				// permission.
				assertEquals(7, alice.size());
				assertTrue(alice.get(0).contains("§7[§6§l1.0§7]"), alice.get(0));
				assertEquals("§3/clearchat local §c- §3Clears chat locally(on players chat only)", alice.get(6));
				server.type("@bob /chat");
				assertEquals(2, received("bob").size());
				server.type("chat");
				assertEquals("/chat [reload]", last(server.getConsole().received()));
			}

		@Test
		void chatReloadAppliesEditedConfig() throws Exception
			{
				start(null);
				edit("debug: false", "debug: true");
				server.type("@alice /chat reload");
				assertEquals(List.of(SUCCESS + "Configuration has been reloaded!"), received("alice"));
				server.type("@bob hi");
				// With debug on, the plug-in logs "Msg was sent!" before the server broadcasts the
				// message.
				assertEquals(List.of("[Chat] Msg was sent!", "<bob> hi"), server.getConsole().received());
			}

		@Test
		void strSimilarRules()
			{
				// Case is ignored, and "hello!" counts as similar to "hello"; a different word
				// does not.
				assertTrue(Chat.strSimilar("HELLO", "hello"));
				assertTrue(Chat.strSimilar("hello!", "hello"));
				assertFalse(Chat.strSimilar("goodbye", "hello"));
			}

		@Test
		void slowModeArgumentErrorsShowTheUsage() throws Exception
			{
				start(null);
				// Each case pairs a command with the error it should produce, and each is run by
				// alice and then by the console.
				String[][] cases = { { "slowmode", "Not enough arguments!" }, { "slowmode 1 2", "Too many arguments!" }, { "slowmode soon", "Seconds must be a positive number." }, { "slowmode -1", "Seconds must be a positive number." } };
				for (String[] c : cases)
					{
						server.type("@alice /" + c[0]);
						// Only the last two lines are compared, the error followed by the usage
						// line.
						assertEquals(List.of(ERROR + c[1], "/slowmode <seconds|disable>"), received("alice").subList(received("alice").size() - 2, received("alice").size()));
						server.type(c[0]);
						List<String> console = server.getConsole().received();
						// On the console the error comes with the logger's "[Chat] " prefix, while
						// the usage line has none.
						assertEquals(List.of("[Chat] " + ERROR + c[1], "/slowmode <seconds|disable>"), console.subList(console.size() - 2, console.size()));
					}
				// Argument errors go only to the sender, so bob receives nothing.
				assertTrue(received("bob").isEmpty());
			}

		@Test
		void commandsWithoutPermissionAreRefused() throws Exception
			{
				start(null);
				for (String command : new String[] { "slowmode 5", "clearchat global", "clearchat local", "chat reload" })
					{
						server.type("@bob /" + command);
					}
				// Each refused command gives bob exactly one NO_PERM line and nothing else.
				assertEquals(List.of(NO_PERM, NO_PERM, NO_PERM, NO_PERM), received("bob"));
			}
	}

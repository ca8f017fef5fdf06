/*
 * Loads plugins and feeds them console lines in one process. Unlike a real Bukkit server, chat
 * events fire on the calling thread, commands are matched only by their plugin.yml name, with no
 * aliases and no permission check, and Server is a class, where Bukkit's is an interface.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Bukkit server: loads the plugins, then takes console lines that op a player,
 * type as a player ("@name text") or run a console command.
 */
public class Server
	{
		private File folder;
		private CommandSender console = new CommandSender("");
		private Map<String, Player> players = new LinkedHashMap<>();
		private Map<String, Command> commands = new HashMap<>();
		private List<JavaPlugin> plugins = new ArrayList<>();
		private PluginManager pluginManager = new PluginManager();
		private PluginDescriptionFile loading;

		public Server(File folder)
			{
				this.folder = folder;
				Bukkit.server = this;
			}

		public static void main(String[] args) throws Exception
			{
				Server server = new Server(new File("."));
				File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
				for (File jar : jars == null ? new File[0] : jars)
					{
						server.load(jar);
					}
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				String line;
				while ((line = in.readLine()) != null && !line.equals("stop"))
					{
						server.type(line);
					}
				server.stop();
			}

		// Loads a plugin from a jar or a class folder, creates its main class and enables it.
		public JavaPlugin load(File source) throws Exception
			{
				URLClassLoader loader = new URLClassLoader(new URL[] { source.toURI().toURL() }, getClass().getClassLoader());
				try (InputStream yml = loader.findResource("plugin.yml").openStream())
					{
						loading = new PluginDescriptionFile(yml);
					}
				JavaPlugin plugin = (JavaPlugin) loader.loadClass(loading.getMain()).getDeclaredConstructor().newInstance();
				for (Map.Entry<String, String> command : loading.getCommands().entrySet())
					{
						commands.put(command.getKey(), new Command(command.getKey(), command.getValue(), plugin));
					}
				plugins.add(plugin);
				plugin.onEnable();
				System.out.println("Enabled " + loading.getName() + " " + loading.getVersion());
				return plugin;
			}

		public void stop()
			{
				for (JavaPlugin plugin : plugins)
					{
						plugin.onDisable();
					}
			}

		// One console line.
		public void type(String line) throws ReflectiveOperationException
			{
				if (line.startsWith("op "))
					{
						getPlayer(line.substring(3).trim()).setOp(true);
					}
				else if (line.startsWith("@"))
					{
						String[] parts = line.substring(1).split(" ", 2);
						Player player = getPlayer(parts[0]);
						String text = parts.length > 1 ? parts[1] : "";
						if (text.startsWith("/"))
							{
								dispatch(player, text.substring(1));
							}
						else
							{
								AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
								pluginManager.callEvent(event);
								if (!event.isCancelled())
									{
										broadcastMessage("<" + player.getName() + "> " + text);
									}
							}
					}
				else if (!line.isBlank())
					{
						dispatch(console, line.startsWith("/") ? line.substring(1) : line);
					}
			}

		// Runs a command through the plugin that declares it; false from onCommand sends its usage.
		private void dispatch(CommandSender sender, String line)
			{
				String[] words = line.trim().split(" +");
				Command command = commands.get(words[0].toLowerCase());
				if (command == null)
					{
						sender.sendMessage("Unknown command");
					}
				else if (!command.getPlugin().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)))
					{
						sender.sendMessage(command.getUsage().replace("<command>", words[0]));
					}
			}

		public void broadcastMessage(String message)
			{
				for (Player player : players.values())
					{
						player.sendMessage(message);
					}
				console.sendMessage(message);
			}

		// The player of that name; one not yet online joins.
		public Player getPlayer(String name)
			{
				return players.computeIfAbsent(name, Player::new);
			}

		public CommandSender getConsole()
			{
				return console;
			}

		public PluginManager getPluginManager()
			{
				return pluginManager;
			}

		public File getFolder()
			{
				return folder;
			}

		public PluginDescriptionFile getLoading()
			{
				return loading;
			}
	}

/*
 * The config comes only from the server folder: no defaults are taken from the jar's own
 * config.yml, unlike Bukkit's reloadConfig.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

// Stand-in for Bukkit's base class of a plugin's main class.
public class JavaPlugin
	{
		private Server server = Bukkit.getServer();
		// The server hands the description over before it creates the main class.
		private PluginDescriptionFile description = server.getLoading();
		private File configFile = new File(server.getFolder(), "plugins/" + description.getName() + "/config.yml");
		private FileConfiguration config;
		private Logger logger = Logger.getAnonymousLogger();

		public JavaPlugin()
			{
				// Log lines go to the console as "[Name] text".
				logger.setUseParentHandlers(false);
				logger.addHandler(new Handler()
					{
						public void publish(LogRecord record)
							{
								server.getConsole().sendMessage("[" + description.getName() + "] " + record.getMessage());
							}

						public void flush()
							{
							}

						public void close()
							{
							}
					});
			}

		// The first call loads config.yml; empty when there is none.
		public FileConfiguration getConfig()
			{
				if (config == null)
					{
						reloadConfig();
					}
				return config;
			}

		public void reloadConfig()
			{
				config = new FileConfiguration();
				try
					{
						config.load(configFile);
					}
				catch (IOException ex)
					{
						// Bukkit logs a failed load instead of throwing.
						throw new UncheckedIOException(ex);
					}
			}

		public void saveConfig()
			{
				try
					{
						getConfig().save(configFile);
					}
				catch (IOException ex)
					{
						// Bukkit's saveConfig logs a failed save instead of throwing.
						throw new UncheckedIOException(ex);
					}
			}

		public Server getServer()
			{
				return server;
			}

		public Logger getLogger()
			{
				return logger;
			}

		public PluginDescriptionFile getDescription()
			{
				return description;
			}

		public void onEnable()
			{
			}

		public void onDisable()
			{
			}

		public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
			{
				return false;
			}
	}

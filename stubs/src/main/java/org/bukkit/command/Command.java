/*
 * Bukkit's Command is abstract; this one also holds its plugin.
 */
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

// Stand-in for Bukkit's command: a command that plugin.yml declares.
public class Command
	{
		private String name;
		private String usage;
		private JavaPlugin plugin;

		public Command(String name, String usage, JavaPlugin plugin)
			{
				this.name = name;
				this.usage = usage;
				this.plugin = plugin;
			}

		public String getName()
			{
				return name;
			}

		public String getUsage()
			{
				return usage;
			}

		public JavaPlugin getPlugin()
			{
				return plugin;
			}
	}

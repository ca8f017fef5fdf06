/*
 * A missing name, version or main gives the text "null" here, where Bukkit rejects the plugin.yml.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

// Stand-in for Bukkit's plugin description, read from the plugin's plugin.yml.
public class PluginDescriptionFile
	{
		private Map<String, Object> yml;

		public PluginDescriptionFile(InputStream stream)
			{
				yml = new Yaml().load(stream);
			}

		public String getName()
			{
				return String.valueOf(yml.get("name"));
			}

		public String getVersion()
			{
				return String.valueOf(yml.get("version"));
			}

		public String getMain()
			{
				return String.valueOf(yml.get("main"));
			}

		// Each declared command with its usage line; "/name" where plugin.yml gives none.
		@SuppressWarnings("unchecked")
		public Map<String, String> getCommands()
			{
				Map<String, String> usages = new LinkedHashMap<>();
				Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
				for (String name : commands.keySet())
					{
						Map<String, Object> command = commands.get(name) == null ? Map.of() : commands.get(name);
						usages.put(name, String.valueOf(command.getOrDefault("usage", "/" + name)));
					}
				return usages;
			}
	}

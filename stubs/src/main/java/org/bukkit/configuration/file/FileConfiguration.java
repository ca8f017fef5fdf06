/*
 * Only top-level keys are handled: a dotted path such as a.b is one key here, not a nested section
 * as in Bukkit.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

// Stand-in for Bukkit's YAML configuration: top-level keys, each falling back to its default.
public class FileConfiguration
	{
		private Map<String, Object> values = new LinkedHashMap<>();
		private Map<String, Object> defaults = new LinkedHashMap<>();
		private boolean copyDefaults = false;

		public void load(File file) throws IOException
			{
				// A missing file leaves the values empty here, where Bukkit's load(File) throws
				// FileNotFoundException.
				if (file.exists())
					{
						try (Reader reader = new FileReader(file, StandardCharsets.UTF_8))
							{
								Map<String, Object> read = new Yaml().load(reader);
								if (read != null)
									{
										values.putAll(read);
									}
							}
					}
			}

		// Writes the values, with the defaults that are missing when copyDefaults is on.
		public void save(File file) throws IOException
			{
				Map<String, Object> out = new LinkedHashMap<>();
				if (copyDefaults)
					{
						out.putAll(defaults);
					}
				out.putAll(values);
				DumperOptions options = new DumperOptions();
				options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
				file.getParentFile().mkdirs();
				try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8))
					{
						new Yaml(options).dump(out, writer);
					}
			}

		public void addDefault(String path, Object value)
			{
				defaults.put(path, value);
			}

		// The options are kept on the configuration itself.
		public FileConfiguration options()
			{
				return this;
			}

		public void copyDefaults(boolean value)
			{
				copyDefaults = value;
			}

		private Object get(String path)
			{
				return values.containsKey(path) ? values.get(path) : defaults.get(path);
			}

		public String getString(String path)
			{
				Object value = get(path);
				return value == null ? null : value.toString();
			}

		public int getInt(String path)
			{
				Object value = get(path);
				return value instanceof Number ? ((Number) value).intValue() : 0;
			}

		public boolean getBoolean(String path)
			{
				Object value = get(path);
				return value instanceof Boolean ? (Boolean) value : false;
			}
	}

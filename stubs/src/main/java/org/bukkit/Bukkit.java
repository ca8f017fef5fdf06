package org.bukkit;

// Stand-in for Bukkit's static access to the running server.
public final class Bukkit
	{
		static Server server;

		public static Server getServer()
			{
				return server;
			}
	}

/*
 * A named sender whose console lines carry "[name] " and whose UUID comes from its name.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.command.CommandSender;

// Stand-in for Bukkit's player: an op has every permission, anyone else none.
public class Player extends CommandSender
	{
		private String name;
		private boolean op = false;

		public Player(String name)
			{
				super("[" + name + "] ");
				this.name = name;
			}

		public String getName()
			{
				return name;
			}

		public UUID getUniqueId()
			{
				return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
			}

		public void setOp(boolean op)
			{
				this.op = op;
			}

		public boolean hasPermission(String name)
			{
				return op;
			}
	}

/*
 * Carries only the player, the message and a cancel flag; Bukkit's event also has a format and a
 * set of recipients.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

// Stand-in for Bukkit's event of a player's chat message.
public class AsyncPlayerChatEvent
	{
		private Player player;
		private String message;
		private boolean cancelled = false;

		public AsyncPlayerChatEvent(Player player, String message)
			{
				this.player = player;
				this.message = message;
			}

		public Player getPlayer()
			{
				return player;
			}

		public String getMessage()
			{
				return message;
			}

		public boolean isCancelled()
			{
				return cancelled;
			}

		public void setCancelled(boolean cancel)
			{
				cancelled = cancel;
			}
	}

package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Bukkit's command sender; as it is, the console.
public class CommandSender
	{
		private String prefix;
		private List<String> received = new ArrayList<>();

		public CommandSender(String prefix)
			{
				this.prefix = prefix;
			}

		public void sendMessage(String message)
			{
				received.add(message);
				System.out.println(prefix + message);
			}

		// Every message this sender has received, in order.
		public List<String> received()
			{
				return received;
			}
	}

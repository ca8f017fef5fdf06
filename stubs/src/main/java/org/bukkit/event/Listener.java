package org.bukkit.event;

// Stand-in for Bukkit's marker of a class with event handlers.
public interface Listener
	{
	}

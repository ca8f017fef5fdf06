/*
 * Bukkit plugin that filters player chat and adds commands for clearing chat and slow mode. On
 * enable it writes missing config defaults and registers itself as its own listener. Each chat
 * event is checked against the sender's last accepted message, kept as a ChatData in a per-player
 * map, for near-duplicate text, spam timing and slow mode. The commands set the slow-mode fields
 * that the listener reads, flood chat with blank lines to clear it, or reload the config into the
 * shared config field that every message lookup goes through.
 */
package me.relatively.Chat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class Chat extends JavaPlugin implements Listener
	{

		/**
		 * Filled when the plugin is constructed and replaced on /chat reload; every message lookup
		 * reads through this field, so a reload takes effect on the next event or command.
		 */
		FileConfiguration config = getConfig();
		
		// Last message sent by each player.
		private ConcurrentHashMap<UUID, ChatData> plyLM = new ConcurrentHashMap<>();
		/**
		 * Slow-mode delay in seconds and its on/off switch, set together by /slowmode; the chat
		 * listener blocks only while slowMode is true.
		 */
		private int slowModeSeconds = 0;
		private boolean slowMode = false;
		
		// Basic utility methods, created for simple mathematical problems.
		private static double formatDecimal(double value)
			{
				// Rounds to at most one decimal place with DecimalFormat's default half-even
				// rounding. The US symbols keep the decimal point a dot, so Double.valueOf can
				// parse the result; e.g. 2.345 formats as "2.3" and returns 2.3.
				String format = "#.#";
				for (int i = 1; i < 1; i++)
					{
						format = format + "#";
					}
				DecimalFormatSymbols symbol = new DecimalFormatSymbols(Locale.US);
				DecimalFormat oneDecForm = new DecimalFormat(format, symbol);
				return Double.valueOf(oneDecForm.format(value));
			}
		
		/**
		 * Same one-decimal rounding as formatDecimal; tConv casts its result to an int for the
		 * millisecond text.
		 */
		private static double formatDecimalAlt(double value)
			{
				String format = "#.#";
				for (int i = 1; i < 0; i++)
					{
						format = format + "#";
					}
				DecimalFormatSymbols symbol = new DecimalFormatSymbols(Locale.US);
				DecimalFormat oneDecForm = new DecimalFormat(format, symbol);
				return Double.valueOf(oneDecForm.format(value));
			}
		
		// This method is used to convert milliseconds into something readable by a user.
		private static String tConv(long time)
			{
				// -1 is the one special value, shown as Permanent. Otherwise the largest unit the
				// time reaches is chosen (under a minute gives seconds, under an hour minutes,
				// under a day hours, else days), and the time is divided into that unit and
				// rounded to one decimal.
				int type = 0;
				if (time == -1)
					{
						return "Permanent";
					}
				if (time < 60000)
					{
						type = 1;
					}
				else if (time < 3600000)
					{
						type = 2;
					}
				else if (time < 86400000)
					{
						type = 3;
					}
				else
					{
						type = 4;
					}
				double num = 0;
				String text = "";
				if (type == 4)
					{
						num = formatDecimal(time / 86400000.0);
						text = num + " Day";
					}
				else if (type == 3)
					{
						num = formatDecimal(time / 3600000.0);
						text = num + " Hour";
					}
				else if (type == 2)
					{
						num = formatDecimal(time / 60000.0);
						text = num + " Minute";
					}
				else if (type == 1)
					{
						num = formatDecimal(time / 1000.0);
						text = num + " Second";
					}
				else
					{
						num = (int) formatDecimalAlt(time);
						text = (int) num + " Millisecond";
					}
				// The plural s is added whenever the rounded number is not exactly 1, so 90000 ms
				// gives "1.5 Minutes" while 60000 ms gives "1.0 Minute", since a double prints
				// with its .0.
				if (num != 1)
					{
						text = text + "s";
					}
				return text;
			}
		
		// Adds defaults if they're missing.
		public void addDefaults()
			{
				// addDefault only supplies values for keys absent from the file; & codes in these
				// texts become colours when messages are built.
				config.addDefault("success_prefix", "&8[&a&lChat&8] &7");
				config.addDefault("warning_prefix", "&8[&6&lChat&8] &7");
				config.addDefault("error_prefix", "&8[&c&lChat&8] &7");
				config.addDefault("no_permission", "I'm sorry, but you do not have the permission to do that!");
				config.addDefault("clear_global_success", "You have cleared the global chat successfully!");
				config.addDefault("clear_global_msg", "The chat was cleared by %PLAYER%!");
				config.addDefault("clear_local_success", "You cleared your chat successfully!");
				config.addDefault("slowmode_blocked", "The chat is in slow mode. Please wait %TIME% before sending another message.");
				config.addDefault("slowmode_enabled", "The chat has been put into slow mode! You must wait %TIME% between sending messages.");
				config.addDefault("slowmode_disabled", "Slow mode has been disabled.");
				config.addDefault("plugin_reloaded", "Configuration has been reloaded!");
				config.addDefault("not_enough_args", "Not enough arguments!");
				config.addDefault("too_many_args", "Too many arguments!");
				config.addDefault("int_err", "Seconds must be a positive number.");
				config.addDefault("similar_msg", "The previous message you sent is too similar to your message.");
				config.addDefault("console", "&6&lCONSOLE");
				config.addDefault("spam", "You're sending messages too fast!");
				config.addDefault("spam_ms", 750);
				config.addDefault("spam_check", true);
				config.addDefault("debug", false);
				// copyDefaults plus saveConfig write the supplied defaults into config.yml, so
				// missing keys appear in the file for editing.
				config.options().copyDefaults(true);
				saveConfig();
			}

		// Used to compare chat messages, if there is an 80% or above match, it will be blocked.
		public static boolean strSimilar(String newString, String oldString)
			{
				// A case-insensitive exact match counts as similar at once. Otherwise each start
				// offset i in the first 80% of the new message is tried, and the old message is
				// compared from its start, case-sensitively, against the new one from i; a run
				// stops at the first mismatch, and a run reaching 80% of the new message's length
				// means similar. Example: new "xhello", old "hello" gives a limit of 4.8; offset 1
				// matches h,e,l,l,o, and the fifth match reaches 5 ≥ 4.8, so it returns true.
				if (newString.equalsIgnoreCase(oldString))
					{
						return true;
					}
				for (int i = 0; i < newString.length() * 0.80F; i++)
					{
						int matchFromIndex = 0;
						for (int j = 0; j < oldString.length(); j++)
							{
								if (i + j < newString.length() && newString.charAt(i + j) == oldString.charAt(j))
									{
										matchFromIndex++;
										if (matchFromIndex >= newString.length() * 0.80F)
											{
												return true;
											}
									}
								else
									{
										break;
									}
							}
					}
				return false;
			}
		
		// Pretty much what it sounds like, but does offer player specific messages.
		public void clearChat(Player player, boolean global)
			{
				// All three texts are built up front: %PLAYER% in the broadcast becomes the
				// invoking player's name, and & codes are turned into colours after the prefix is
				// joined on.
				String success_prefix = config.getString("success_prefix");
				String clr_global_m = config.getString("clear_global_msg").replaceAll("\\%PLAYER\\%", player.getName());
				String clr_global_s = config.getString("clear_global_success");
				String clr_local_s = config.getString("clear_local_success");
				String global_bc_msg = ChatColor.translateAlternateColorCodes('&', success_prefix + clr_global_m);
				String global_ply_msg = ChatColor.translateAlternateColorCodes('&', success_prefix + clr_global_s);
				String local_ply_msg = ChatColor.translateAlternateColorCodes('&', success_prefix + clr_local_s);
				if (global)
					{
						// 249 blank lines (i runs from 1 to 249) push earlier messages out of
						// every player's visible chat. The invoker then gets a confirmation, and
						// everyone sees who cleared it.
						for (int i = 1; i < 250; i++)
							{
							Bukkit.getServer().broadcastMessage(" ");	
							}
						player.sendMessage(global_ply_msg);
						Bukkit.getServer().broadcastMessage(global_bc_msg);
					}
				else
					{
						// Same flood, but sent only to this player, so other players' chat is
						// untouched.
						for (int i = 1; i < 250; i++)
							{
							player.sendMessage(" ");	
							}
						player.sendMessage(local_ply_msg);
					}
			}
		
		public void onEnable()
			{
				addDefaults();
				// The plugin is its own Listener, so ChatListener receives chat events once this
				// runs; defaults are written first so the handler's config lookups find values.
				getServer().getPluginManager().registerEvents(this, this);
			}

		public void onDisable()
			{
			}

		@EventHandler
		public void ChatListener(AsyncPlayerChatEvent event)
			{
				// Texts are read from config on every event, so a reload changes them without a
				// restart.
				String error_prefix = config.getString("error_prefix");
				String similar = config.getString("similar_msg");
				String spam = config.getString("spam");
				String similar_msg = ChatColor.translateAlternateColorCodes('&', error_prefix + similar);
				String spam_msg = ChatColor.translateAlternateColorCodes('&', error_prefix + spam);
				// Returns early when another handler has already cancelled the message, so it is
				// neither checked nor recorded.
				if (event.isCancelled())
					{
						return;
					}
				if (config.getBoolean("debug"))
					{
						getLogger().info("Msg was sent!");
					}
				Player player = event.getPlayer();
				// A player's first message has nothing to compare against and is always recorded.
				// Otherwise the similarity, spam and slow-mode checks each run on their own, so
				// one message can trigger several warnings. Each check is skipped for players
				// holding its bypass permission.
				if (plyLM.containsKey(player.getUniqueId()))
					{
						ChatData lmsg = plyLM.get(player.getUniqueId());
						if (strSimilar(event.getMessage(), lmsg.message()) && !player.hasPermission("chat.similar.bypass"))
							{
								player.sendMessage(similar_msg);
								event.setCancelled(true);
							}
						// Slow-mode delay in milliseconds, compared with the time since the last
						// accepted message. Example: with 5 seconds set and a message 1200 ms
						// after the previous one, 3800 ms remain and tConv reports "3.8 Seconds".
						long slowModeT = slowModeSeconds * 1000L;
						long tDifference = System.currentTimeMillis() - lmsg.timeSent();
						// The spam window is spam_ms (750 by default), and spam_check switches
						// this check off entirely.
						if (tDifference < config.getInt("spam_ms") && config.getBoolean("spam_check") && !player.hasPermission("chat.spam.bypass"))
							{
								player.sendMessage(spam_msg);
								event.setCancelled(true);
							}							
						if (slowMode && tDifference < slowModeT && !player.hasPermission("chat.slowmode.bypass"))
							{
								String slowmode_msg = ChatColor.translateAlternateColorCodes('&', error_prefix + config.getString("slowmode_blocked")).replaceAll("\\%TIME\\%", tConv(slowModeT - tDifference));
								player.sendMessage(slowmode_msg);
								event.setCancelled(true);
							}
					}
				// Only messages that passed every check replace the stored entry, so the spam and
				// slow-mode timers count from the last message others actually saw, and a blocked
				// retry does not restart them.
				if (!event.isCancelled())
					{
						// Update map.
						plyLM.put(player.getUniqueId(), new ChatData(event.getMessage()));
					}
			}
		
		/**
		 * Every reply is built before dispatching on the command name; a command not handled below
		 * returns false, which makes Bukkit show that command's usage.
		 */
		public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
			{
				String success_prefix = config.getString("success_prefix");
				String warn_prefix = config.getString("warning_prefix");
				String error_prefix = config.getString("error_prefix");
				String tma = config.getString("too_many_args");
				String nea = config.getString("not_enough_args");
				String slowmode_enabled = config.getString("slowmode_enabled");
				String slowmode_disabled = config.getString("slowmode_disabled");
				String no_perm = config.getString("no_permission");
				String console = config.getString("console");
				String clr_global_m = config.getString("clear_global_msg").replaceAll("\\%PLAYER\\%", console);
				String clr_global_s = config.getString("clear_global_success");
				String en_msg = ChatColor.translateAlternateColorCodes('&', warn_prefix + slowmode_enabled);
				String dis_msg = ChatColor.translateAlternateColorCodes('&', success_prefix + slowmode_disabled);
				String tma_msg = ChatColor.translateAlternateColorCodes('&', error_prefix + tma);
				String nea_msg = ChatColor.translateAlternateColorCodes('&', error_prefix + nea);
				String int_err = ChatColor.translateAlternateColorCodes('&', error_prefix + config.getString("int_err"));
				String no_perm_msg = ChatColor.translateAlternateColorCodes('&', error_prefix + no_perm);
				String global_bc_msg = ChatColor.translateAlternateColorCodes('&', success_prefix + clr_global_m);
				String global_ply_msg = ChatColor.translateAlternateColorCodes('&', success_prefix + clr_global_s);
				String not_allowed = ChatColor.translateAlternateColorCodes('&', error_prefix + "We are adding console clearing in a later version!");
				if (cmd.getName().equalsIgnoreCase("clearchat"))
					{
						// With no argument, or any word other than global or local, clearchat does
						// nothing and still returns true.
						if (args.length != 0 && args[0].equalsIgnoreCase("global"))
							{
								if (sender instanceof Player)
									{
										Player player = (Player) sender;
										if (player.hasPermission("chat.clear.global"))
											{
												clearChat(player, true);
											}
										else
											{
												player.sendMessage(no_perm_msg);
											}
									}
								else
									{
										// The console clears globally the same way clearChat does,
										// but names the configured console label in the broadcast
										// and logs the confirmation instead of sending it.
										for (int i = 1; i < 250; i++)
											{
											Bukkit.getServer().broadcastMessage(" ");	
											}
										getLogger().info(global_ply_msg);
										Bukkit.getServer().broadcastMessage(global_bc_msg);
									}
							}
						else if (args.length != 0 && args[0].equalsIgnoreCase("local"))
							{
							if (sender instanceof Player)
								{
									Player player = (Player) sender;
									if (player.hasPermission("chat.clear.local"))
										{
											clearChat(player, false);
										}
									else
										{
											player.sendMessage(no_perm_msg);
										}
								}
							else
								{
									// The console has no chat view of its own to clear, so it only
									// gets a logged notice.
									getLogger().info(not_allowed);
								}
							}
						return true;
					}
				if (cmd.getName().equalsIgnoreCase("slowmode"))
					{
						if (sender instanceof Player)
							{
								Player player = (Player) sender;
								if (player.hasPermission("chat.slowmode"))
									{
										// Exactly one argument is required: either disable or a
										// whole number of seconds.
										if (args.length < 1)
											{
												player.sendMessage(nea_msg);
												return false;
											}
										if (args.length > 1)
											{
												player.sendMessage(tma_msg);
												return false;
											}
										if (args[0].equalsIgnoreCase("disable"))
											{
												slowModeSeconds = 0;
												slowMode = false;
												Bukkit.getServer().broadcastMessage(dis_msg);
												return true;
											}
										int sec;
										try
											{
												sec = Integer.parseInt(args[0]);
											}
										catch (NumberFormatException ex)
											{
												player.sendMessage(int_err);
												return false;
											}
										// Negative values are rejected; 0 is accepted and enables
										// slow mode with a 0 ms delay.
										if (sec < 0)
											{
												player.sendMessage(int_err);
												return false;
											}
										slowModeSeconds = sec;
										slowMode = true;
										// The broadcast puts the argument exactly as typed in
										// place of %TIME%, not a duration formatted by tConv.
										Bukkit.getServer().broadcastMessage(en_msg.replaceAll("\\%TIME\\%", args[0]));
									}
								else
									{
										player.sendMessage(no_perm_msg);
									}
							}
						else
							{
								// The console path repeats the player's validation without a
								// permission check and reports errors to the log.
								if (args.length < 1)
									{
										getLogger().info(nea_msg);
										return false;
									}
								if (args.length > 1)
									{
										getLogger().info(tma_msg);
										return false;
									}
								if (args[0].equalsIgnoreCase("disable"))
									{
										slowModeSeconds = 0;
										slowMode = false;
										Bukkit.getServer().broadcastMessage(dis_msg);
										return true;
									}
								int sec;
								try
									{
										sec = Integer.parseInt(args[0]);
									}
								catch (NumberFormatException ex)
									{
										getLogger().info(int_err);
										return false;
									}
								if (sec < 0)
									{
										getLogger().info(int_err);
										return false;
									}
								slowModeSeconds = sec;
								slowMode = true;
								Bukkit.getServer().broadcastMessage(en_msg.replaceAll("\\%TIME\\%", args[0]));
							}
						return true;
					}
				if (cmd.getName().equalsIgnoreCase("chat"))
					{
						// /chat reload reloads config.yml; any other use shows the version from
						// plugin.yml and only the commands this player has permission for. Console
						// senders fall through to return false.
						PluginDescriptionFile pdfFile = this.getDescription();
						if (sender instanceof Player)
							{
								Player player = (Player) sender;
								if (args.length != 0 && args[0].equalsIgnoreCase("reload"))
									{

										if (player.hasPermission("chat.reload"))
											{
												this.reloadConfig();
												// reloadConfig replaces the object that getConfig
												// returns, so the field must be reassigned, or later
												// lookups would still read the old settings.
												config = getConfig();
												player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("success_prefix") + config.getString("plugin_reloaded")));
											}
										else
											{
												player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("error_prefix") + config.getString("no_permission")));
											}
									}
								else
									{
										player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6&lChat &3by &6&lExampleDev &7[&6&l" + pdfFile.getVersion() + "&7]&3!"));
										player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&9&lCommands"));
										if (player.hasPermission("chat.reload"))
											{
												player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&3/chat reload &c- &3Reloads plugin configuration."));
											}
										if (player.hasPermission("chat.slowmode"))
											{
												player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&3/slowmode <time> &c- &3Puts chat in slowmode, players must wait <time>."));
											}
										if (player.hasPermission("chat.slowmode"))
											{
												player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&3/slowmode disable &c- &3Disables slowmode."));
											}										if (player.hasPermission("chat.clear.global"))
											{
												player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&3/clearchat global &c- &3Clears chat globally."));

											}
										if (player.hasPermission("chat.clear.local"))
											{
												player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&3/clearchat local &c- &3Clears chat locally(on players chat only)"));
											}
									}
								return true;
							}
					}		
				return false;
			}				
	}

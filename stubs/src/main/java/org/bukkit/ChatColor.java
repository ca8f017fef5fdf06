package org.bukkit;

// Stand-in for Bukkit's chat colours: only the translation of colour codes.
public final class ChatColor
	{
		// The given char before a colour or format code becomes '§' and the code lower case.
		public static String translateAlternateColorCodes(char altColorChar, String text)
			{
				char[] c = text.toCharArray();
				for (int i = 0; i < c.length - 1; i++)
					{
						char code = Character.toLowerCase(c[i + 1]);
						if (c[i] == altColorChar && "0123456789abcdefklmnor".indexOf(code) >= 0)
							{
								c[i] = '§';
								c[i + 1] = code;
							}
					}
				return new String(c);
			}
	}

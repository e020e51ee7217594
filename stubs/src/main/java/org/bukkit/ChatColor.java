package org.bukkit;

/**
 * Stand-in for Bukkit's ChatColor: turns '&'-style colour codes into the section-sign codes a
 * client reads.
 */
public enum ChatColor
{
	;
	
	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate)
	{
		char[] chars = textToTranslate.toCharArray();
		for (int i = 0; i < chars.length - 1; i++)
		{
			if (chars[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(chars[i + 1]) > -1)
			{
				chars[i] = '\u00A7';
				chars[i + 1] = Character.toLowerCase(chars[i + 1]);
			}
		}
		return new String(chars);
	}
}

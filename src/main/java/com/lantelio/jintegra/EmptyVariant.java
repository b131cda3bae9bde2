package com.lantelio.jintegra;

/**
 * The Java side representation of the empty Variant.
 * <p>
 */
public class EmptyVariant
{
	private EmptyVariant()
	{
	}

	private static String decodeString(String string)
	{
		char[] ac = string.toCharArray();
		for (int i = 0;i < ac.length; i++)
			ac[i] = (char)(ac[i] ^ "s_$]u".charAt(i%5));

		return new String(ac);
	}

	public static final Object TYPE = EmptyVariant.class;
}

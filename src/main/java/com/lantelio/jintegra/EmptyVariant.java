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

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static String decodeString(String string)
	{
		char[] ac = string.toCharArray();
		for (int i = 0;i < ac.length; i++)
			ac[i] = (char)(ac[i] ^ "s_$]u".charAt(i%5));

		return new String(ac);
	}

	/**
	 * Class loaded by name on first use and cached in cachedClass.
	 */
	public static final Object TYPE = EmptyVariant.cachedClass == null ? (EmptyVariant.cachedClass = EmptyVariant.class) : EmptyVariant.cachedClass;
	static Class cachedClass;
}

/*
 * When started as a thread, it calls Cleaner.releaseAll on that thread, writing one debug log line
 * before the release and one after it.
 */
package com.lantelio.jintegra;

class ShutdownHook extends Thread {
	public void run() {
		Log.debug(decode(""));
		Cleaner.releaseAll();
		Log.debug(decode(""));
	}

	// Undoes the XOR masking of constant strings.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 123;
				break;
			case 1:
				key = 107;
				break;
			case 2:
				key = 56;
				break;
			case 3:
				key = 91;
				break;
			default:
				key = 54;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}

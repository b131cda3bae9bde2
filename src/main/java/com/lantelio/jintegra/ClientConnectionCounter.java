/*
 * Keeps one process-wide count of client connections, guarded by a single lock. canIAllowClient
 * raises the count whenever a client is checked against a limit. removeConnection lowers it,
 * either when it is called directly or when Cleaner reports an object as unreferenced. All state
 * is static, and every read or write of activeCount happens inside synchronized(lock); the
 * instance created in the static initializer exists only to receive Cleaner callbacks.
 */
package com.lantelio.jintegra;

/**
 * Counts active client connections and limits how many are allowed.
 */
class ClientConnectionCounter implements Unreferenced {

    /**
     * Boxed count that is replaced by a new Integer on each change, and only read or assigned
     * while holding lock.
     */
    private static java.lang.Integer activeCount = new java.lang.Integer(0);

    private static ClientConnectionCounter instance = null;

    private static java.lang.Object lock = new java.lang.Object();

    private ClientConnectionCounter() {
    }

    /**
     * Each callback whose object's class name does not start with the prefix returned by
     * decodeString lowers the count by one.
     */
    public void objectUnreferenced(java.lang.Object obj) {

        // objects of excluded classes do not count as connections
        if (!obj.getClass().getName().startsWith(decodeString("")))
            removeConnection();

    }

    static {
        // Registered with Cleaner while the class initializes, so unreferenced-object callbacks
        // can arrive once the class is first used.
        instance = new ClientConnectionCounter();
        Cleaner.addUnreferencedListener(instance);
    }

    /**
     * Get the number of active objects.
     */
    protected static int getCurrenyActiveObjects() {

        int currentActive = 0;

        synchronized (lock) {
            // Reading under the lock gives the value left by the last completed update from
            // canIAllowClient or removeConnection.
            currentActive = activeCount.intValue();
        }

        return currentActive;
    }

    /**
     * Check if we can allow another connection. The count is increased either way.
     */
    protected static boolean canIAllowClient(int maxValue) {

        boolean result = false;

        synchronized (lock) {
            try {
                int tmp = activeCount.intValue();
                // Example with Dispatch.flowFlag false and maxValue 3: a count of 2 becomes 3 and
                // true is returned at once. A count of 3 skips this branch, becomes 4 below, and
                // false is returned.
                if (tmp < maxValue) {
                    tmp++;
                    activeCount = new java.lang.Integer(tmp);
                    result = true;
                    if (!Dispatch.flowFlag)
                        return result;
                }
                tmp++;
                activeCount = new java.lang.Integer(tmp);
                result = false;

            } catch (Exception e) {
                // leave the result unchanged
            }
        }

        return result;
    }

    /**
     * Remove a connection from the count.
     */
    protected static void removeConnection() {
        synchronized (lock) {
            try {
                int tmp = activeCount.intValue();
                tmp--;

                // The decrement is kept only if it stays non-negative, so a count of 0 stays 0
                // when an extra removal arrives.
                if (tmp >= 0) {
                    activeCount = new java.lang.Integer(tmp);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * XORs each character with a key that repeats every five positions, so applying it twice
     * returns the input unchanged.
     */
    private static String decodeString(String xmlescaped) {
        char[] s = xmlescaped.toCharArray();
        for (int i = 0, size = s.length; i < size; ++i) {
            char ch;

            switch (i % 5) {
            case 0:
                ch = 66;
                break;
            case 1:
                ch = 109;
                break;
            case 2:
                ch = 73;
                break;
            case 3:
                ch = 113;
                break;
            default:
                ch = 5;
                break;
            }
            s[i] ^= ch;
        }
        return new String(s);
    }

}

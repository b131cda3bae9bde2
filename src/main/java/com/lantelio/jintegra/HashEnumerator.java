/*
 * Enumerates every entry of a chained hash table and returns each entry's key or its value, as
 * useKeys selects. Buckets are visited from the last index down to 0, and each bucket's chain is
 * followed through next. Both methods share index and entry as one cursor, so calls to them may be
 * interleaved freely.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class HashEnumerator implements Enumeration
{

    HashEntry[] buckets;
    int index;
    HashEntry entry;
    boolean useKeys;

    HashEnumerator(HashEntry[] buckets, boolean useKeys)
    {
        this.buckets = buckets;
        this.useKeys = useKeys;
        // Starts one past the last bucket; each scan decrements before reading, so the first
        // bucket read is buckets.length - 1.
        index = buckets.length;
    }

    public boolean hasMoreElements()
    {
        if (entry != null)
            return true;

        // Stops at the next non-empty bucket and leaves it in entry, so the next nextElement
        // returns it without scanning again. Once index has passed 0 it stays at or below 0, so
        // the result stays false.
        do {
            if (index-- <= 0)
                return false;
            else
                entry = buckets[index];
        } while (entry == null);

        return true;
    }

    public Object nextElement()
    {
        if (entry == null)
            do {
                if (index-- <= 0)
                    break;
                else
                    entry = buckets[index];
            } while (entry == null);

        if (entry != null)
        {
            HashEntry entry2 = entry;
            // Moving to the chain's next entry before returning means a null next sends the
            // following call back to the bucket scan.
            entry = entry2.next;

            if (useKeys)
                return entry2.key;
            else
                return entry2.value;
        }

        throw new NoSuchElementException(decodeString(""));
    }

    /**
     * XORs each char with one of five keys, chosen by its position modulo 5.
     */
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0, n = chars.length; i < n; i++) {
            char ch = chars[i];
            switch(i % 5) {
                case 0:
                    ch ^= 50;
                    break;
                case 1:
                    ch ^= 9;
                    break;
                case 2:
                    ch ^= 10;
                    break;
                case 3:
                    ch ^= 105;
                    break;
                default:
                    ch ^= 31;
            }
            chars[i] = ch;
        }
        return new String(chars);
    }
}

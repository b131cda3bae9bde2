/*
 * Maps each named runtime option to a lookup in a single PropertySource resolved when the class
 * loads. Keys come from unscramble. Boolean options are true whenever the key has any value.
 * Numeric options fall back to a per-method default when the key is absent or does not parse,
 * except the two separator readers, which let parse errors propagate. readIntOrRandomPort and
 * readLocalHostName add a random default and a fallback key on top of these helpers.
 */
package com.lantelio.jintegra;

/** Static helper class that reads settings from the configured property source.
 */
class RuntimeSettings
{
    /**
     * Resolved once through Manager.get, with PropertySourceImpl passed alongside the interface;
     * every reader below shares this instance.
     */
    static private com.lantelio.spi.PropertySource settings = (com.lantelio.spi.PropertySource)
    	com.lantelio.spi.Manager.get(com.lantelio.spi.PropertySource.class, PropertySourceImpl.class);

    static String readLogFileName() { return readProperty(unscramble("")); }

    /**
     * Presence test only: a value such as false still makes this return true.
     */
    static boolean isMemoryLoggingEnabled() { return hasProperty(unscramble("")); }
    static boolean isTimestampedLogFileName() { return hasProperty(unscramble("")); }  
    static boolean isLogToStderr() { return hasProperty(unscramble("")); }  
    static boolean isTcpNoDelay() { return hasProperty(unscramble("")); }
    
    static int readIntSetting1() { return readIntProperty(unscramble(""), -1); }

    static int readIntSetting2() { return readIntProperty(unscramble(""), -1); }
    /**
     * Read as an int and then widened, so a value above Integer.MAX_VALUE fails to parse and
     * yields 0.
     */
    static long readFlushThreshold() { return readIntProperty(unscramble(""), 0); } 
    static int readLogLevel() { return readIntProperty(unscramble(""), 0); }
    
    /**
     * 300000 unless the property holds a valid int.
     */
    static long getIdleThreadTimeout() { return readIntProperty(unscramble(""), 300000); } 
    static String readNtlmCredentials() { return readProperty(unscramble("")); } 
    
    static boolean isCheckMode() { return hasProperty(unscramble("")); }
    static int readMaxThreads() {
        // 20 when the key is unset or its value is not a valid int.
        return readIntProperty(unscramble(""), 20);
    }
    static boolean isPerContextMode() {
        return hasProperty(unscramble(""));
    }
    static boolean isPingingDisabled() {
        return hasProperty(unscramble(""));
    }  
    static boolean useThreadContext() {
        return hasProperty(unscramble(""));
    }
    static boolean isFullActivationRequest() {
        return hasProperty(unscramble(""));
    }
    static boolean isAutoRelease() {
        return hasProperty(unscramble(""));
    }
    static int readIntOrRandomPort(int defaultValue)
    {
        if (defaultValue == -1)
        {
            // Math.random is in [0,1), so this default lands in 1025..4024; for example, 0.5 gives
            // 1025 + 1500 = 2525. A configured value still overrides it.
            defaultValue = 1025 + (int)(Math.random() * 3000);
        }
        return readIntProperty(unscramble(""),defaultValue);
    }
    
    static boolean isDeferredReleaseEnabled() {
        return hasProperty(unscramble(""));
    }
    static String readTextSetting3() { return readProperty(unscramble("")); } 
    
    static int readIntSetting5() { return readIntProperty(unscramble(""), 0); }

    static boolean isFlagSet12() {
        return hasProperty(unscramble(""));
    }  
    static boolean isFlagSet13() {
        return hasProperty(unscramble(""));
    } 
    static boolean isFlagSet14() {
        return hasProperty(unscramble(""));
    } 

    static String readTextSetting4() {
        return readProperty(unscramble(""));
    } 
    
    static int readIntSetting6() { return readIntProperty(unscramble(""), 0); }

    static boolean isFlagSet15() {
        return hasProperty(unscramble(""));        
    }

    static boolean isFlagSet16() {
        return hasProperty(unscramble(""));        
    }

    static boolean isFlagSet17() {
        return hasProperty(unscramble(""));        
    }
    
    static boolean isFlagSet18() {
        return hasProperty(unscramble(""));        
    }
    static boolean useMainThreadGroup() {
        return hasProperty(unscramble("")); 
    }
    static int readIntBeforeSeparator(String separator) // value before the separator, 100 when unset
    {
        // The separator is appended to the key name, so each separator value reads a distinct
        // property.
        String setting = readProperty(
                unscramble("")+ separator);
        // Parse failures are not caught here and reach the caller as NumberFormatException.
        if (setting!=null) return Integer.parseInt(setting.substring(0, setting.indexOf("")));
        else return 100;
    }
    static int readIntAfterSeparator(String separator) // value after the separator, 100 when unset
    {
        String setting = readProperty(
                unscramble("")+ separator);
        if (setting!=null) return Integer.parseInt(setting.substring(setting.indexOf("")+1));
        else return 100;
    }


    static String readLocalHostName() {
    	String rl = readProperty(unscramble(""));
        // Falls back to the second key only when the first is absent; an empty value is returned
        // as is.
        return (rl!=null)?rl:readProperty(unscramble(""));
    }

    static int readSocketTimeout() { return readIntProperty(unscramble(""), 0); }

    static boolean isFlagSet20() {
        return hasProperty(unscramble(""));
    }
    
    /**
     * Uses Long.parseLong, so delays beyond int range are accepted, unlike readFlushThreshold.
     */
    static long readReleaseDelay() { return readLongProperty(unscramble(""), 0L); }
    
    static boolean isFlagSet21() {
        return hasProperty(unscramble(""));        
    }
    static boolean isFlagSet22() {
    	return hasProperty(unscramble(""));
    }
    static boolean useLegacyUuidFormat() {
    	return hasProperty(unscramble(""));
    }
    static boolean useLookAheadEnumeration() {
    	return hasProperty(unscramble(""));
    }
    static private String readProperty(String key)
    {
        return settings.getStringProperty(key);
    }

    static private int readIntProperty(String key, int dftValue)
    {
        try
        {
            String pname = readProperty(key);
            // An absent key gives dftValue; a present but malformed value like "12a" throws, and
            // the catch also returns dftValue.
            return ((pname!=null)?Integer.parseInt(pname):dftValue);
        }
        catch (Throwable e)
        {           
            return dftValue;
        }
    }
    static private long readLongProperty(String key, long dftValue)
    {
        try
        {
            String pname = readProperty(key);
            return ((pname!=null)?Long.parseLong(pname):dftValue);
        }
        catch (Throwable e)
        {           
            return dftValue;
        }
    }
    static private boolean hasProperty(String key)
    {
        return (readProperty(key)!=null);
    }
    
    private static String unscramble(String encrypted) {
		// XORs each char with the five-value key by index modulo 5: index 6 uses constant[1] = 67.
		// Running it twice returns the original string.
		final char[] raw=encrypted.toCharArray();
		final char[] constant={(char)42, (char)67, (char)88, (char)1, (char)99};
		for(int i=0, n=raw.length; i<n ; i++) {
			raw[i]=(char)(raw[i]^constant[i%constant.length]);
		}
		return new String(raw);
	}
}

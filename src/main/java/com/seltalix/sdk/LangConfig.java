/*
 * Lazily built singleton of UI texts, read once as UTF-8 from the lang.properties resource next to
 * this class. Lookups fall back to the key itself, so a missing text shows its key rather than
 * null.
 */
package com.seltalix.sdk;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class LangConfig {
    private static LangConfig instance;
    private final Properties messages = new Properties();

    private LangConfig() {
        try (Reader reader = new InputStreamReader(LangConfig.class.getResourceAsStream("lang.properties"), "UTF-8")) {
            messages.load(reader);
        } catch (IOException e) {
            Log.w(GameviewHandlerUtils.TAG, e);
        }
    }

    public static synchronized LangConfig getInstance() {
        if (instance == null) {
            instance = new LangConfig();
        }
        return instance;
    }

    /** The message of the key; a string that is no key comes back as itself. */
    public String findMessage(String key) {
        return messages.getProperty(key, key);
    }
}

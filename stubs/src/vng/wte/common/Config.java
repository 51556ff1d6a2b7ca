package vng.wte.common;

import java.io.IOException;

import org.ini4j.Ini;

/**
 * Stand-in for the outside settings library: reads config.ini from the class path.
 */
public class Config {

    private static final Ini ini = load();

    private static Ini load() {
        try {
            return new Ini(Config.class.getClassLoader().getResource("config.ini"));
        } catch (IOException ex) {
            throw new IllegalStateException("config.ini cannot be read", ex);
        }
    }

    public static String getParam(String section, String key) {
        return ini.get(section, key);
    }
}

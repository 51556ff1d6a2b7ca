package vng.zingme.payment.frontend.credits.config;

import java.io.IOException;

import org.ini4j.Ini;

/**
 * Page texts per view type, from extra.ini on the class path; one section a view type.
 */
public class ExtraConfig {

    private static final Ini ini = load();

    private static Ini load() {
        try {
            return new Ini(ExtraConfig.class.getClassLoader().getResource("extra.ini"));
        } catch (IOException ex) {
            throw new IllegalStateException("extra.ini cannot be read", ex);
        }
    }

    public static String getParam(String section, String key) {
        return ini.get(section, key);
    }
}

// Part of the InstallAnywhere stand-in: what every proxy of the stand-in does, over one variable
// store per run. It is no InstallAnywhere class itself.
package com.zerog.ia.api.pub;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubProxy implements IAProxy {

    /** The run's variables, by name without the dollar signs. */
    public static final Map<String, Object> VARIABLES = new HashMap<String, Object>();
    /** The run's services, by the class that getService is asked for. */
    public static final Map<Class<?>, Object> SERVICES = new HashMap<Class<?>, Object>();

    private static final Pattern VARIABLE = Pattern.compile("\\$([^$\\s]+)\\$");
    private static final String BUNDLE = "custom";

    private static String name(String variable) {
        return variable.replaceAll("^\\$|\\$$", "");
    }

    @Override
    public Object getService(Class<?> serviceClass) {
        if (!SERVICES.containsKey(serviceClass)) {
            if (serviceClass == CustomError.class) {
                SERVICES.put(serviceClass, new CustomError());
            } else if (serviceClass == ReplayVariableService.class) {
                SERVICES.put(serviceClass, new ReplayVariableService());
            }
        }
        return SERVICES.get(serviceClass);
    }

    @Override
    public String substitute(String text) {
        // Values may hold variables again, so this repeats until none is left; a value that names
        // itself stops after a hundred rounds.
        for (int round = 0; text != null && round < 100; round++) {
            Matcher m = VARIABLE.matcher(text);
            if (!m.find()) {
                break;
            }
            StringBuffer sb = new StringBuffer();
            do {
                String name = m.group(1);
                Object value = name.equals("/") ? File.separator : getVariable(name);
                m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
            } while (m.find());
            m.appendTail(sb);
            text = sb.toString();
        }
        return text;
    }

    @Override
    public void setVariable(String name, Object value) {
        VARIABLES.put(name(name), value);
    }

    @Override
    public Object getVariable(String variable) {
        String name = name(variable);
        if (VARIABLES.containsKey(name)) {
            return VARIABLES.get(name);
        }
        if (name.startsWith("prop.")) {
            return System.getProperty(name.substring("prop.".length()));
        }
        if (name.startsWith("lax.nl.env.")) {
            return System.getenv(name.substring("lax.nl.env.".length()));
        }
        return null;
    }

    @Override
    public String getValue(String key) {
        return getValue(key, Locale.getDefault());
    }

    @Override
    public String getValue(String key, Locale locale) {
        try {
            return ResourceBundle.getBundle(BUNDLE, locale).getString(key);
        } catch (MissingResourceException e) {
            return "";
        }
    }
}

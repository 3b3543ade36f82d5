// Stand-in for InstallAnywhere's IAProxy: the access to the installer's variables, services and
// localized texts that every proxy gives to custom code.
package com.zerog.ia.api.pub;

import java.util.Locale;

public interface IAProxy {

    Object getService(Class<?> serviceClass);

    String substitute(String text);

    void setVariable(String name, Object value);

    Object getVariable(String name);

    String getValue(String key);

    String getValue(String key, Locale locale);
}

// Stand-in for InstallAnywhere's ReplayVariableService, which records the variables a panel
// registers for the response file and those to keep out of it.
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.Map;

public class ReplayVariableService {

    private final Map<String, String> registered = new HashMap<String, String>();
    private final Map<String, Integer> exceptions = new HashMap<String, Integer>();

    public void register(String variable, String description) {
        registered.put(variable, description);
    }

    public void addVariableException(String variable, int kind) {
        exceptions.put(variable, kind);
    }
}

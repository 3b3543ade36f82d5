// Stand-in for InstallAnywhere's ZGPathManager: resolves the installer variables in a path.
package com.zerog.ia.installer.util;

import com.zerog.ia.api.pub.StubProxy;

public class ZGPathManager {

    private static final ZGPathManager instance = new ZGPathManager();

    public static ZGPathManager getInstance() {
        return instance;
    }

    public String getSubstitutedFilePath(String path) {
        return new StubProxy().substitute(path);
    }
}

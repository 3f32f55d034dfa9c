// Stand-in for the framework's backup version contract (com.adventnet.mfw.VersionHandler).
package com.adventnet.mfw;

public interface VersionHandler {
    String getCurrentVersion();

    boolean isCompatible(String version);

    long getCurrentBuildNumber();
}

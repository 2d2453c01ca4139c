/*
 * Compile-time build constants for this package: a debug flag, build type, package name and
 * version name.
 */
package app.core;

public final class BuildInfo {
    public static final boolean debug = false;
    public static final String buildType = "release";
    public static final String packageName = "cn.net.solvono.sharetracesdk";
    public static final String versionName = "0.0.1";
}

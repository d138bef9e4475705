/*
 * Holds constants describing this package's release build; as static final values, the compiler
 * copies them into the code that reads them.
 */
package im.crisp.client.internal.build;

/**
 * Build configuration values of the SDK
 */
public final class BuildInfo {

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final String FLAVOR = "sdk";

    public static final String PACKAGE_NAME = "im.crisp.client";

    public static final String VERSION_NAME = "2.0.24";
}

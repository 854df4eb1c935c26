/*
 * Exposes one global boolean switch, parsed as true at class load.
 */
package app.executor;

public final class FeatureFlags {
    public static final boolean enabled = Boolean.parseBoolean("true");
}

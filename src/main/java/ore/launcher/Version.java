/*
 * Holds the launcher's version string; the private constructor blocks instances.
 */
package ore.launcher;

/** Version of the launcher application itself. */
public final class Version {

    public static final String LAUNCHER = "0.1.0";

    private Version() {
    }
}

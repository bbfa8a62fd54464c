/* Stand-in for Fabric's Kit (a crash-reporting service, not served here): a kit handed to Fabric.with. */
package io.fabric.sdk.android;

/**
 * Declares no abstract methods, unlike Fabric's Kit.
 */
public abstract class Kit {
}

// Stand-in for the Fabric SDK (crash reporting service), which cannot be had here: a kit that
// Fabric.with accepts. It does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}

/*
 * Stand-in for the crash-report service's SDK, which no registry here serves: a kit that
 * Fabric.with starts. Only what the app calls.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}

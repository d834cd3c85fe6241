/*
 * Stand-in for the SDK's view of an MRP run's context (kd.sdk), which the MRP extension plugins receive. Nothing
 * in this program calls a member of it.
 */
package kd.sdk.mmc.mrp.extpoint;

public interface IMRPSdkEnv {
}

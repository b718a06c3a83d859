/*
 * Values for the DPP version line of error reports, printed by name.
 */
package app.diagnostics;

public enum DppVersion {
    DPP1,
    DPP2,
    unknown
}

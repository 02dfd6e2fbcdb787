/*
 * Stand-in for the native crash capture library: the results of its initialization.
 */
package xi.evrito.jndcrash.ndc;

public enum NDCrashError {
    ok,
    error_report_file
}

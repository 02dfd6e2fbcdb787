/*
 * Stand-in for the native crash capture library: the stack unwinders it can use.
 */
package xi.evrito.jndcrash.ndc;

public enum NDCrashUnwinder {
    stackscan,
    libunwind,
    libunwindstack
}

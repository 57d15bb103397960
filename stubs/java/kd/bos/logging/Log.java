/*
 * Stand-in for the platform's Log: the members the project calls.
 */
package kd.bos.logging;

public interface Log {
    void warn(String message, Throwable t);
}

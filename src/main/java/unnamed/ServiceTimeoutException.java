/*
 * A TaskException subtype with no message, so callers can catch timeouts apart from other task
 * errors.
 */
package unnamed;

public final class ServiceTimeoutException extends TaskException {
}

/* Stand-in for the data platform's library: a user lacks the permission for an action on a stored object. */
package com.axioma.datacontroller.exception;

public class PermissionViolationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public enum Action { READ, WRITE }

    private PermissionViolationException(String message) {
        super(message);
    }

    public static PermissionViolationException unableToPerformAction(String user, Action action, String object) {
        return new PermissionViolationException(String.format("User [%s] may not %s [%s]", user, action.name().toLowerCase(), object));
    }
}

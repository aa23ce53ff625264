/* Stand-in for the maker's framework (application runtime API), which no registry serves. */
package com.e1c.chassis.app.runtime.api;

public final class ShutdownRequest {
    private final String reason;
    private final Throwable cause;
    private final String initiator;

    private ShutdownRequest(String reason, Throwable cause, String initiator) {
        this.reason = reason;
        this.cause = cause;
        this.initiator = initiator;
    }

    public static ShutdownRequest ofReason(String reason, Throwable cause, String initiator) {
        return new ShutdownRequest(reason, cause, initiator);
    }

    public String getReason() {
        return reason;
    }

    public Throwable getCause() {
        return cause;
    }

    public String getInitiator() {
        return initiator;
    }
}

package com.bravivex.portfolioprecision;

/**
 * This class is passed in {@link WorkspaceListener}s when a Workspace is created and when a Workspace is
 * being destroyed
 */
public class WorkspaceCreateDestroyEvent {

    public enum EventType { CREATE, DESTROY }

    private final Workspace wsp_;
    private final EventType type_;

    /**
     * Both values are stored as given, null included, and cannot change afterwards.
     */
    public WorkspaceCreateDestroyEvent(Workspace workspace, EventType type) {
        wsp_ = workspace;
        type_ = type;
    }

    /**
     * @category getting_started
     * Returns the {@link Workspace} in which this event relevant
     * @return the {@link Workspace} in which this event relevant
     */
    public Workspace getWorkspace() {
        return wsp_;
    }

    /**
     * Indicates whether it is a workspace create or destroy event.
     * @return the type of event
     */
    public EventType getEventType() {
        return type_;
    }
}

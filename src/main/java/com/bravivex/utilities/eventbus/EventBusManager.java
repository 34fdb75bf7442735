package com.bravivex.utilities.eventbus;

import com.google.common.eventbus.EventBus;

/**
 * The application's event buses, one per constant. Events are delivered synchronously, on the
 * posting thread, before {@code post} returns.
 */
public enum EventBusManager {

    /** Workspace creation and destruction, and elements added to or removed from a workspace. */
    WORKSPACE_ELEMENT_ADD_REMOVE;

    private final EventBus eventBus_ = new EventBus(name());

    /**
     * @return the event bus of this constant
     */
    public EventBus getEventBus() {
        return eventBus_;
    }
}

package com.bravivex.utilities.eventbus;

/**
 * Posted by a {@link MapChangePublisher} when its map changes.
 */
public class MapChangeEvent {

    /**
     * The kind of change.
     */
    public enum EventType { PUT, REMOVE, CLEAR }

    private final EventType type_;
    private final Object value_;
    private final Object subjectQualifier_;

    /**
     * All values are stored as given, null included, and cannot change afterwards.
     *
     * @param type the kind of change
     * @param value the value put or removed, or a map of the values for a putAll or clear
     * @param subjectQualifier further information on the kind of value, may be null
     */
    public MapChangeEvent(EventType type, Object value, Object subjectQualifier) {
        type_ = type;
        value_ = value;
        subjectQualifier_ = subjectQualifier;
    }

    @Override
    public String toString() {
        return "MapChangeEvent[" + type_ + ", " + subjectQualifier_ + ", " + value_ + "]";
    }
}

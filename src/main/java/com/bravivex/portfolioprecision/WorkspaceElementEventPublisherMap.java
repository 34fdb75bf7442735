package com.bravivex.portfolioprecision;

import com.bravivex.utilities.eventbus.EventBusManager;
import com.bravivex.utilities.eventbus.MapChangeEvent;
import com.bravivex.utilities.eventbus.MapChangePublisher;

import java.util.Iterator;
import java.util.Map;

/**
 * An instance of this subclass of MapChangePublisher publishes map change
 * events on the workspace element add/remove event bus. The workspace element
 * type of the changed value is passed to the event as its subject qualifier.
 */
public class WorkspaceElementEventPublisherMap<K, V> extends
        MapChangePublisher<K, V> {
    public WorkspaceElementEventPublisherMap(Map<K, V> delegate) {
        super(delegate,
        		EventBusManager.WORKSPACE_ELEMENT_ADD_REMOVE.getEventBus());
    }

    protected void post(MapChangeEvent.EventType eventType, Object value) {
        
        // For a map value, the type of its first element qualifies the event
        Workspace.ElementType subjectQualifier = getWorkspaceElementType(value);
        // A map value is qualified by its first value in iteration order. An empty map keeps the
        // qualifier computed for the map itself, which is null unless it is a WorkspaceElement.
        if (value instanceof Map<?, ?>) {
            Iterator<?> iter = ((Map<?, ?>)value).values().iterator();
            if(iter.hasNext()) {
                subjectQualifier = getWorkspaceElementType(iter.next());
            }
        }
        eventBus_.post(new MapChangeEvent(eventType, value,
                subjectQualifier));
    }
    
    /**
     * Anything that is not a WorkspaceElement yields null, so its event carries a null qualifier.
     */
    private Workspace.ElementType getWorkspaceElementType(Object value) {
        Workspace.ElementType et = null;
        if (value instanceof WorkspaceElement) {
            et = Workspace.getElementType((WorkspaceElement)value);
        }
        return et;
    }

    /**
     * Only supported when the delegate is a DirtyWhenUnsortedMap. Otherwise it throws
     * UnsupportedOperationException, so the final return is never reached.
     */
    boolean isDirty() {
        if (delegate_ instanceof DirtyWhenUnsortedMap) {
            return((DirtyWhenUnsortedMap<?,?>)delegate_).isDirty();
        }
        unsupported("isDirty()");
        return false;
    }
    
    /**
     * Same rule as isDirty: any other delegate throws.
     */
    void setClean() {
        if (delegate_ instanceof DirtyWhenUnsortedMap) {
            ((DirtyWhenUnsortedMap<?,?>)delegate_).setClean();
        } else
            unsupported("setClean()");
    }
    
    private void unsupported(String methodName) {
        throw new UnsupportedOperationException(
                "This map does not support the method " + methodName);
    }

}

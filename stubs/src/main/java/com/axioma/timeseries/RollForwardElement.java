/* Stand-in for the data platform's library: the result of a roll-forward (null when nothing was found). */
package com.axioma.timeseries;

public class RollForwardElement<T> {
    private final T object;

    public RollForwardElement(T object) {
        this.object = object;
    }

    public T getRollForwardObject() {
        return object;
    }
}

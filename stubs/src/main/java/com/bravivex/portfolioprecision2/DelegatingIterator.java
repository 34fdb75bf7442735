/* Stand-in for the optimization engine's binding (com.bravivex.portfolioprecision2): the base of the nested iterators. */
package com.bravivex.portfolioprecision2;

/**
 * Hands iteration on to an iterator over a snapshot, in ascending symbol ID.
 */
class DelegatingIterator<T> implements java.util.Iterator<T> {

    private final java.util.Iterator<T> it_;

    DelegatingIterator(java.util.Iterator<T> it) {
        it_ = it;
    }

    @Override
    public boolean hasNext() {
        return it_.hasNext();
    }

    @Override
    public T next() {
        return it_.next();
    }
}

package app.delegate;

import app.cache.CacheGate;

public interface DelegateHolder {

    /**
     * Returns this holder's CacheGate; the interface declares no nullability for it.
     */
    CacheGate getDelegate();

}

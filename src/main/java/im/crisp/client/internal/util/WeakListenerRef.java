package im.crisp.client.internal.util;

import java.lang.ref.WeakReference;

/**
 * A weak reference equal to any other one that holds the same listener, so a list of them can find
 * and remove a listener through a fresh wrapper.
 */
public final class WeakListenerRef<T> extends WeakReference<T> {
    public WeakListenerRef(T referent) {
        super(referent);
    }

    @Override
    public boolean equals(Object o) {
        // Two cleared references compare equal, since both get() calls return null.
        return o instanceof WeakListenerRef && ((WeakListenerRef<?>) o).get() == get();
    }

    @Override
    public int hashCode() {
        // Equal references hash alike because both use the same listener's identity. A cleared
        // reference hashes to 0.
        return System.identityHashCode(get());
    }
}

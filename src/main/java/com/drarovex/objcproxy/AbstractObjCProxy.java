package com.drarovex.objcproxy;

/**
 * Base of the Java objects that native code drives; each keeps the pointer of its native peer.
 */
public abstract class AbstractObjCProxy {

    /**
     * Fixed at construction: the native peer's pointer, kept as a long.
     */
    protected final long peer;

    public AbstractObjCProxy(long peer) {
        this.peer = peer;
    }
}

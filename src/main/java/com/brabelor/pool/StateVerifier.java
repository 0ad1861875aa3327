/*
 * Tracks whether a pooled object has been handed back, so code holding it can call throwIfReleased
 * before use. FactoryPools calls setReleased, which is package-private, so only code in this
 * package can change the flag.
 */
package com.brabelor.pool;

/**
 * The private constructor leaves only the package-private byte constructor, so subclasses must
 * live in com.brabelor.pool.
 */
public abstract class StateVerifier
{
    public static final class DebugStateVerifier extends StateVerifier
    {

        public final void throwIfReleased()
        {
            if(isReleased)
                throw new IllegalStateException("Already released");
            else
                return;
        }

        public final void setReleased(boolean released)
        {
            isReleased = released;
        }

        /**
         * volatile, so a release on one thread is seen by throwIfReleased on another.
         */
        private volatile boolean isReleased;

        public DebugStateVerifier()
        {
            super((byte)0);
        }
    }


    private StateVerifier()
    {
    }


    StateVerifier(byte byte0)
    {
        this();
    }

    public abstract void throwIfReleased();

    abstract void setReleased(boolean released);
}

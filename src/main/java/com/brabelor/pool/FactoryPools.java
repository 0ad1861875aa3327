/*
 * Wraps support-library object pools so that acquire never returns null: an empty pool falls back
 * to a factory, and a resetter runs on each release. FactoryPool does the wrapping, while the
 * static builders choose a backing pool and a resetter. Poolable objects get their StateVerifier
 * flag cleared on acquire and set on release, so throwIfReleased can catch use after release.
 */
package com.brabelor.pool;

import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools
{
    /**
     * Ignores its argument, so one instance serves pools of any element type and the unchecked
     * cast in createPoolWithNoOpResetter never causes a ClassCastException at run time.
     */
    private static final FactoryPools.Resetter<Object> noOpResetter = new FactoryPools.Resetter<Object>()
    {
        @Override
        public final void reset(Object obj)
        {
        }
    };

    /**
     * Keeps up to 20 idle lists in a synchronized pool; each list is cleared on release, so an
     * acquired list starts empty.
     */
    public static <T> Pools.Pool<List<T>> createListPool()
    {
        return createPool(new Pools.SynchronizedPool<List<T>>(20), new FactoryPools.Factory<List<T>>()
        {
            @Override
            public List<T> create()
            {
                return new ArrayList<T>();
            }
        }, new FactoryPools.Resetter<List<T>>()
        {
            @Override
            public void reset(List<T> obj)
            {
                obj.clear();
            }
        });
    }

    /**
     * The caller sets how many idle objects are kept, and releases beyond that are dropped; the
     * backing pool is synchronized for use across threads.
     */
    public static <T extends FactoryPools.Poolable> Pools.Pool<T> createBoundedPool(int maxPoolSize, FactoryPools.Factory<T> factory)
    {
        return createPoolWithNoOpResetter(new Pools.SynchronizedPool<T>(maxPoolSize), factory);
    }

    public static <T extends FactoryPools.Poolable> Pools.Pool<T> createDefaultPool(FactoryPools.Factory<T> factory)
    {
        // SimplePool keeps up to 150 idle objects but is not synchronized, so a pool from here
        // needs all access on one thread or external locking.
        return createPoolWithNoOpResetter(new Pools.SimplePool<T>(150), factory);
    }

    private static <T> Pools.Pool<T> createPool(Pools.Pool<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter)
    {
        return new FactoryPools.FactoryPool<T>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T extends FactoryPools.Poolable> Pools.Pool<T> createPoolWithNoOpResetter(Pools.Pool<T> pool, FactoryPools.Factory<T> factory)
    {
        return createPool(pool, factory, (FactoryPools.Resetter<T>) (FactoryPools.Resetter<?>) noOpResetter);
    }

    static final class FactoryPool<T>
         implements Pools.Pool<T>
    {

        @Override
        public final T acquire()
        {
            // The backing pool returns null when it has no idle object, and only then is a new one
            // made.
            T obj = pool.acquire();
            if(obj == null)
            {
                obj = factory.create();
                if(Log.isLoggable("FactoryPools", Log.VERBOSE))
                    Log.v("FactoryPools", "Created new " + obj.getClass());
            }
            // Clears the released flag every time, whether the object was reused or newly created.
            if(obj instanceof FactoryPools.Poolable)
                ((FactoryPools.Poolable)obj).getStateVerifier().setReleased(false);
            return obj;
        }

        @Override
        public final boolean release(T obj)
        {
            // The flag is set before reset and before the object goes back, so it is marked
            // released before any later acquire() can return it again.
            if(obj instanceof FactoryPools.Poolable)
                ((FactoryPools.Poolable)obj).getStateVerifier().setReleased(true);
            resetter.reset(obj);
            // pool.release returns false when the pool is already full; the object is then
            // dropped, already reset and marked released.
            return pool.release(obj);
        }
        private final Pools.Pool<T> pool;
        private final FactoryPools.Factory<T> factory;
        private final FactoryPools.Resetter<T> resetter;

        FactoryPool(Pools.Pool<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter)
        {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }
    }


    public static interface Resetter<T>
    {

        public abstract void reset(T obj);
    }


    public static interface Poolable
    {

        public abstract StateVerifier getStateVerifier();
    }


    public static interface Factory<T>
    {

        public abstract T create();
    }

}

package com.brabelor.pool;

import android.support.v4.e.j;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a pool so that an empty pool falls back to a Factory. Poolable objects also have their
 * released flag cleared on each acquire and set on each release.
 */
public final class FactoryPools
{
    /**
     * One instance serves every type because reset ignores its argument, which is why the
     * unchecked cast in createPoolWithNoOpResetter holds.
     */
    private static final FactoryPools.Resetter<Object> noOpResetter = new FactoryPools.Resetter<Object>()
    {
        @Override
        public final void reset(Object obj)
        {
        }
    };

    /**
     * Lists are cleared on release, so a reused list always starts empty.
     */
    public static <T> j.a_2<List<T>> createListPool()
    {
        return createPool(new j.c(20), new FactoryPools.Factory<List<T>>()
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
     * Poolable types get no reset step, so any state they hold survives release unless they clear
     * it themselves.
     */
    public static <T extends FactoryPools.Poolable> j.a_2<T> createBoundedPool(int i, FactoryPools.Factory<T> factory)
    {
        return createPoolWithNoOpResetter(new j.c(i), factory);
    }

    public static <T extends FactoryPools.Poolable> j.a_2<T> createDefaultPool(FactoryPools.Factory<T> factory)
    {
        return createPoolWithNoOpResetter(new j.b(150), factory);
    }

    private static <T> j.a_2<T> createPool(j.a_2<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter)
    {
        return new FactoryPools.FactoryPool<T>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T extends FactoryPools.Poolable> j.a_2<T> createPoolWithNoOpResetter(j.a_2<T> pool, FactoryPools.Factory<T> factory)
    {
        return createPool(pool, factory, (FactoryPools.Resetter<T>) noOpResetter);
    }

    static final class FactoryPool<T>
         implements j.a_2<T>
    {

        @Override
        public final T a()
        {
            // A null here means there is nothing to reuse, so a new instance is made.
            T obj = pool.a();
            if(obj == null)
            {
                obj = factory.create();
                if(Log.isLoggable("FactoryPools", 2))
                    Log.v("FactoryPools", (new StringBuilder("Created new ")).append(obj.getClass()).toString());
            }
            // The flag is cleared on every handout, whether the object was reused or just created.
            if(obj instanceof FactoryPools.Poolable)
                ((FactoryPools.Poolable)obj).getStateVerifier().setReleased(false);
            return obj;
        }

        @Override
        public final boolean a(T obj)
        {
            // The flag is set before reset and before the object goes back, so it is marked
            // released before any later a() can return it again.
            if(obj instanceof FactoryPools.Poolable)
                ((FactoryPools.Poolable)obj).getStateVerifier().setReleased(true);
            resetter.reset(obj);
            // Returns the wrapped pool's answer unchanged; the object has already been reset even
            // when that answer is false.
            return pool.a(obj);
        }
        private final j.a_2<T> pool;
        private final FactoryPools.Factory<T> factory;
        private final FactoryPools.Resetter<T> resetter;

        FactoryPool(j.a_2<T> pool, FactoryPools.Factory<T> factory, FactoryPools.Resetter<T> resetter)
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

package com.torvator.ruru.common.tps;

import java.io.Closeable;

public class StoppableTpsQueue<T> extends SimpleTpsQueue<T> implements Closeable
{
    private volatile boolean aboutToStop = false;

    /**
     * Compared through the entry's equals in get.
     */
    private final Object POISON_PILL = new Object();

    public StoppableTpsQueue( Integer ratePerSecond )
    {
        super( ratePerSecond );
    }

    @Override
    public void add( T t ) throws QueueAboutToStopException
    {
        if ( aboutToStop )
        {
            throw new QueueAboutToStopException( "Queue about to stop and does not accept new entries." );
        }
        super.add( t );
    }

    /**
     * Obtaining entry from an empty and about to stop queue would throw an exception
     * @return entry
     */
    @Override
    public T get() throws InterruptedException, QueueAboutToStopException
    {
        // Checked before blocking, so a drained, stopped queue fails at once instead of waiting
        // forever.
        if ( ( super.size() == 0 ) && aboutToStop )
        {
            throw new QueueAboutToStopException( "Queue is empty and about to stop - nothing to get from it" );
        }
        T t = super.get();
        if ( t.equals( POISON_PILL ) )
        {
            // Put back for the next get, so every get after close ends.
            super.add( t );
            throw new QueueAboutToStopException( "Queue got a stop signal while waiting for entries" );
        }
        return t;
    }

    @Override
    public void close()
    {
        // Pill before flag, so a get already blocked in take wakes up. Entries added earlier are
        // still returned first. The pill stays in the queue, so it releases every blocked get.
        super.add( (T) POISON_PILL );
        aboutToStop = true;
    }
}

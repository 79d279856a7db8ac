/*
 * An unbounded blocking queue whose get paces delivery to about ratePerSecond items per second. A
 * shared atomic timestamp holds the slot of the last get. Each get takes an item, reserves the
 * next slot with getAndUpdate, then sleeps until that slot, so concurrent getters receive
 * successive slots. The constructor backdates the timestamp by one interval so the first get does
 * not wait.
 */
package com.torvator.ruru.common.tps;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class SimpleTpsQueue<T> implements TpsQueue<T>
{
    private Integer ratePerSecond = 1;
    private BlockingQueue<T> queue = new LinkedBlockingQueue<>();
    private AtomicLong atomicTimeOfLastGet;

    public SimpleTpsQueue( Integer ratePerSecond )
    {
        this.ratePerSecond = ratePerSecond;
        // Integer division: a rate of 3 gives a 333 ms interval, a rate over 1000 gives 0, and a
        // rate of 0 throws ArithmeticException.
        Long diffNeeded = 1000L/ratePerSecond;
        atomicTimeOfLastGet = new AtomicLong( ( System.nanoTime() - ( diffNeeded * 1000000 ) ) );
    }

    @Override
    public Integer getRatePerSecond()
    {
        return this.ratePerSecond;
    }

    @Override
    public void setRatePerSecond( Integer ratePerSecond )
    {
        // Only later gets use the new interval. The stored slot is not adjusted.
        this.ratePerSecond = ratePerSecond;
    }

    @Override
    public void add( T o )
    {
        queue.add( o );
    }

    @Override
    public int size()
    {
        return queue.size();
    }

    /**
     * Obtaining entry from an empty queue would block indefinitely
     * @return entry
     */
    @Override
    public T get() throws InterruptedException
    {
        T t = queue.take();
        Long waitTimeNeeded = 1000L/ratePerSecond;
        Long currentTime = System.nanoTime();
        // Returns the previous slot and stores the next one. With a 100 ms interval and the last
        // slot 40 ms ago, it stores now plus 60 ms. If the interval has already passed, it stores
        // now.
        Long lastGetTime = atomicTimeOfLastGet.getAndUpdate( operand -> {
            // convert nanoseconds to milliseconds
            Long lastWaitTime = ( currentTime - operand )/1000000L;
            if ( ( waitTimeNeeded - lastWaitTime ) > 0 )
            {
                // milliseconds to nanoseconds
                return currentTime + ( (waitTimeNeeded - lastWaitTime) * 1000000 );
            }
            return currentTime;
        } );

        // Elapsed time since the previous slot. It is negative when another getter reserved a
        // future slot: a slot 60 ms ahead gives a 160 ms sleep, matching the slot stored above.
        // Waits of 15 ms or less are skipped.
        Long diff = ( currentTime - lastGetTime )/1000000;
        if ( ( waitTimeNeeded - diff ) > 15 )
        {
            Thread.sleep( waitTimeNeeded - diff );
        }
        return t;
    }

}

/*
 * Interface for queues whose get paces delivery to getRatePerSecond items per second, as
 * SimpleTpsQueue does.
 */
package com.torvator.ruru.common.tps;

public interface TpsQueue<T>
{
    Integer getRatePerSecond();

    void setRatePerSecond( Integer ratePerSecond );

    void add( T t );

    int size();

    T get() throws InterruptedException;
}

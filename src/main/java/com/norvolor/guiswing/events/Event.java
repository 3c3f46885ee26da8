/*
 * Generic mutable holder that pairs an item with the operation, staleness flag, instance and event
 * name describing it. update overwrites those five fields in one call and returns the same object,
 * so one instance can be refilled and chained instead of rebuilt.
 */
package com.norvolor.guiswing.events;

public class Event<T> {
    private Operation operation;
    private boolean stale;
    private T item;
    private String instance;
    private String eventName;
    private long eventTime;

    public Event()
    {

    }

    /**
     * Replaces all five values, null included, and leaves eventTime as it was; it returns this so
     * the call can be chained.
     */
    public Event<T> update(Operation operation,
                    boolean stale,
                    T item,
                    String instance,
                    String eventName)
    {
        this.operation = operation;
        this.stale = stale;
        this.item = item;
        this.instance = instance;
        this.eventName = eventName;
        return this;
    }

    public Operation getOperation()
    {
        return operation;
    }

    public boolean isStale()
    {
        return stale;
    }

    public T getItem()
    {
        return item;
    }

    public String getEventName(){
        return eventName;
    }

    public String getInstance(){
        return instance;
    }

    public long getEventTime(){
        return eventTime;
    }

    @Override
    public String toString()
    {
        return "Event{" +
                "operation=" + operation +
                ", stale=" + stale +
                ", item=" + item +
                ", instance='" + instance + '\'' +
                ", eventName='" + eventName + '\'' +
                '}';
    }
}

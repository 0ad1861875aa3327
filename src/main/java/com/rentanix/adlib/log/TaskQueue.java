/*
 * Limits concurrent tasks with a pending list and a running list. enqueue adds a task and starts
 * one only while fewer than 5 are running, and HttpRequestTask calls runNext when it finishes,
 * starting the oldest pending task on a new thread.
 */
package com.rentanix.adlib.log;

import java.util.ArrayList;

/**
 * Task Queue
 */
public final class TaskQueue {

    private static TaskQueue instance; // Singleton instance
    /**
     * Package-visible so finishing tasks can remove themselves while holding this queue's lock.
     */
    ArrayList<Runnable> running; // Running tasks
    private ArrayList<Runnable> pending; // Pending tasks

    public TaskQueue() {
        pending = new ArrayList<Runnable>();
        running = new ArrayList<Runnable>();
    }

    public static TaskQueue getInstance() {
        if ( instance == null ) instance = new TaskQueue();
        return instance;
    }

    public final synchronized void enqueue(Runnable task) {
        pending.add(task);
        if ( running.size() < 5 ) runNext();
    }

    final synchronized void runNext() {
        Runnable task = null;
        synchronized(pending) {
            try {
                if (pending.isEmpty() == false) {
                    task = pending.get(0);
                    pending.remove(0);
                    if (task != null) {
                        running.add(task);
                        Thread t = new Thread(task);
                        t.start();
                    }
                }
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
                // Undoes the running entry when starting the thread runs out of memory.
                running.remove(task);
            }
        }
    }

}

/*
 * postRunnable stamps each task with an absolute due time and a sequence number under the lock,
 * queues it and wakes the worker. run waits on the same lock until the head is due, then runs it
 * outside the lock, so posting never waits for a running task.
 */
package com.syvitix.androidgvnu.mediapicker.utils;

import java.util.PriorityQueue;

/**
 * A thread that runs the tasks posted to it one at a time, in the order of their due times and,
 * for equal times, of posting. Tasks may be posted before the thread starts. It is a daemon, so a
 * task that never returns doesn't keep the process alive.
 */
public class DispatchQueue extends Thread {
    private final Object lock = new Object();
    private final PriorityQueue<Task> tasks = new PriorityQueue<Task>();
    private long posted;

    private static class Task implements Comparable<Task> {
        long time;
        long order;
        Runnable action;

        @Override
        public int compareTo(Task other) {
            return time != other.time ? Long.compare(time, other.time) : Long.compare(order, other.order);
        }
    }

    public DispatchQueue(String name) {
        super(name);
        setDaemon(true);
    }

    public void postRunnable(Runnable action, int delayMs) {
        Task task = new Task();
        // Wall clock time; a negative delay counts as 0.
        task.time = System.currentTimeMillis() + Math.max(delayMs, 0);
        task.action = action;
        synchronized (lock) {
            task.order = posted++;
            tasks.add(task);
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            Task task;
            synchronized (lock) {
                try {
                    // Rechecked after every wake, since notifyAll also fires for tasks not yet due
                    // and waits may wake spuriously.
                    while (tasks.isEmpty() || tasks.peek().time > System.currentTimeMillis()) {
                        if (tasks.isEmpty())
                            lock.wait();
                        else
                            lock.wait(Math.max(1, tasks.peek().time - System.currentTimeMillis()));
                    }
                } catch (InterruptedException x) {
                    // Interruption ends the thread; tasks still queued never run.
                    return;
                }
                task = tasks.poll();
            }
            try {
                // A failure is logged and the loop goes on, so one bad task doesn't stop the
                // queue.
                task.action.run();
            } catch (Throwable x) {
                Loggable.Error("Error in " + getName(), x);
            }
        }
    }
}

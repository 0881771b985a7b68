/*
 * Keeps elements in an ArrayList sorted by descending getPriority(), so index 0 always holds the
 * highest priority and equal priorities stay in arrival order. A one-permit fair semaphore
 * serialises offer, poll and take. When the list is empty, take waits on a separate monitor, and
 * offer wakes it with notifyAll after inserting. Only offer, add, poll and take go through the
 * semaphore; the other members read or change the list directly.
 */
package com.syvitix.androidgvnu.media.rtmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ReallyWorkingPriorityQueue<E> implements BlockingQueue<E> {
    /**
     * Every element must implement this. offer casts the new element and each element it scans to
     * it, so any other type makes offer throw ClassCastException.
     */
    public interface PriorityElement {
        public int getPriority();
    }

    /**
     * Ordered from highest priority at index 0 to lowest at the end; only offer, and add through
     * it, inserts.
     */
    private ArrayList<E> entries = new ArrayList<E>();
    private Object lock = new Object();
    /**
     * A single fair permit used as a mutex around list changes in offer, poll and take; waiting
     * threads get it in arrival order.
     */
    private Semaphore semaphore = new Semaphore(1, true);

    @Override
    public E element() {
        if (entries.size() == 0)
            throw new NoSuchElementException();
        return entries.get(0);
    }

    @Override
    public E peek() {
        if (entries.size() == 0)
            return null;
        return entries.get(0);
    }

    @Override
    public E poll() {
        // poll returns null at once on an empty queue instead of waiting as take does, and finally
        // gives the permit back even if remove throws.
        semaphore.acquireUninterruptibly();
        try {
            if (entries.size() == 0)
                return null;
            return entries.remove(0);
        } finally {
            semaphore.release();
        }
    }

    @Override
    public E remove() {
        if (entries.size() == 0)
            throw new NoSuchElementException();
        return entries.remove(0);
    }

    @Override
    public boolean addAll(Collection<? extends E> arg0) {
        return false;
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public boolean containsAll(Collection<?> arg0) {
        return entries.containsAll(arg0);
    }

    @Override
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return entries.iterator();
    }

    @Override
    public boolean removeAll(Collection<?> arg0) {
        return entries.removeAll(arg0);
    }

    @Override
    public boolean retainAll(Collection<?> arg0) {
        return entries.retainAll(arg0);
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public Object[] toArray() {
        return entries.toArray();
    }

    @Override
    public <T> T[] toArray(T[] arg0) {
        return entries.toArray(arg0);
    }

    @Override
    public boolean add(E arg0) {
        offer(arg0);
        return true;
    }

    @Override
    public boolean contains(Object arg0) {
        return entries.contains(arg0);
    }

    @Override
    public int drainTo(Collection<? super E> arg0) {
        return 0;
    }

    @Override
    public int drainTo(Collection<? super E> arg0, int arg1) {
        return 0;
    }

    @Override
    public boolean offer(E arg0) {
        // If the thread is interrupted while waiting for the permit, the permit is still taken
        // uninterruptibly and the interrupt flag is set again. The insert is never lost, and the
        // caller can still see the interrupt.
        try {
            semaphore.acquire();
        } catch (Exception x) {
            semaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
        int priority = ((PriorityElement) arg0).getPriority();

        boolean added = false;
        // Scan from the tail toward the head and insert just after the first element with greater
        // or equal priority. For example, priorities [9,5,3] with a new 5: i=2 sees 3, then i=1
        // sees 5 and inserts at 2, giving [9,5,5,3]. A new 10 reaches i=0, where 9 < 10, and goes
        // to the front.
        for (int i = entries.size() - 1; i >= 0; i--) {
            int ip = ((PriorityElement) entries.get(i)).getPriority();
            if (ip == priority) {
                entries.add(i + 1, arg0);
                added = true;
                break;
            } else if (ip > priority) {
                entries.add(i + 1, arg0);
                added = true;
                break;
            } else if (i == 0 && ip < priority) {
                entries.add(0, arg0);
                added = true;
                break;
            }
        }

        // Reached only with an empty list, since a non-empty scan always inserts by i=0.
        if (!added)
            entries.add(arg0);
        // Wakes every thread blocked in take; each loops back to compete for the permit, and only
        // the first finds the new element.
        synchronized (lock) {
            lock.notifyAll();
        }
        semaphore.release();
        return true;
    }

    @Override
    public boolean offer(E arg0, long arg1, TimeUnit arg2)
            throws InterruptedException {
        return false;
    }

    @Override
    public E poll(long arg0, TimeUnit arg1) throws InterruptedException {
        return null;
    }

    @Override
    public void put(E arg0) throws InterruptedException {
    }

    @Override
    public int remainingCapacity() {
        return 0;
    }

    @Override
    public boolean remove(Object arg0) {
        return false;
    }

    @Override
    public E take() throws InterruptedException {
        // Each pass takes the permit with an interruptible acquire. An InterruptedException from
        // acquire or wait reaches the caller, and that is how a blocked take ends.
        while (true) {
            semaphore.acquire();
            if (entries.size() > 0) {
                E e = entries.remove(0);
                semaphore.release();
                return e;
            }
            // block: the permit is given back only while holding the lock, so an offer cannot
            // notify before this thread is waiting.
            synchronized (lock) {
                semaphore.release();
                lock.wait();
            }
        }
    }
}

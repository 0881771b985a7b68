/*
 * A ring buffer of 16-bit audio samples passed from a writer to a reader that blocks until enough
 * samples exist. Both sides copy in one or two pieces, wrapping to index 0 and counting loops.
 * write holds readLock throughout; read holds it only while checking availability and waiting.
 */
package com.syvitix.androidgvnu.media.rtmp;

public class AudioBuffer {
	
	private short[] buffer;
	/**
	 * Loop counts let read tell a full buffer from an empty one when the positions are equal.
	 */
	private int readPos, writePos, readLoops, writeLoops;
	
	private Object readLock = new Object();
	/**
	 * needed is the waiting reader's shortfall; neededDone counts samples written since it began
	 * waiting.
	 */
	private int needed = 0, neededDone = 0;
	
	public AudioBuffer(int bufferSize) {
		buffer = new short[bufferSize];
	}
	
	public void write(short[] b, int len) {
		synchronized (readLock) {
		// Strict less-than sends a write ending exactly at the array end to the wrap branch: size
		// 8, writePos 5, len 3 gives p1 3, p2 0, writePos 0.
		if (writePos+len < buffer.length) {
			System.arraycopy(b, 0, buffer, writePos, len);
			writePos += len;
		}
		else {
			int p1 = buffer.length - writePos;
			int p2 = len - p1;
			System.arraycopy(b, 0, buffer, writePos, p1);
			System.arraycopy(b, p1, buffer, 0, p2);			
			writePos = p2;
			writeLoops++;
		}
		
		if (needed > 0) neededDone += len;
		// With no reader waiting, needed is 0, so this holds and the notify wakes nobody.
		if (neededDone >= needed) {
			synchronized (readLock) { readLock.notify(); }
			needed = 0;
			neededDone = 0;
		}
		}
	}
	
	public void read(short[] b) {
		synchronized (readLock) {
			// Samples written and not yet read, counting the loops the writer is ahead.
			int available = (writeLoops - readLoops) * buffer.length + writePos - readPos;
			if (available < b.length) waitForData(b.length - available);
		}
		if (readPos+b.length < buffer.length) {
			System.arraycopy(buffer, readPos, b, 0, b.length);
			readPos += b.length;
		}
		else {
			int p1 = buffer.length - readPos;
			int p2 = b.length - p1;
			System.arraycopy(buffer, readPos, b, 0, p1);
			System.arraycopy(buffer, 0, b, p1, p2);
			readPos = p2;
			readLoops++;
		}
	}
	
	// blocks the reader until the writer has supplied len more samples
	private void waitForData(int len) {
		synchronized (readLock) {
			needed = len;
			neededDone = 0;
			// wait releases readLock so write can run; the loop re-checks after each wakeup.
			try { while (needed > 0 && neededDone < needed) readLock.wait(); }
			catch (Exception e) {}
			needed = 0;
			neededDone = 0;
		}
	}

}

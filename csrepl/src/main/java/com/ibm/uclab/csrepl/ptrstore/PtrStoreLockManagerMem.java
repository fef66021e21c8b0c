/*
 * Guards pointer-store entries with a fixed table of 16 reentrant locks. UUID keys, page numbers
 * and raw indexes are all reduced to a slot in the same table, so an id and a page with equal
 * indexes contend for one lock. Each unlock call must come from the thread that locked that slot.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PtrStoreLockManagerMem implements PtrStoreLockManager2 {
	private static final int LOCK_BITS = 4;
	/**
	 * 1<<4 gives 16 slots, indexed 0 to 15.
	 */
	private static final int LOCK_COUNT = 1<<LOCK_BITS;
	private static final int PAGE_BITS = 16;

	private final Lock[] locks  = new ReentrantLock[LOCK_COUNT];
	
	public PtrStoreLockManagerMem() {
		for (int i = 0; i < locks .length; i++) {
			locks [i] = new ReentrantLock();
		}
	}
	
	@Override
	public void lockById(UUID id) {
		// Reentrant, so the holding thread may lock the same slot again, and it needs one unlock
		// per lock.
		getLockByID(id).lock();
	}
	
	@Override
	public void unlockById(UUID id) {
		// ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread does
		// not hold this slot.
		getLockByID(id).unlock();
	}
	
	@Override
	public void lockByPage(int page) {
		getLockByPage(page).lock();
	}
	
	@Override
	public void unlockByPage(int page) {
		getLockByPage(page).unlock();
	}
	
	@Override
	public int getLockIndexById(UUID id) {
		// Example: a most-significant word whose top hex digit is A, shifted right by 60, gives
		// index 10.
		long msb = id.getMostSignificantBits();
		// the top LOCK_BITS bits of the UUID select the lock
		return (int) (msb>>>(Long.SIZE-LOCK_BITS));
	}
	
	@Override
	public int getLockIndexByPage(int page) {
		// Keeps the top 4 of 16 page bits, so page 12288 (0x3000) >>> 12 gives slot 3, and pages 0
		// to 65535 map to 0 to 15.
		return page>>>(PAGE_BITS-LOCK_BITS);
	}
	
	@Override
	public void lockByLockIndex(int lockIndex) {
		getLockByIndex(lockIndex).lock();
	}
	
	@Override
	public void unlockByLockIndex(int lockIndex) {
		getLockByIndex(lockIndex).unlock();
	}
	
	/**
	 * No work, since the constructor creates every lock.
	 */
	@Override
	public void start() {
	}
	
	@Override
	public void stop() {
	}
	
	private Lock getLockByID(UUID id) {
		return locks[getLockIndexById(id)];
	}

	private Lock getLockByPage(int page) {
		return locks[getLockIndexByPage(page)];
	}
	
	private Lock getLockByIndex(int index) {
		return locks[index];
	}
	
}

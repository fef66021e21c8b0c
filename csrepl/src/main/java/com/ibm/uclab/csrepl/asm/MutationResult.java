/*
 * Write-once slot pairing a mutation id with its outcome. setResult may be called once, even with
 * null, and getResult throws until then.
 */
package com.ibm.uclab.csrepl.asm;

import java.util.UUID;

/**
 * Result of a mutation; it can be set only once.
 */
class MutationResult {
	private final UUID id;
	private boolean done;
	private UUID result;
	MutationResult(Mutation m) {
		this.id = m.getId();
	}
	UUID getId() {
		return this.id;
	}
	/**
	 * Matches by id only.
	 */
	boolean isFor(Mutation m) {
		return this.id.equals(m.getId());
	}
	boolean isDone() {
		return this.done;
	}
	UUID getResult() {
		if (!this.done) {
			throw new IllegalStateException("not done");
		}
		return this.result;
	}
	void setResult(UUID result) {
		if (this.done) {
			throw new IllegalStateException("result set");
		}
		done = true;
		this.result = result;
	}
}

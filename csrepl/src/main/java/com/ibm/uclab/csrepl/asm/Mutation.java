/*
 * Represents one change to the value held for an artifact set and converts it to and from UTF-8
 * JSON. The factories give each new mutation a random id. fromJSON checks the four always-required
 * properties and parses the UUID and op strings. It leaves the per-op checks to the constructor,
 * rewrapping that constructor's NullPointerException as a JSONException. toJSON and toBytes write
 * the same property names back and omit expected and update when null, so parsing that output
 * yields the same field values.
 */
package com.ibm.uclab.csrepl.asm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A change to the value stored for an artifact set, serialized as JSON.
 */
class Mutation {
	/**
	 * Each constant's name is written as the "op" string and parsed back with valueOf, so renaming
	 * a constant makes JSON that uses the old name unreadable.
	 */
	enum Op {
		COMPARE_AND_SET,
		COMPARE_AND_REMOVE,
		SET,
		REMOVE
	}
	private final UUID id;
	private final UUID originatorId;
	private final Op op;
	private final UUID asid;
	/**
	 * Left null unless supplied; the constructor requires it only for COMPARE_AND_REMOVE.
	 */
	private final UUID expected;
	/**
	 * Required by COMPARE_AND_SET and SET; the remove factories always leave it null.
	 */
	private final UUID update;
	static Mutation fromBytes(byte[] bytes) throws IOException {
		// Decoding as UTF-8 matches toBytes, and JSON errors surface as an IOException with the
		// JSONException as its cause.
		final String json = new String(bytes, "UTF-8");
		try {
			return fromJSON(json);
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
	}
	static Mutation fromJSON(String json) throws JSONException {
		final JSONObject jobj = new JSONObject(json);
		if (!jobj.has("id")) {
			throw new JSONException("Missing 'id' property");
		}
		if (!jobj.has("originatorId")) {
			throw new JSONException("Missing 'originatorId' property");
		}
		if (!jobj.has("op")) {
			throw new JSONException("Missing 'op' property");
		}
		if (!jobj.has("asid")) {
			throw new JSONException("Missing 'asid' property");
		}
		// Conversion starts only after all four required keys are known to be present, so a
		// missing key is reported before any value is parsed.
		final UUID id = toUUID("id", jobj.getString("id"));
		final UUID peerId = toUUID("originatorId", jobj.getString("originatorId"));
		final Op op = toOp("op", jobj.getString("op"));
		final UUID asid = toUUID("asid", jobj.getString("asid"));
		UUID expected = null;
		if (jobj.has("expected")) {
			expected = toUUID("expected", jobj.getString("expected"));
		}
		UUID update = null;
		if (jobj.has("update")) {
			update = toUUID("update", jobj.getString("update"));
		}
		try {
			return new Mutation(id, peerId, op, asid, expected, update);
		}
		catch (NullPointerException e) {
			// The constructor's NullPointerException message is the field name, for example
			// "update" for a SET without an update, so this reports which property the op needed.
			throw (JSONException)new JSONException("Mising property '" + e.getMessage() + "' required by op '" + op + "'").initCause(e);
		}
	}
	static Mutation compareAndSet(UUID asid, UUID originatorId, UUID expected, UUID update) {
		final UUID id = UUID.randomUUID();
		return new Mutation(id, originatorId, Op.COMPARE_AND_SET, asid, expected, update);
	}
	static Mutation compareAndRemove(UUID asid, UUID originatorId, UUID expected) {
		final UUID id = UUID.randomUUID();
		return new Mutation(id, originatorId, Op.COMPARE_AND_REMOVE, asid, expected, null);
	}
	static Mutation set(UUID asid, UUID originatorId, UUID update) {
		final UUID id = UUID.randomUUID();
		return new Mutation(id, originatorId, Op.SET, asid, null, update);
	}
	static Mutation remove(UUID asid, UUID originatorId) {
		final UUID id = UUID.randomUUID();
		return new Mutation(id, originatorId, Op.REMOVE, asid, null, null);
	}
	/**
	 * A malformed string such as "abc" becomes a JSONException that names the property.
	 */
	private static UUID toUUID(String prop, String s) throws JSONException {
		if (s == null) {
			return null;
		}
		try {
			return UUID.fromString(s);
		}
		catch (IllegalArgumentException e) {
			throw (JSONException)new JSONException("Invalid ID in '" + prop + "': " + s).initCause(e);
		}
	}
	private static Op toOp(String prop, String s) throws JSONException {
		if (s == null) {
			return null;
		}
		try {
			return Op.valueOf(s);
		}
		catch (IllegalArgumentException e) {
			throw (JSONException)new JSONException("Invalid Op in '" + prop + "': " + s).initCause(e);
		}
	}
	Mutation(UUID id, UUID originatorId, Op op, UUID asid, UUID expected, UUID update) {
		if (id == null) {
			throw new NullPointerException("id");
		}
		if (originatorId == null) {
			throw new NullPointerException("originatorId");
		}
		if (op == null) {
			throw new NullPointerException("op");
		}
		if (asid == null) {
			throw new NullPointerException("asid");
		}
		// COMPARE_AND_SET and SET need update, COMPARE_AND_REMOVE needs expected, and REMOVE needs
		// neither; values an op does not need are still stored as given.
		switch (op) {
		case COMPARE_AND_SET:
			if (update == null) {
				throw new NullPointerException("update");
			}
			break;
		case COMPARE_AND_REMOVE:
			if (expected == null) {
				throw new NullPointerException("expected");
			}
			break;
		case SET:
			if (update == null) {
				throw new NullPointerException("update");
			}
			break;
		case REMOVE:
			break;
		}
		this.id = id;
		this.originatorId = originatorId;
		this.op = op;
		this.asid = asid;
		this.expected = expected;
		this.update = update;
	}
	public UUID getId() {
		return id;
	}
	public UUID getOriginatorId() {
		return originatorId;
	}
	public Op getOp() {
		return op;
	}
	public UUID getAsid() {
		return asid;
	}
	public UUID getExpected() {
		return expected;
	}
	public UUID getUpdate() {
		return update;
	}
	/**
	 * Any JSONException is rethrown unchecked, so callers of toJSON and toBytes need not handle
	 * it.
	 */
	String toJSON() {
		try {
			final JSONObject jobj = new JSONObject();
			jobj.put("id", id.toString());
			jobj.put("originatorId", originatorId.toString());
			jobj.put("op", op.toString());
			jobj.put("asid", asid.toString());
			if (expected != null) {
				jobj.put("expected", expected.toString());
			}
			if (update != null) {
				jobj.put("update", update.toString());
			}
			return jobj.toString();
		}
		catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	byte[] toBytes() {
		try {
			return toJSON().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}

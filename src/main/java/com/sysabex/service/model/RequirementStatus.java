/*
 * Requirement states mapped to fixed integer codes: Unknown is -1, and Pending through Failed are
 * 0 to 3, read back through toInt.
 */
package com.sysabex.service.model;

public enum RequirementStatus {
	Unknown(-1),
	Pending(0),
	InProgress(1),
	Passed(2),
	Failed(3)
	;

	private final int _value;

	private RequirementStatus(int value) {
		_value = value;
	}

	public int toInt() {
		return _value;
	}
}

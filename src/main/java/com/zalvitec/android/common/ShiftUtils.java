/*
 * Integer offset helpers: applyShift subtracts 3 for shift 0, adds 3 for shift 2, and returns any
 * other value unchanged.
 */
package com.zalvitec.android.common;

public class ShiftUtils {
	public static int shiftForward(int unshifted, int shift) {
		return applyShift(unshifted, shift);
	}

	public static int shiftBackward(int shifted, int shift) {
		return applyShift(shifted, shift);
	}

	public static int applyShift(int value, int shift) {
		switch (shift) {
			case 0:
				// Case 0 falls through into the return below, so applyShift(10, 0) yields 7.
				value -= 3;
			case 1:
			default:
				return value;
			case 2:
		}
		value += 3;
		return value;
	}
}

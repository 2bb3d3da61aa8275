package com.pelmelio.huicat.ui.adapter;

/**
 * Wheel adapter for the whole numbers from minValue to maxValue.
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public String getItem(int index) {
		// An index outside the range returns null; for 1..3, index 3 gives null.
		if (index >= 0 && index < getItemsCount()) {
			return String.valueOf(minValue + index);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		// Both ends are included, so 1900..2100 gives 201 items.
		return maxValue - minValue + 1;
	}

	/**
	 * The longer of the texts of the two ends, e.g. 4 for 1900..2100.
	 */
	@Override
	public int getMaximumLength() {
		// Text lengths are compared because a negative minimum can be the longer one; -10..5 gives
		// 3.
		return Math.max(String.valueOf(maxValue).length(), String.valueOf(minValue).length());
	}
}

/*
 * Maps each supported split method to its name, the lowest database version recorded for it, and a
 * connector plugin name formed by prefixing "teradata-". For example, split.by.hash gives
 * "teradata-split.by.hash".
 */
package com.wellerix.connector.teradata.imports;

public enum InputMethod {
	SPLIT_BY_PARTITION("split.by.partition", "13.00"),
	SPLIT_BY_HASH("split.by.hash", "13.00"),
	SPLIT_BY_VALUE("split.by.value", "13.00"),
	SPLIT_BY_AMP("split.by.amp", "14.10"),
	INTERNAL_FASTEXPORT("internal.fastexport", "13.00"),
	UNKNOWN_INPUT_METHOD("UNKNOWN", "N/A");

	private final String inputMethodName;
	private final String minimalDbVersion;

	InputMethod(String inputMethodName, String minimalDbVersion) {
		this.inputMethodName = inputMethodName;
		this.minimalDbVersion = minimalDbVersion;
	}

	public String getInputMethodName() {
		return inputMethodName;
	}

	public String getMinimalDbVersion() {
		return minimalDbVersion;
	}

	public String getCorrespondingTDCHPluginName() {
		return "teradata-" + inputMethodName;
	}

	/**
	 * Matches names exactly and case-sensitively. Any unmatched name, null included, returns
	 * UNKNOWN_INPUT_METHOD instead of throwing.
	 */
	public static InputMethod fromName(String inputMethodName) {
		for (InputMethod inputMethod : InputMethod.values()) {
			if (inputMethod.getInputMethodName().equals(inputMethodName)) {
				return inputMethod;
			}
		}

		return UNKNOWN_INPUT_METHOD;
	}

	@Override
	public String toString() {
		return inputMethodName;
	}
}

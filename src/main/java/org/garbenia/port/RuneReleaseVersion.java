/*
 * Parses release tags such as "v1.2.3-rc.1+build.5" into three numeric core parts and a list of
 * pre-release identifiers, and orders them by semantic-version precedence. parse throws
 * IllegalArgumentException on any malformed input, so an instance always holds a well-formed
 * version. compareTo relies on that, because its numeric comparison assumes there are no leading
 * zeros.
 */
package org.garbenia.port;

final class RuneReleaseVersion implements Comparable<RuneReleaseVersion> {
	final long[] core = new long[3];
	String[] pre = new String[0];

	static RuneReleaseVersion parse(String text) {
		if (text == null || text.length() == 0 || text.length() > 96) {
			throw new IllegalArgumentException("Invalid version");
		}
		// The split limit of -1 keeps an empty trailing piece, so "1.0.0+" yields empty metadata
		// that identifiers() rejects. Metadata is checked but discarded, so it never affects
		// ordering.
		String[] parts = (text.startsWith("v") ? text.substring(1) : text).split("\\+", -1);
		if (parts.length > 2) {
			throw new IllegalArgumentException("Invalid metadata");
		}
		if (parts.length == 2) {
			identifiers(parts[1], false);
		}
		String core = parts[0];
		int dash = core.indexOf('-');
		RuneReleaseVersion result = new RuneReleaseVersion();
		if (dash >= 0) {
			result.pre = identifiers(core.substring(dash + 1), true);
			core = core.substring(0, dash);
		}
		String[] numbers = core.split("\\.", -1);
		if (numbers.length != 3) {
			throw new IllegalArgumentException("Invalid core");
		}
		for (int i = 0; i < 3; ++i) {
			if (!numbers[i].matches("0|[1-9][0-9]*")) {
				throw new IllegalArgumentException("Invalid number");
			}
			// A digit string too large for a long makes parseLong throw NumberFormatException,
			// which is itself an IllegalArgumentException.
			result.core[i] = Long.parseLong(numbers[i]);
			if (result.core[i] > 0xffffffffL) {
				throw new IllegalArgumentException("Overflow");
			}
		}
		return result;
	}

	private static String[] identifiers(String value, boolean numericRule) {
		String[] parts = value.split("\\.", -1);
		for (String part : parts) {
			if (!part.matches("[0-9A-Za-z-]+")
					|| (numericRule && part.matches("[0-9]+") && part.length() > 1 && part.startsWith("0"))) {
				throw new IllegalArgumentException("Invalid identifier");
			}
		}
		return parts;
	}

	@Override
	public int compareTo(RuneReleaseVersion other) {
		for (int i = 0; i < 3; ++i) {
			if (core[i] != other.core[i]) {
				return Long.compare(core[i], other.core[i]);
			}
		}
		if (pre.length == 0 || other.pre.length == 0) {
			// A release outranks any pre-release with the same core, so 1.0.0 sorts after
			// 1.0.0-alpha.
			return pre.length == 0 ? (other.pre.length == 0 ? 0 : 1) : -1;
		}
		for (int i = 0; i < Math.min(pre.length, other.pre.length); ++i) {
			String left = pre[i], right = other.pre[i];
			if (left.equals(right)) {
				continue;
			}
			boolean leftNumeric = left.matches("[0-9]+");
			boolean rightNumeric = right.matches("[0-9]+");
			if (leftNumeric != rightNumeric) {
				return leftNumeric ? -1 : 1;
			}
			// Leading zeros are rejected, so the longer numeric identifier is the larger one:
			// rc.10 sorts after rc.2 by length alone.
			if (leftNumeric && left.length() != right.length()) {
				return Integer.compare(left.length(), right.length());
			}
			return left.compareTo(right);
		}
		return Integer.compare(pre.length, other.pre.length);
	}
}

package ru.almedor.api;

final class Version {
	private static final int RELEASE = 0;
	private static final int VERSION = 1;
	private static final int SUBVERSION = 3;
	private static final int FIX = 5;
	private static final int BUILD = 72;
	private static final String SUFFIX = "beta3";

	static String version() {
		String version = String.format("%d.%d", RELEASE, VERSION);

		if (SUBVERSION != 0) {
			version += "." + SUBVERSION;
		}
		if (FIX != 0) {
			version += "." + FIX;
		}
		if (!SUFFIX.isEmpty()) {
			version += "-" + SUFFIX;
		}

		return version;
	}

	static String build() {
		return BUILD + "";
	}

	static String fullVersion(String tag) {
		return String.format("%s version %s build %s", tag, version(), build());
	}
}

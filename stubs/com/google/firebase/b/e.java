package com.google.firebase.b;

/**
 * Stand-in for Firebase Remote Config's settings; a_2 is its builder (a(developerMode), a() build).
 */
public class e {
	final boolean developerMode;

	e(boolean developerMode) {
		this.developerMode = developerMode;
	}

	public static class a_2 {
		private boolean developerMode;

		public a_2 a(boolean developerMode) {
			this.developerMode = developerMode;
			return this;
		}

		public e a() {
			return new e(developerMode);
		}
	}
}

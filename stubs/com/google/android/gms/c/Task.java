package com.google.android.gms.c;

/**
 * Stand-in for Play Services' task, already finished: a listener added later is called at once
 * with the result or the failure.
 */
public class Task<T> {
	private final T result;
	private final Exception failure;

	public Task(T result, Exception failure) {
		this.result = result;
		this.failure = failure;
	}

	public Task<T> a(b_2<T> listener) {
		if (failure == null) {
			listener.a(result);
		}
		return this;
	}

	public Task<T> a(a_2 listener) {
		if (failure != null) {
			listener.a(failure);
		}
		return this;
	}
}

/*
 * Contract for a cancelable task whose result can be awaited, cancelled or fetched.
 */
package com.melrenia.app.cropimage;

import java.util.concurrent.ExecutionException;

public interface Cancelable<T>{
	void await() throws InterruptedException;
	boolean requestCancel();
	T get() throws InterruptedException, ExecutionException;
}

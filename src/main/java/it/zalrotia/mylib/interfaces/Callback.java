/*
 * A one-method callback that takes a value of type T.
 */
package it.zalrotia.mylib.interfaces;

public interface Callback<T> {

	void run(T t);

}

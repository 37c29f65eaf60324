package it.zalrotia.andlib;

/**
 * Receives the outcome of a background load, always on the UI thread.
 */
public interface DataHandler<T> {

	/**
	 * @param data the loaded data, or null when the load failed
	 */
	void receive(T data);

	/**
	 * The load did not run.
	 * 
	 * @param cause why, possibly null
	 */
	void cancel(Exception cause);

}

package it.zalrotia.andlib.bean;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;

/**
 * Populate CacheBean
 * 
 * Wrapper for bean in cache: the receiver keeps the reference of the keys while instantiated,
 * so it checks that only the correct response will be populated
 * 
 * Once the object is released also the receiver got killed and the check will do nothing.
 *
 */
public abstract class CacheBean<T>{

	public CacheBean(View view) {
		// The view is required because populate and postPopulate use it without checks.
		if (view == null) throw new NullPointerException();
		this.view = view;	
	}
	
	/**
	 * Sets the current key checked by the receivers
	 * @param key
	 */
	public void setKey(Object key) {
		currentKey = key;	
	}
	
	/**
	 * @return item from the last populate, null if never populated
	 */
	public T getItem() {
		return currentItem;
	}

	/**
	 * @return args saved from the last populate
	 */
	public Object[] getArgs() {
		return args;
	}
	
	public ResultReceiver getReceiver() {
		return getReceiver(new Handler());
	}
	
	public ResultReceiver getReceiver(Handler handler) {
		// The receiver captures the key current at creation; a later setKey makes its results
		// ignored.
		return new CacheReceiver(currentKey, handler);
	}
	
	/**
	 * Posts the population to the view's queue
	 * @param item
	 */
	public void postPopulate(final T item) {
		postPopulate(item, new Object[0]);
	}

	/**
	 * Posts the population to the view's queue
	 * @param item
	 * @param args
	 */
	public void postPopulate(final T item, final Object... args) {
		// Runs populate on the UI thread via the view's queue, so it may be called from a
		// background thread.
		view.post(new Runnable() {
			@Override
			public void run() { populate(item, args); }
		});
	}
	
	/**
	 * Saves the item and populates the view
	 * @param item
	 */
	public void populate(T item) {
		populate(item, new Object[0]);
	}
	
	/**
	 * Saves the item and the args and populates the view
	 * @param item
	 * @param args
	 */
	public void populate(T item, Object... args) {
		// Args and item are saved before onPopulate so the subclass can read them through
		// getItem/getArgs.
		this.args = args;
		currentItem = item;
		onPopulate(view, item, args);
	}
	
	/**
	 * Implement here the population of the view
	 * @param view
	 * @param item
	 * @param args
	 */
	protected void onPopulate(View view, T item, Object[] args) {
		throw new RuntimeException("Not implemented");
	}

	/**
	 * Implementare qui la lettura in servizi con receiver
	 * @param view
	 * @param data
	 */
	protected void onReceive(View view, Bundle data) {
		throw new RuntimeException("Not implemented");
	}

	protected void onReceiveFailure(View view) {
		// do nothing
	}
	
	private class CacheReceiver extends ResultReceiver {
		public CacheReceiver(Object key, Handler handler) {
			super(handler);
			receiverKey = key;
		}
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// A null current key accepts every result; otherwise only the receiver made for the
			// current key delivers, dropping stale responses.
			if(currentKey == null || currentKey.equals(receiverKey)) {
				// RESULT_CANCELED is the only code treated as failure; every other code goes to
				// onReceive.
				if(resultCode == Activity.RESULT_CANCELED) {
					onReceiveFailure(view);
				} else {
					onReceive(view, resultData);
				}
			}
		}
		
		Object receiverKey = null;
	}
	
	/**
	 * @return view with the given id inside the bean's view
	 */
	protected <E extends View> E findView(int res) { return view.findViewById(res); }
	
	private View view;					// item view
	private Object currentKey = null;	// current key in cache for the bean
	private T currentItem = null;		// current item
	private Object[] args = null;		// saved params updated on each populate
}

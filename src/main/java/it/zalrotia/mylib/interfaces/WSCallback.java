package it.zalrotia.mylib.interfaces;

import it.zalrotia.mylib.control.Profile;

/**
 * Callback per le chiamate di servizio (loaders)
 * 
 */
public abstract class WSCallback<T> {

	/**
	 * No-op callback for callers that need to pass a callback but ignore the result.
	 */
	public static class Empty<T> extends WSCallback<T> {

		@Override
		protected void onResponse(int statusCode, T response) {
		}

		@Override
		protected void onError(String errorMessage) {

		}

	}

	/**
	 * In caso di successo
	 * 
	 * @param statusCode
	 *            l'http status code della risposta
	 * @param bean
	 *            il bean caricato
	 */
	public void sendResponse(int statusCode, T bean) {
		onResponse(statusCode, bean);
	}

	/**
	 * In caso di successo quando non serve l'http status code
	 * 
	 * @param bean
	 *            il bean caricato
	 */
	public void sendResponse(T bean) {
		// Passes 0 as status code, meaning it is not available.
		onResponse(0, bean);
	}

	/**
	 * In caso di successo
	 * 
	 * @param statusCode
	 *            l'http status code della risposta, 0 se non disponibile
	 * @param response
	 *            il bean caricato
	 */
	protected abstract void onResponse(int statusCode, T response);

	/**
	 * Callback in caso di errore
	 */
	public void sendError() {
		// Passes a null message, so onError implementations must handle null.
		onError(null);
	}

	/**
	 * Callback in caso di errore
	 */
	public void sendError(String errorMessage) {
		onError(errorMessage);
	}

	/**
	 * Callback in caso di errore
	 */
	public void sendError(int errorMessageId) {
		// The id is resolved through the application's resources, so it must be a valid string
		// resource id.
		onError(Profile.getApp().getString(errorMessageId));
	}

	protected abstract void onError(String errorMessage);

	/**
	 * Callback in caso not modified
	 */
	protected void onNotModified() {

	}

	public void sendNotModified() {
		onNotModified();
	}

}

package com.ez.ezsource.connection.zkbridge.project.sso;

/**
 * Runs an HTTP request to the Mainframe Projects service.
 */
public interface HttpRequestRunnable {

	/**
	 * @param url  the request's URL
	 * @param body the JSON body to POST; null for a GET
	 * @return the response text
	 */
	Object runRequest(String url, String body) throws Exception;
}

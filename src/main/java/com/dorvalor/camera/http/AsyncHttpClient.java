package com.dorvalor.camera.http;

/**
 * Shared client object held by BaseActivity and BaseFragment. Requests themselves are made by
 * CacheRequest.
 */
public class AsyncHttpClient {

	public AsyncHttpClient() {
	}
}

package com.quarozo.Karlstadsbuss.core.http;

public interface OnCacheFetchedListener<T>{
	/**
	 * What method should be called when results are ready to be used
	 * @param parsedObject the already parsed response
	 */
	public void onCachedDataFetched(Response<T> parsedObject);

}

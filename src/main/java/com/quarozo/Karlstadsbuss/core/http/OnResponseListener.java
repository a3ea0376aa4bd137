package com.quarozo.Karlstadsbuss.core.http;

import se.cytatia.bim.http.SHError;

/**
 * OnResponseListener
 * <p/>
 * Interface for communication between classes using Communicator
 * onSuccess or onFailure contains the value the caller is interested in, passed using generic.
 */
public interface OnResponseListener<T> {
    /**
     * The method in implementation class which is called when we have some data to drop off at him.
     * <p/>
     * onSuccess are passed an object of type T giving us a chance to receive the response in a type
     * suitable for the particular method used.
     *
     * @param parsedResult : response from the server already parsed into a Response object.
     */
    public void onDataSuccess(Response<T> parsedResult);

    /**
     * The method in implementation class which is called if we have a logical or networking issue
     *
     * @param error : the error containing the label and detail label
     */
    public void onDataFailure(SHError error);

}

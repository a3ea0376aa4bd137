package com.quarozo.Karlstadsbuss.core.http;

import java.util.HashMap;

/**
 * CommunicatorParams
 * <p/>
 * Class taking care of the parameters we will send to the server
 */
public class CommunicatorParams {
    private MethodType type;
    private HashMap<String, String> params;

    public CommunicatorParams(String type) {
        this.type = new MethodType("", type);
        this.params = new HashMap<String, String>();
    }

    public CommunicatorParams(String type, HashMap<String, String> paramsList) {
        this.type = new MethodType("", type);
        this.params = paramsList;
    }

    public MethodType getType() {
        return this.type;
    }

    public HashMap<String, String> getParams() {
        return this.params;
    }

}

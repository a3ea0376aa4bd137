package com.quarozo.Karlstadsbuss.core.http;

import java.util.ArrayList;

/**
 * Class used to pack all types of parsed data as well as raw data
 */
public class Response <T>{
    private ArrayList<T> parsedList;
    private T parsedObject;
    private String rawData;
    private boolean cacheTagOnly = false;

    public Response(T parsedObject) {
        this.parsedObject = parsedObject;
    }

    /**
     * This constructor is for creating cache keys only
     */
    private Response(String rawData) {
        this.rawData = rawData;
        this.cacheTagOnly = true;
    }

    public Response(String rawData, T parsedObject) {
        this.rawData = rawData;
        this.parsedObject = parsedObject;
    }

    public Response(String rawData, ArrayList<T> parsedList) {
        this.rawData = rawData;
        this.parsedList = parsedList;
    }

    public Response(ArrayList<T> parsedList) {
        this.parsedList = parsedList;
    }

    /**
     * This method should be used for creating cache keys only
     * @nullable rawData
     * @return a cache tag key response
     */
    public static <T> Response<T> createCacheTagOnlyResponse(String rawData) {
        return new Response<T>(rawData);
    }

    public ArrayList<T> getParsedList() {
        return parsedList;
    }

    public T getParsedObject() {
        return parsedObject;
    }

    public String getRawData() {
        return rawData;
    }

    public boolean isCacheTagOnly() {
        return cacheTagOnly;
    }
}

package com.pelrorio.superapp.base;

/**
 * The part of a backend answer that every answer has.
 */
public class DataResponse {
    /**
     * There is no setter, so code can read this but not set it.
     */
    private String statusCode;

    public String getStatusCode() {
        return statusCode;
    }
}

/*
 * Callback contract that hands a finished request's response text back.
 */
package com.gallazo.band.http;

public interface RequestTaskInterface {
    void postExecute(String response);
}

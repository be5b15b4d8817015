/*
 * Stand-in for the networking library's entry point (the library is not served by a reachable
 * registry). Only what the app calls: post(url), which starts a form POST request builder.
 */
package com.androidnetworking;

public class AndroidNetworking {
    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}

// Stand-in for the in-app billing helper's IabResult (Google Play billing, which can't be had here):
// the outcome of a billing call, with the members the app calls.
package com.quanetia.trainchinese.library.store.util;

public class IabResult {
    public static final int OK = 0, USER_CANCELED = 1;
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() { return response == OK; }

    public boolean isFailure() { return !isSuccess(); }

    /**
     * Returns the message as given, while the real IabResult appends the response's description.
     */
    public String getMessage() { return message; }
}

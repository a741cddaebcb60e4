package com.brirotro.sdk.logresult;

/**
 * Stand-in for the cloud log service client: the answer to a stored group, with the number of
 * groups its log store holds now.
 */
public class PostLogResult {
    public final int storedGroups;

    public PostLogResult(int storedGroups) {
        this.storedGroups = storedGroups;
    }
}

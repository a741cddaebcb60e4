package com.ralvenex.myco.support;

/**
 * The stub for the orphan R class.
 */
public final class R {

    private R() {
        // Non-instantiable.
    }

}

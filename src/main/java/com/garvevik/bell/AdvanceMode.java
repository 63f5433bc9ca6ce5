package com.garvevik.bell;

/**
 * How a playlist moves from one track to the next.
 */
public enum AdvanceMode {
    /**
     * The only mode there is.
     */
    MANUAL
}

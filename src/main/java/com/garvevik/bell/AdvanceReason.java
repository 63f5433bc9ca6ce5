package com.garvevik.bell;

/**
 * Why a playlist moves to another track.
 */
public enum AdvanceReason {
    /**
     * AudioService passes this both for skips on request and for repeat-all advances.
     */
    MANUAL
}

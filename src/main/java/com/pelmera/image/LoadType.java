package com.pelmera.image;

/**
 * Describes what we are waiting for [success ? something failed ? we need something for placeholder ?]
 */
public enum LoadType {
    /**
     * Only DrawableCallback targets distinguish these values; other targets ignore them.
     */
    Success,
    Fail,
    Preload
}

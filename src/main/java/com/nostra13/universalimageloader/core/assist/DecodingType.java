package com.nostra13.universalimageloader.core.assist;

/**
 * Defines possible decoding types - {@link #FAST} or {@link #MEMORY_SAVING}.
 *
 */
public enum DecodingType {

    /** Provides faster decoding of images */
    FAST,

    /** Provides lowest memory consumption */
    MEMORY_SAVING
}

package com.cyvoto.bluenrg;

/**
 * Holds string constants shared between classes of this package.
 */
public class CommonTags {

    /**
     * Error base error string
     */
    public static final String ERROR_STRING = "ErrorString";
}

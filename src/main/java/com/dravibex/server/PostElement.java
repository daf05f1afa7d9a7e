package com.dravibex.server;

/**
 * POST field/value data element. Allows easy access for POST field/value data.
 */
public class PostElement {
    public String field;

    public String value;

    /**
     * Converts and returns data in the form: <code>(field = value)</code> as a String.
     * 
     * @return the PostElement as a String.
     */
    @Override
    public String toString() {
        return "(" + field + " = " + value + ")";
    }

    @Override
    public boolean equals(Object pe) {
        PostElement p = (PostElement) pe;
        if (field.equals(p.field)) {
            return true;
        }
        return false;
    }

}

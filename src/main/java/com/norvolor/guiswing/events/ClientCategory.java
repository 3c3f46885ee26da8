/*
 * Maps each client category to the short code it is encoded as, and maps codes back to categories
 * through get.
 */
package com.norvolor.guiswing.events;

public enum ClientCategory {
    Default((short) 1),
    Dummy((short) 2),
    Normal((short) 3),
    Informed((short) 4),
    Sharp((short) 5),
    /**
     * NULL_VAL takes 0xFF, which is 255 and fits in a short without a sign change.
     */
    NULL_VAL((short) 0xFF);

    private final short value;

    private ClientCategory(short a_value) {
        value = a_value;
    }

    public short value() {
        return value;
    }

    /**
     * Reverse of value(): get((short) 3) returns Normal, and any code other than 1 to 5 or 255,
     * such as 0 or 6, throws IllegalArgumentException.
     */
    public static ClientCategory get(short a_value)
    {
        switch(a_value)
        {
            case 1: return ClientCategory.Default;
            case 2: return ClientCategory.Dummy;
            case 3: return ClientCategory.Normal;
            case 4: return ClientCategory.Informed;
            case 5: return ClientCategory.Sharp;
            case (short) 0xFF: return ClientCategory.NULL_VAL;
            default: throw new IllegalArgumentException("Unknown value: " + a_value);
        }
    }
}

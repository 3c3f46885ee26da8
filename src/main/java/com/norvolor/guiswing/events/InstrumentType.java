/*
 * Maps each instrument type to the short code it is encoded as, and maps codes back to types
 * through get.
 */
package com.norvolor.guiswing.events;

public enum InstrumentType {
    Currency((short) 1),
    CryptoCurrency((short) 2),
    Future((short) 3),
    CFD((short) 4),
    Perpetual((short) 5),
    /**
     * NULL_VAL takes 0xFF, which is 255 and fits in a short without a sign change.
     */
    NULL_VAL((short) 0xFF);

    private final short value;

    private InstrumentType(short a_value) {
        value = a_value;
    }

    public short value() {
        return value;
    }

    /**
     * Reverse of value(): get((short) 4) returns CFD, and any code other than 1 to 5 or 255, such
     * as 0 or 6, throws IllegalArgumentException.
     */
    public static InstrumentType get(short a_value)
    {
        switch(a_value)
        {
            case 1: return InstrumentType.Currency;
            case 2: return InstrumentType.CryptoCurrency;
            case 3: return InstrumentType.Future;
            case 4: return InstrumentType.CFD;
            case 5: return InstrumentType.Perpetual;
            case (short) 0xFF: return InstrumentType.NULL_VAL;
            default: throw new IllegalArgumentException("Unknown value: " + a_value);
        }
    }
}

/*
 * One price level, held as price and quantity strings, in which the literal "NaN" marks a missing
 * value.
 */
package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public record Level(String price,String quantity) {

    private static final String NaN = "NaN";
    static Level NO_PRICE = new Level(NaN,NaN);

    public boolean isNan()
    {
       // Both price and quantity must be non-null here, because equals is called on each.
       return price.equals(NaN) || quantity.equals(NaN);
    }

    public String formatted()
    {
        return isNan() ? "----@----" : quantity() +"@"+price();
    }
}

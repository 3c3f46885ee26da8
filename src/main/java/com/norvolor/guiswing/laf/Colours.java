/*
 * Status colours: three base RGB colours, plus status constants that reuse the base constants'
 * Color objects, so OPEN, UP and POSITIVE share GREEN's.
 */
package com.norvolor.guiswing.laf;

import java.awt.Color;

public enum Colours
{
    GREEN(new Color(30, 200, 100)),
    RED(new Color(255, 100, 100)),

    ORANGE(new Color(226, 176, 12)),

    /**
     * These read earlier constants, so they must stay declared after GREEN, RED and ORANGE.
     */
    OPEN(GREEN.getColor()),
    UP(GREEN.getColor()),
    POSITIVE(GREEN.getColor()),
    CLOSED(ORANGE.getColor()),
    IMPAIRED(ORANGE.getColor()),
    DOWN(RED.getColor()),
    NEGATIVE(RED.getColor()),
    ;

    private final Color color;

    Colours(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

}

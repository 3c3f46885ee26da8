/*
 * A FlatDarculaLaf variant named UATLAF; setup installs it through FlatLaf and returns success.
 */
package com.norvolor.guiswing.laf;

import com.formdev.flatlaf.FlatDarculaLaf;

public class UATLAF extends FlatDarculaLaf {

    public static boolean setup() {
        return setup(new UATLAF());
    }

    @Override
    public String getName() {
        return "UATLAF";
    }

}

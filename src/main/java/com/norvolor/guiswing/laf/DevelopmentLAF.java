/*
 * A FlatDarculaLaf variant with its own name; setup installs it through FlatLaf and returns
 * whether that succeeded.
 */
package com.norvolor.guiswing.laf;

import com.formdev.flatlaf.FlatDarculaLaf;

public class DevelopmentLAF extends FlatDarculaLaf {

    public static boolean setup () {
        return setup(new DevelopmentLAF());
    }

    @Override
    public String getName() {
        return "DevelopmentLAF";
    }
}

/*
 * A FlatDarculaLaf variant named UATClientLAF; setup installs it through FlatLaf and returns the
 * success flag.
 */
package com.norvolor.guiswing.laf;

import com.formdev.flatlaf.FlatDarculaLaf;

public class UATClientLAF extends FlatDarculaLaf {

    public static boolean setup() {
        return setup(new UATClientLAF());
    }

    @Override
    public String getName() {
        return "UATClientLAF";
    }

}

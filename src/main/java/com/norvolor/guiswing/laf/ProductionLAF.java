/*
 * A FlatDarculaLaf variant named ProductionLAF; setup installs it through FlatLaf and reports
 * whether installation succeeded.
 */
package com.norvolor.guiswing.laf;

import com.formdev.flatlaf.FlatDarculaLaf;

public class ProductionLAF extends FlatDarculaLaf {

    public static boolean setup () {
        return setup(new ProductionLAF());
    }

    @Override
    public String getName() {
        return "ProductionLAF";
    }
}

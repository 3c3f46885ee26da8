/*
 * Right-aligns whatever BaseRenderer renders; it adds nothing else to that class.
 */
package com.norvolor.guiswing.components;

import javax.swing.SwingConstants;

public class NumberRenderer extends BaseRenderer {

    public NumberRenderer() {
        super();
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

}

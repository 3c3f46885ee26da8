/*
 * Wraps one checkbox whose selected state stands for a column's visibility. Each user click, and
 * each programmatic click from hideColumn or showColumn, passes the new state to the supplied
 * Consumer. hideColumn and showColumn click only when the state differs, so the consumer is never
 * handed a value the box already shows. The checkbox field is null until initComponents runs, so
 * the constructors call it before touching the box.
 */
package com.norvolor.guiswing.components;

import java.util.function.Consumer;

/**
 * A panel containing a single checkbox.   If check box is unselected, then
 * passed in Consumer<Bool> (presumably holding a function to hide column,
 * gets invoked.   Likewise if select,  the consumer gets called
 * with true, presumably showing the column.
 */

public class ColumnVisibleContolPanel extends javax.swing.JPanel {


    private String columnName;
    /**
     * This receives true when the box becomes selected and false when it is cleared. It is called
     * only from the action listener.
     */
    private final Consumer<Boolean> setVisible;

    /**
     * initComponents runs once, inside the delegated constructor.
     */
    public ColumnVisibleContolPanel() {
        // The no-op consumer means toggling this placeholder panel changes nothing.
        this("no column",  b-> {});
    }
    /** Creates new form ColumnVisibleContolPanl */
    public ColumnVisibleContolPanel(String columnName, Consumer<Boolean> setVisible) {
        this.columnName = columnName;
        this.setVisible = setVisible;
        // This call must come before the next two lines, since it is what creates
        // checkBoxVisibility.
        initComponents();
        checkBoxVisibility.setText("show/hide "+ columnName);
        // setSelected fires no action event, so the consumer is not told about this initial state.
        checkBoxVisibility.setSelected(true);
    }

    public ColumnVisibleContolPanel(String columnName, Consumer<Boolean>  setVisible,
                                    boolean startVisible) {
        this.setVisible = setVisible;
        this.columnName = columnName;
        initComponents();
        checkBoxVisibility.setText("show/hide "+ columnName);
        // As with the other constructor, the consumer is not invoked here. The column's actual
        // visibility is left as it was, whatever startVisible says.
        checkBoxVisibility.setSelected(startVisible);
    }

    public String getColumnName() {
        return columnName;
    }

    public void hideColumn() {
        if ( checkBoxVisibility.isSelected()) {
            // doClick(0) toggles the box with no pressed delay and fires the action listener, so
            // the consumer receives false.
            checkBoxVisibility.doClick(0);
        }
    }

    public void showColumn() {
        if (! checkBoxVisibility.isSelected() ) {
            // doClick(0) selects the box and fires the listener, so the consumer receives true.
            checkBoxVisibility.doClick(0);
        }
    }

    public boolean isColumnVisible() {
        return checkBoxVisibility.isSelected() ;
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        checkBoxVisibility = new javax.swing.JCheckBox();

        // This is placeholder text that the constructors replace right after this method returns.
        checkBoxVisibility.setText("--- column visible");
        checkBoxVisibility.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkBoxVisibilityActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The leading gap stretches up to Short.MAX_VALUE, which pushes the checkbox, fixed at 356
        // pixels wide, to the panel's right edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                         .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                         .addComponent(checkBoxVisibility, javax.swing.GroupLayout.PREFERRED_SIZE, 356, javax.swing.GroupLayout.PREFERRED_SIZE)
                                         .addContainerGap())
        );
        // Vertically, the box sits 5 pixels below the top edge.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                         .addGap(5, 5, 5)
                                         .addComponent(checkBoxVisibility))
        );
    }

private void checkBoxVisibilityActionPerformed(java.awt.event.ActionEvent evt) {
    setVisible.accept(checkBoxVisibility.isSelected());
}

    private javax.swing.JCheckBox checkBoxVisibility;
}

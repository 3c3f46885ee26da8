/*
 * Supplies a table cell editor that shows one reused button instead of an editable field. Each
 * time editing starts, getTableCellEditorComponent records the row and the label. A press passes
 * that stored row to the consumer and then ends the edit. The row index is state shared between
 * the two, so a press reports the row of the most recent edit start.
 */
package com.norvolor.guiswing.components;

import java.awt.Component;
import java.util.function.IntConsumer;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Table cell editor showing a button.  When the button is pressed, the index of
 *  the edited row is passed to the given consumer and editing is stopped.
 */
public class ButtonEditor extends DefaultCellEditor {
    private String label;
    private final JButton button = new JButton();
    private int rowIndex;
    private static Logger LOGGER = LogManager.getLogger(ButtonEditor.class);


    public ButtonEditor(IntConsumer intConsumer) {
        // The JCheckBox only satisfies the superclass constructor, because the button is what
        // getTableCellEditorComponent hands back.
        super(new JCheckBox());
        button.addActionListener(
           event -> {
               intConsumer.accept(rowIndex);
               // The consumer has already run by this point, so a failure while stopping the edit
               // is only logged and not propagated.
               try {
                   fireEditingStopped();
               } catch(Throwable t) {
                   LOGGER.warn("problem fireEditingStopped",t);
               }
           }
        );
    }

    @Override
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value, boolean isSelected, int row, int column) {
        // A null cell value shows the label "Modify".
        label = value == null ? "Modify" : value.toString();
        button.setText(label);
        rowIndex = row;
        return button;
    }

    @Override
    public Object getCellEditorValue() {
        return new String(label);
    }

}

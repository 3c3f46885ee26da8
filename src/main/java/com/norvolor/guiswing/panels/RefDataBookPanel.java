/*
 * Edits book reference data through a CRUD-bound filtered table of books, above a book-name field
 * and update and new-book buttons. start passes the cache's book model, the table and the callback
 * selectedItem to setupCRUDBinding, then loads saved table state. selectedItem caches the book
 * and, when it is non-null, enables update and fills the name field. The new-book handler sends a
 * book built from the name with restHelper.createItem, and the update handler sends a MutableBook
 * built from the cached book with the edited name via restHelper.updateItem.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.MutableBook;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Component;
import java.util.concurrent.TimeUnit;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class RefDataBookPanel
        extends AbstractToolPanel {
    /**
     * Set only by selectedItem; the update button is enabled only while this holds a book.
     */
    private MutableBook selectedBook;

    public RefDataBookPanel() {
        initComponents();
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting RefDataBookPanel");
        setupCRUDBinding(toolPanelServices, toolPanelServices.getDataCache().getRefDataBookModel(), bookTable, this::selectedItem);
        bookTable.loadState(toolPanelServices::readProperty);
    }

    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping RefDataBookPanel");
        // Detaches the book model from the table by swapping in an empty DefaultTableModel; a
        // later start binds a model again.
        bookTable.setModel(new DefaultTableModel());
    }

    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        bookTable.saveState(toolPanelServices::writeProperty);
    }

    /**
     * A null book disables and relabels the update button without clearing the name field; a book
     * with id 12 yields the label "update id:12" and puts its name in the field.
     */
    private void selectedItem(MutableBook mutableBook) {
        this.selectedBook = mutableBook;
        if (mutableBook == null) {
            buttonUpdate.setEnabled(false);
            buttonUpdate.setText("--");
        } else {
            buttonUpdate.setEnabled(true);
            buttonUpdate.setText("update id:" + mutableBook.getId());
            textFieldBookName.setText(mutableBook.getName());
        }
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        buttonNewBook = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        textFieldBookName = new javax.swing.JTextField();
        buttonUpdate = new javax.swing.JButton();
        bookTable = new FilteredTablePanel();

        buttonNewBook.setText("new book");
        buttonNewBook.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonNewBookActionPerformed(evt);
            }
        });

        jLabel1.setText("Book name");

        buttonUpdate.setText("update");
        // Starts disabled, so update cannot be pressed before selectedItem has cached a book.
        buttonUpdate.setEnabled(false);
        buttonUpdate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonUpdateActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The table spans the full width; below it sit the label and name field separated by a
        // fixed 18-pixel gap, and the buttons right-aligned behind a flexible gap, with update at
        // 123 wide.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(bookTable, GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabel1)
                                                .addGap(18, 18, 18)
                                                .addComponent(textFieldBookName))
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(buttonUpdate, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 123, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(buttonNewBook, GroupLayout.Alignment.TRAILING))))
                                .addContainerGap())
        );
        // Linking the horizontal size gives both buttons the same width, the larger of their
        // preferred widths, so new book is at least 123 wide too.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{buttonNewBook, buttonUpdate});

        // Vertically the table, preferred 219, takes any extra height; fixed 18-pixel gaps
        // surround the baseline-aligned label and field, with update stacked above new book.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(bookTable, GroupLayout.DEFAULT_SIZE, 219, Short.MAX_VALUE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(textFieldBookName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addComponent(buttonUpdate)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(buttonNewBook)
                                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void buttonNewBookActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonNewBookActionPerformed
        // Only the name field is validated; on failure an error dialog is shown and nothing is
        // sent.
        if (SwingHelpers.validTextFields(textFieldBookName)) {
            // Milliseconds times 1,000,000, e.g. 2,000 ms gives 2,000,000,000 ns, so the value
            // ends in six zeros.
            long timestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
            // The id comes from nextIdSupplier; the other fixed arguments are passed as given.
            restHelper.createItem(new MutableBook(nextIdSupplier.get(), -1L, (short) 0, timestamp, textFieldBookName.getText(), -1L));
        } else {
            GuiMain.showError(this, "Missing field values", "please provide book name");
        }
    }//GEN-LAST:event_buttonNewBookActionPerformed

    private void buttonUpdateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonUpdateActionPerformed
        if (SwingHelpers.validTextFields(textFieldBookName)) {
            // The edited name goes onto the new instance built from selectedBook, not onto
            // selectedBook itself; unlike the account panel, the table selection is left as it is.
            MutableBook updateBook = new MutableBook(selectedBook);
            updateBook.setName(textFieldBookName.getText());
            restHelper.updateItem(updateBook);
        } else {
            GuiMain.showError(this, "Missing field values", "please provide book name");
        }
    }//GEN-LAST:event_buttonUpdateActionPerformed
    private javax.swing.JButton buttonNewBook;
    private javax.swing.JButton buttonUpdate;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JTextField textFieldBookName;
    private FilteredTablePanel bookTable;
}

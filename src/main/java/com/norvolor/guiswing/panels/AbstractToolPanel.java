/*
 * Abstract Swing panel base that wires streaming table models into a FilteredTablePanel for tool
 * panels. The CRUD binding also fills the shared restHelper and nextIdSupplier fields for
 * subclasses, while the read-only bindings only set the model, selection listener and renderer.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.cache.StreamingDataTableModel;
import com.norvolor.guiswing.cache.StreamingIdentifiableTableModel;
import com.norvolor.guiswing.cache.StreamingRefDataTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.IIdentifiable;
import com.norvolor.guiswing.events.IMutableReferenceDataItem;
import com.norvolor.guiswing.net.RestHelper;
import com.norvolor.guiswing.service.ToolPanel;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractToolPanel extends JPanel implements ToolPanel {
    /**
     * Built with getClass(), so log lines carry the concrete subclass name rather than this base
     * class.
     */
    protected final Logger LOGGER = LogManager.getLogger(getClass());
    /**
     * Assigned only by setupCRUDBinding; it stays null in panels that use only the read-only
     * bindings.
     */
    protected RestHelper restHelper;
    /**
     * Delegates to the bound model's getNextId, so each call asks the model at that moment rather
     * than returning a cached value.
     */
    protected Supplier<Long> nextIdSupplier;

    protected <T extends IMutableReferenceDataItem> void setupCRUDBinding(ToolPanelServices userDisplay,
                                                                           StreamingRefDataTableModel<T> dataTableModel,
                                                                           FilteredTablePanel filteredTablePanel,
                                                                           Consumer<T> selectionListener) {
        // The REST helper is chosen by the model's own endpoint, so each CRUD table talks to the
        // endpoint its model names.
        restHelper = userDisplay.getRestHelper(dataTableModel.getRestEndpoint());
        nextIdSupplier = dataTableModel::getNextId;
        dataTableModel.bindDeleteAndUpdateAction(filteredTablePanel.getTable(), selectionListener, restHelper);
        filteredTablePanel.setModel(dataTableModel);
        // Columns are sized by header name once the model is set; "Delete" stays fixed at 60 while
        // "ID" and "Version" prefer 90.
        SwingHelpers.setFixedColumnWidth(filteredTablePanel, 60, "Delete");
        SwingHelpers.setPreferredColumnWidth(filteredTablePanel, 90, "ID", "Version");
        SwingHelpers.applyRenderer(filteredTablePanel, dataTableModel);
   }

    protected <T> void bindReadOnly(StreamingDataTableModel<T> dataTableModel, FilteredTablePanel filteredTablePanel, Consumer<T> selectionListener) {
        filteredTablePanel.setModel(dataTableModel);
        dataTableModel.bindSelectionAction(filteredTablePanel.getTable(), selectionListener);
        SwingHelpers.applyRenderer(filteredTablePanel, dataTableModel);
    }

    /**
     * Sizes the same Delete, ID and Version columns as the CRUD binding but sets up no REST helper
     * or id supplier.
     */
    protected <T extends IIdentifiable> void bindReadOnly(StreamingIdentifiableTableModel<T> dataTableModel, FilteredTablePanel filteredTablePanel, Consumer<T> selectionListener) {
        filteredTablePanel.setModel(dataTableModel);
        dataTableModel.bindSelectionAction(filteredTablePanel.getTable(), selectionListener);
        SwingHelpers.setFixedColumnWidth(filteredTablePanel, 60, "Delete");
        SwingHelpers.setPreferredColumnWidth(filteredTablePanel, 90, "ID", "Version");
        SwingHelpers.applyRenderer(filteredTablePanel, dataTableModel);
    }

    /**
     * The default visibility hooks only trace; subclasses override them to react.
     */
    @Override
    public void viewable(ToolPanelServices guiServices) {
        LOGGER.trace("viewable");
    }

    @Override
    public void hidden(ToolPanelServices guiServices) {
        LOGGER.trace("hidden");
    }
}

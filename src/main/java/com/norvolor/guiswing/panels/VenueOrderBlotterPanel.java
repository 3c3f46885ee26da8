package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.cache.StreamingIdentifiableTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.OrderMessage;
import com.norvolor.guiswing.service.ToolPanelServices;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

/**
 * Blotter of the streamed orders, for every venue or for one venue. The "Delete" column cancels
 * the order on its venue.
 */
public class VenueOrderBlotterPanel extends AbstractToolPanel {

    private StreamingIdentifiableTableModel<OrderMessage> orderDataModel;
    private final String venueName;
    private FilteredTablePanel orderTablePanel;

    public VenueOrderBlotterPanel() {
        // An empty venue name means no venue filter is applied in start.
        this("");
    }

    public VenueOrderBlotterPanel(String venueName) {
        this.venueName = venueName == null ? "" : venueName;
        initComponents();
    }

    private void initComponents() {
        orderTablePanel = new FilteredTablePanel();

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(orderTablePanel, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(orderTablePanel, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    @Override
    public JPanel panel() {
        return this;
    }

    /**
     * Binds the shared order model, the venue filter and the cancel action. Saved table state is
     * loaded last, so it overrides the default widths and sort set here.
     */
    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting");
        orderDataModel = toolPanelServices.getDataCache().getOrderDataModel();
        // The order model's endpoint is the cancel endpoint; its prefix is set at login, before
        // any window starts its panels.
        restHelper = toolPanelServices.getRestHelper(orderDataModel.getRestEndpoint());
        bindReadOnly(orderDataModel, orderTablePanel, this::selectedItem);
        // isBlank also treats a whitespace-only venue name as "no filter".
        if (!venueName.isBlank()) {
            LOGGER.debug("filter order blotter for order venue:{}", venueName);
            orderTablePanel.setDefaultFilter(ColumnDictionary.venue, venueName);
        }
        orderDataModel.bindDeleteAction(orderTablePanel, this::cancelOrder);
        SwingHelpers.setDefaultSortColumn(orderTablePanel, ColumnDictionary.timestamp);
        SwingHelpers.setPreferredColumnWidth(orderTablePanel, 140, ColumnDictionary.timestamp, ColumnDictionary.clOrderId);
        SwingHelpers.setPreferredColumnWidth(orderTablePanel, 100, ColumnDictionary.exchange);
        SwingHelpers.setPreferredColumnWidth(orderTablePanel, 70, ColumnDictionary.direction, ColumnDictionary.price, ColumnDictionary.quantity, ColumnDictionary.orderStatus);
        orderTablePanel.loadState(toolPanelServices::readProperty);
    }

    @Override
    public void viewable(ToolPanelServices guiServices) {
        orderTablePanel.visible();
    }

    @Override
    public void hidden(ToolPanelServices guiServices) {
        orderTablePanel.hidden();
    }

    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping");
    }

    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        orderTablePanel.saveState(toolPanelServices::writeProperty);
    }

    /**
     * Called from the "Delete" column once the user has confirmed. Any HTTP status of 400 or above
     * is shown with the raw response body.
     */
    private void cancelOrder(OrderMessage order) {
        LOGGER.info("cancel order clOrderId:{} venue:{}", order.getClOrderId(), order.getInstance());
        restHelper.cancelOrder(order, order.getInstance(), h -> {
            if (h.statusCode() >= 400)
                GuiMain.showError(this, "Order cancel failure", h.body().toString());
        });
    }

    /**
     * Selection is bound but has no effect on this panel.
     */
    private void selectedItem(OrderMessage orderMessage) {
    }
}

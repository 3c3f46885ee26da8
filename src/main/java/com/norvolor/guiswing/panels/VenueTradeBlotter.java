/*
 * Shows execution messages from the shared streaming cache in a filterable, sortable table,
 * optionally limited to one venue, with buy rows drawn green and all others red. start must run
 * before anything else is used, because it wires the cache, the execution model, the summary
 * accumulator and the listeners that the button handlers and the renderer read. Whenever the
 * sorter or the selection changes, calculateSummary feeds the selected visible rows (or every
 * visible row if none is selected) through ExecutionSummary. It then writes the resulting counts,
 * positions, average prices and profit estimate into the summary field. Table settings are
 * restored from, and written back to, the tool panel's properties.
 */
package com.norvolor.guiswing.panels;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.cache.StreamingIdentifiableTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.ExecutionMessage;
import com.norvolor.guiswing.events.MutableInstrument;
import com.norvolor.guiswing.events.MutableSymbol;
import com.norvolor.guiswing.laf.Colours;
import com.norvolor.guiswing.service.StreamingCache;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;

/**
 *
 * View to display all trades
 */
public class VenueTradeBlotter extends AbstractToolPanel {

    /**
     * Set in start and read by the summary's lot-size lookup, so summaries computed before start
     * cannot resolve lot sizes.
     */
    private StreamingCache dataCache;
    /**
     * Shared with the table; the renderer, the export and the summary all read rows from it by
     * model index, not view index.
     */
    private StreamingIdentifiableTableModel<ExecutionMessage> executionsDataModel;
    /**
     * A blank name leaves the table unfiltered; a non-blank one becomes the default filter on the
     * venue column in start.
     */
    private final String venueName;
    private ExecutionSummary executionSummary;
    /**
     * Derives the CSV column set and header line from ExecutionMessage's properties at export
     * time.
     */
    final CsvMapper CSV_MAPPER = new CsvMapper();
    private JButton buttonCsvExport;
    private JButton buttonSelectAll;
    private FilteredTablePanel executionsDataTable;
    private JLabel jLabel1;
    private JTextField textFieldTradeSummary;

    /** Creates new form VenueTradeBlotter */
    public VenueTradeBlotter() {
        // The empty name makes start skip the venue filter, so this view shows every venue.
        this("");
    }

    public VenueTradeBlotter(String venueName) {
        // initComponents does not read venueName, so assigning it afterwards is harmless.
        initComponents();
        this.venueName = venueName;
    }

    private void initComponents() {

        executionsDataTable = new FilteredTablePanel();
        jLabel1 = new JLabel();
        textFieldTradeSummary = new JTextField();
        buttonCsvExport = new JButton();
        buttonSelectAll = new JButton();

        jLabel1.setText("Summary");

        textFieldTradeSummary.setText("---");
        textFieldTradeSummary.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                textFieldTradeSummaryActionPerformed(evt);
            }
        });

        buttonCsvExport.setText("csv export");
        buttonCsvExport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonCsvExportActionPerformed(evt);
            }
        });

        buttonSelectAll.setText("select all");
        buttonSelectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonSelectAllActionPerformed(evt);
            }
        });

        // The table takes all spare width and height. Below it, one baseline-aligned row holds the
        // label, the summary field (which stretches horizontally but keeps its preferred height)
        // and then the two buttons.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(executionsDataTable, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(textFieldTradeSummary)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonSelectAll)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonCsvExport)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(executionsDataTable, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel1)
                .addComponent(textFieldTradeSummary, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(buttonCsvExport)
                .addComponent(buttonSelectAll))
                .addContainerGap())
        );
    }

    /**
     * Pressing Enter in the summary field reaches this empty handler, so the field's text is
     * changed only by calculateSummary.
     */
    private void textFieldTradeSummaryActionPerformed(ActionEvent evt) {
    }

    /**
     * Writes every row of the model as CSV with a header line, ignoring the table's filter and
     * selection. It copies the text to the system clipboard and reports the row count, and it
     * needs start to have set the model. On an IOException the error is logged and no dialog
     * appears.
     */
    private void buttonCsvExportActionPerformed(ActionEvent evt) {
        try (StringWriter strW = new StringWriter()) {
            ObjectWriter writer = CSV_MAPPER.writerFor(ExecutionMessage.class).with(CSV_MAPPER.schemaFor(ExecutionMessage.class).withHeader());
            ArrayList<ExecutionMessage> data = new ArrayList<>();
            for (int i = 0; i < executionsDataModel.getRowCount(); i++) {
                data.add(executionsDataModel.get(i));
            }
            writer.writeValues(strW).writeAll(data);
            Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection selection = new StringSelection(strW.toString());
            // The selection is passed as its own clipboard owner, since StringSelection implements
            // ClipboardOwner.
            clip.setContents(selection, selection);
            JOptionPane.showMessageDialog(null, executionsDataModel.getRowCount() + " Trades copied to clipboard");
        } catch (IOException ex) {
            Logger.getLogger(VenueTradeBlotter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * When rows were selected, clearing the selection fires the selection listener. With none
     * selected, calculateSummary includes every visible row, so the summary then covers the whole
     * filtered view.
     */
    private void buttonSelectAllActionPerformed(ActionEvent evt) {
        executionsDataTable.getTable().getSelectionModel().clearSelection();
    }

    /*
    *
    * default service implementation
     */
    @Override
    public JPanel panel() {
        // The panel is its own Swing component.
        return this;
    }

    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting");
        dataCache = toolPanelServices.getDataCache();
        // get data model from Service
        executionsDataModel = toolPanelServices.getDataCache().getExecutionDataModel();
        executionsDataTable.setModel(executionsDataModel);
        // Created before the sorter and selection listeners are added below, so their callbacks
        // find an accumulator.
        executionSummary = new ExecutionSummary();
        // Multiple intervals let the summary cover any set of rows, for example rows 0 to 2
        // together with row 5.
        executionsDataTable.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        SwingHelpers.setDefaultSortColumn(executionsDataTable, ColumnDictionary.timestamp);
        // venueName must not be null here; the no-argument constructor passes an empty string.
        if (!venueName.isBlank()) {
            LOGGER.debug("filter trade blotter for order venue:{}", venueName);
            executionsDataTable.setDefaultFilter(ColumnDictionary.venue, venueName);
        }
        // The direction "buy" in any letter case draws green; every other value, including unknown
        // ones, draws red.
        executionsDataTable.setCellRenderer(((component, row, column, isSelected, hasFocus, value) -> {
            // the renderer gets the row in view coordinates, so convert it before reading the model
            int modelIndex = executionsDataTable.getTable().convertRowIndexToModel(row);
            ExecutionMessage executionMessage = executionsDataModel.get(modelIndex);
            if (executionMessage.direction().equalsIgnoreCase("buy")) {
                component.setForeground(Colours.GREEN.getColor());
            } else {
                component.setForeground(Colours.RED.getColor());
            }
            return component;
        }));
        // Restores saved table settings after the model, default filter and renderer are in place.
        executionsDataTable.loadState(toolPanelServices::readProperty);
        // Any row-sorter event triggers a full recalculation over the rows then in view.
        executionsDataTable.getTable().getRowSorter().addRowSorterListener(this::calculateSummary);
        executionsDataTable.getTable().getSelectionModel().addListSelectionListener(this::rowSelection);
    }

    @Override
    public void viewable(ToolPanelServices guiServices) {
        // Visibility changes are passed straight to the table panel.
        executionsDataTable.visible();
    }

    @Override
    public void hidden(ToolPanelServices guiServices) {
        executionsDataTable.hidden();
    }

    @Override
    public void stop(ToolPanelServices userDisplay) {
        LOGGER.debug("stopping");
    }

    @Override
    public void saveState(ToolPanelServices userDisplay) {
        // Counterpart of loadState in start, writing the table settings through writeProperty.
        executionsDataTable.saveState(userDisplay::writeProperty);
    }

    /**
     * Walks view rows, so rows hidden by the filter never count. With 5 visible rows and rows 1
     * and 3 selected, two executions are summed; with nothing selected, all 5 are. The event
     * argument is unused, which lets rowSelection pass null, and the reset first means no earlier
     * totals carry over.
     */
    private void calculateSummary(RowSorterEvent e) {
        executionSummary.reset();
        JTable table = executionsDataTable.getTable();
        boolean includeAll = table.getSelectedRowCount() == 0;
        for (int i = 0; i < table.getRowCount(); i++) {
            if (table.isRowSelected(i) || includeAll) {
                int modelIndex = table.convertRowIndexToModel(i);
                executionSummary.addExecution(executionsDataModel.get(modelIndex));
            }
        }
        textFieldTradeSummary.setText(executionSummary.summaryString());
    }

    private void rowSelection(ListSelectionEvent e) {
        calculateSummary(null);
    }

    /**
     * Keeps running buy and sell totals; each addExecution recomputes the averages, net position
     * and profit estimate from them.
     */
    private class ExecutionSummary {

        private int buyCount;
        private int sellCount;
        private double buyAmount;
        private double sellAmount;
        private double netAmount;
        private double buyContra;
        private double sellContra;
        private double avgPrice;
        private double avgPriceBought;
        private double avgPriceSold;
        private double profitEstimate;

        ExecutionSummary addExecution(ExecutionMessage executionMessage) {
            // Quantities are scaled by the lot size. For example, quantity 3 with lot size 100
            // adds 300 to the position and 300 times the price to the contra value.
            double lotSize = getLotSize(executionMessage.getSymbolId());
            // Any direction that starts with BUY after upper-casing counts as a buy; everything
            // else counts as a sell.
            if (executionMessage.getDirection().toUpperCase().startsWith("BUY")) {
                buyCount++;
                buyAmount += executionMessage.getQuantity() * lotSize;
                buyContra += (executionMessage.getPrice() * executionMessage.getQuantity() * lotSize);
            } else {
                sellCount++;
                sellAmount += executionMessage.getQuantity() * lotSize;
                sellContra += (executionMessage.getPrice() * executionMessage.getQuantity() * lotSize);
            }
            // While one side is empty, these divisions are 0.0/0.0 and give NaN rather than
            // throwing. Example: buying 2 at 100 and selling 2 at 101 (lot 1) gives avgPriceBought
            // 100, avgPriceSold 101 and avgPrice 402/4 = 100.5.
            avgPriceBought = buyContra / buyAmount;
            avgPriceSold = sellContra / sellAmount;
            avgPrice = (buyContra + sellContra) / (buyAmount + sellAmount);
            netAmount = buyAmount - sellAmount;
            // Profit is estimated only once the position is flat within 1e-8. Continuing the
            // example, net 0 gives 202 - 200 = 2, while any open position gives NaN.
            profitEstimate = Math.abs(netAmount) < 1e-8 ? sellContra - buyContra : Double.NaN;
            return this;
        }

        /**
         * Zeroes every figure, so an empty row set shows all-zero figures rather than NaN.
         */
        ExecutionSummary reset() {
            buyCount = 0;
            buyAmount = 0;
            buyContra = 0;

            sellCount = 0;
            sellAmount = 0;
            sellContra = 0;

            netAmount = 0;

            avgPriceBought = 0;
            avgPriceSold = 0;
            avgPrice = 0;
            profitEstimate = 0;
            return this;

        }

        /**
         * Follows the symbol's first leg to its instrument and parses that instrument's lot-size
         * string. Any failure, such as a missing symbol or instrument, no legs or an unparsable
         * value, is logged at debug level and falls back to 1.
         */
        private double getLotSize(long symbolId) {
            try {
                MutableSymbol symbol = dataCache.getRefDataSymbolModel().lookup(symbolId);
                MutableInstrument instrument = dataCache.getRefDataInstrumentModel().lookup(symbol.getLegs()[0].getInstrumentId());
                return Double.parseDouble(instrument.getLotSize());
            } catch (Exception e) {
                LOGGER.debug("could not get symbol (id: {}) leg's lot size: {}", symbolId, e.getMessage());
            }
            return 1;
        }

        /**
         * Counts print as integers, positions with four decimals, and prices and profit with two;
         * NaN values print as NaN.
         */
        String summaryString() {
            return "tradeCount:%d buyCount:%d buyPosition:%.4f avgPriceBought:%.2f sellCount:%d sellPosition:%.4f avgPriceSold:%.2f avgPrice:%.2f netPosition:%.4f profitEstimate:%.2f".formatted(
                    buyCount + sellCount, buyCount, buyAmount, avgPriceBought, sellCount, sellAmount, avgPriceSold, avgPrice, netAmount, profitEstimate);
        }

        /**
         * Read-only views of the figures from the most recent recalculation.
         */
        public int getBuyCount() {
            return buyCount;
        }

        public int getSellCount() {
            return sellCount;
        }

        public double getBuyAmount() {
            return buyAmount;
        }

        public double getSellAmount() {
            return sellAmount;
        }

        public double getNetAmount() {
            return netAmount;
        }

        public double getBuyContra() {
            return buyContra;
        }

        public double getSellContra() {
            return sellContra;
        }

        public double getAvgPrice() {
            return avgPrice;
        }

        public double getAvgPriceBought() {
            return avgPriceBought;
        }

        public double getAvgPriceSold() {
            return avgPriceSold;
        }

        public double getProfitEstimate() {
            return profitEstimate;
        }

    }

}

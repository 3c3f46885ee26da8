/*
 * A Swing tool panel that lets the user pick a market feed and an instrument, then plots that
 * instrument's bid and ask prices over time as step lines on an XChart chart. start makes every
 * change in the symbol, exchange and venue reference tables run refresh, which rebuilds both
 * drop-downs. Once all three tables report loaded, refresh also restores the saved pairs, and it
 * does so only once. Subscribing a pair adds two chart series and a legend button, and asks the
 * market data model for that pair's feed at most once. Each market data table event then fills the
 * matching pair's buffers and redraws the chart unless plotting is paused. saveState writes the
 * legend's pairs as JSON, and loadState reads them back through subscribe.
 */
package com.norvolor.guiswing.panels;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvolor.guiswing.cache.StreamingMarketDataBookTableModel;
import com.norvolor.guiswing.cache.StreamingRefDataTableModel;
import com.norvolor.guiswing.events.MarketDataBook;
import com.norvolor.guiswing.events.MutableExchange;
import com.norvolor.guiswing.events.MutableSymbol;
import com.norvolor.guiswing.service.StreamingCache;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;

import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.style.Styler;

/**
 * Acts as its own tool panel: panel() returns this, and the lifecycle methods start, stop and
 * saveState receive the shared ToolPanelServices.
 */
public class MarketDataPlotPanel extends AbstractToolPanel {
    // liveSubscriptions - shows subscriptions which are contained on the legend
    private boolean isLoaded = false;
    /**
     * Feed names, sorted, rebuilt from the data cache's market feed set on every refresh.
     */
    private final DefaultComboBoxModel<String> feedModel = new DefaultComboBoxModel<>();
    /**
     * Pairs for the selected feed only, sorted by their text and rebuilt whenever refresh runs or
     * the venue selection changes.
     */
    private final DefaultComboBoxModel<InstrumentPair> symbolModel = new DefaultComboBoxModel<>();
    private StreamingMarketDataBookTableModel marketDataModel;
    /**
     * A pair leaves this set when its legend button is pressed but stays in subscriptions, so
     * adding it again draws the series without a second market data subscribe.
     */
    private final Set<InstrumentPair> liveSubscriptions = new HashSet<>();
    /**
     * Pairs for which marketDataModel.subscribe has already been called, which keeps each feed
     * from being requested twice.
     */
    private final Set<InstrumentPair> subscriptions = new HashSet<>();
    private final XChartPanel<XYChart> xyChartPanel;
    private final XYChart chart;
    /**
     * While true, price buffers keep filling but chart series are left unchanged, so the next
     * update after unpausing draws from the buffers as they then stand.
     */
    private boolean isPlotPaused = false;
    /**
     * Null until start runs, so refresh and the drop-down rebuilds must not be reached before
     * start.
     */
    private StreamingCache dataCache;

    /**
     * Creates new form MarketDataPlotPanel
     */
    public MarketDataPlotPanel() {
        // Must come first, because the combo boxes and plot panel used below are created there.
        initComponents();

        comboBoxVenue.setModel(feedModel);
        comboBoxSymbol.setModel(symbolModel);

        // Create Chart
        chart = new XYChartBuilder().width(600).height(400).title("Market Data Chart").xAxisTitle("Time").yAxisTitle("Price").build();

        // Customize Chart
        chart.getStyler().setLegendPosition(Styler.LegendPosition.InsideSW);
        // A marker size of zero draws lines only, with no dot at each tick.
        chart.getStyler().setMarkerSize(0);
        // Step style holds each price flat until the next point, which matches a quote that stays
        // valid until replaced.
        chart.getStyler().setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Step);
        chart.getStyler().setZoomEnabled(true);
        // Zoom is reset only through the chart's reset button, not by double clicking.
        chart.getStyler().setZoomResetByDoubleClick(false);
        chart.getStyler().setZoomResetByButton(true);

        // Blue selection box at alpha 128 of 255, so the data under it stays visible.
        chart.getStyler().setZoomSelectionColor(new Color(0, 0, 192, 128));

        // X values are treated as epoch milliseconds and shown as UTC time of day.
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.S");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        chart.setCustomXAxisTickLabelsFormatter(d -> fmt.format(new Date(d.longValue())));

        // Create Chart Panel
        xyChartPanel = new XChartPanel<>(chart);

        // do plotting at the end
        panelPlot.add(xyChartPanel, BorderLayout.CENTER);
    }

    @Override
    public JPanel panel() {
        // The panel itself is the component the host places on screen.
        return this;
    }

    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting");
        this.dataCache = toolPanelServices.getDataCache();

        // populate starting data
        dataCache.getRefDataSymbolModel().addTableModelListener(t -> refresh(toolPanelServices));
        dataCache.getRefDataExchangeModel().addTableModelListener(t -> refresh(toolPanelServices));
        dataCache.getRefDataVenueModel().addTableModelListener(t -> refresh(toolPanelServices));

        // load market data cache
        this.marketDataModel = dataCache.getMarketDataModel();
        marketDataModel.setDataCache(dataCache);
        marketDataModel.addTableModelListener(this::marketDataUpdate);
        // Covers tables that finished loading before the listeners above were attached.
        refresh(toolPanelServices);
    }

    @Override
    public void stop(ToolPanelServices userDisplay) {
        LOGGER.debug("stopping");
        // Only the price buffers of the legend's pairs are cleared; chart series, legend buttons
        // and market data subscriptions are left in place.
        liveSubscriptions.forEach(InstrumentPair::clear);
    }

    private void refresh(ToolPanelServices toolPanelServices) {
        // loadState runs before the drop-downs are rebuilt, and only while isLoaded is still
        // false.
        if (!isLoaded && areCachesLoaded()) {
            loadState(toolPanelServices);
            isLoaded = true;
        }

        // Feeds are rebuilt first because rebuildSymbolDropDown reads the feed selection and falls
        // back to the first feed.
        rebuildFeedDropDown();
        rebuildSymbolDropDown();
    }

    private boolean areCachesLoaded() {
        // True only when all three reference tables report loaded.
        return dataCache.getRefDataSymbolModel().isLoaded()
                && dataCache.getRefDataVenueModel().isLoaded()
                && dataCache.getRefDataExchangeModel().isLoaded();
    }

    private void loadState(ToolPanelServices toolPanelServices) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            String stringState = toolPanelServices.readProperty("subscriptions");
            // A missing or blank property means nothing was saved, and the panel starts with no
            // pairs.
            if (stringState != null && !stringState.isBlank()) {
                SaveState state = mapper.readValue(stringState, SaveState.class);
                // Each pair goes through subscribe, so a pair repeated in the saved set is added
                // only once.
                state.subscriptions().forEach(this::subscribe);
            }
        } catch (IOException e) {
            // Jackson parse failures are IOExceptions, so a bad saved value is logged and the
            // panel goes on without saved pairs.
            LOGGER.warn("could not load plot subscriptions", e);
        }
    }

    @Override
    public void saveState(ToolPanelServices userDisplay) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Only liveSubscriptions is saved, so pairs removed with their legend button are not
            // restored, even though their feed stays subscribed.
            userDisplay.writeProperty(
                    "subscriptions",
                    mapper.writeValueAsString(new SaveState(liveSubscriptions)));
        } catch (JsonProcessingException e) {
            LOGGER.warn("could not save plot subscriptions", e);
        }
    }

    /**
     * Wraps the set so the JSON has a single subscriptions field, the same shape loadState reads
     * back.
     */
    private record SaveState(Set<InstrumentPair> subscriptions) {
    }

    private void marketDataUpdate(TableModelEvent e) {
        // Only INSERT and UPDATE events are handled; other event types leave the chart as it is.
        switch (e.getType()) {
            case TableModelEvent.INSERT, TableModelEvent.UPDATE -> {
                int firstRow = e.getFirstRow();
                // Only the event's first row is read, and an index at or past the row count is
                // ignored rather than read.
                if (marketDataModel.getRowCount() <= firstRow)
                    return;

                MarketDataBook marketDataBook = marketDataModel.get(firstRow);
                // findAny stops at the first pair whose filter accepts the book, so one book
                // updates at most one pair, and only while its status is OPEN.
                liveSubscriptions
                        .stream()
                        .filter(s -> s.filter(marketDataBook) && marketDataBook.getStatus().equals("OPEN"))
                        .findAny()
                        .ifPresent(s -> {
                                    // The buffer is updated even while paused, so no ticks are
                                    // lost from it during a pause.
                                    s.updatePriceBuffer(marketDataBook);
                                    if (!isPlotPaused) {
                                        // Series names must match those added in subscribe, built
                                        // as the pair's text, symbol and exchange, plus " bid" or
                                        // " ask", so pairs sharing a symbol name keep their own.
                                        chart.updateXYSeries(s + " bid", s.time(), s.bids(), null);
                                        chart.updateXYSeries(s + " ask", s.time(), s.asks(), null);
                                        // revalidate and repaint make the chart panel redraw with
                                        // the new series data.
                                        xyChartPanel.revalidate();
                                        xyChartPanel.repaint();
                                    }
                                }
                        );
            }
        }
    }

    private void rebuildFeedDropDown() {
        Set<String> marketFeeds = dataCache.getServiceNames().marketFeeds();
        // Clearing and re-adding resets the selection to the first feed on every refresh,
        // replacing any feed the user had picked.
        feedModel.removeAllElements();
        feedModel.addAll(marketFeeds.stream().sorted().toList());
        if (feedModel.getSize() > 0) {
            comboBoxVenue.setSelectedItem(feedModel.getElementAt(0));
        } else {
            // With no feeds, the selection is cleared rather than left pointing at a removed item.
            comboBoxVenue.setSelectedItem(null);
        }
    }

    private void rebuildSymbolDropDown() {
        // Each early exit clears the symbol list and its selection, so no pair from an earlier
        // feed remains selectable.
        if (feedModel.getSize() == 0) {
            symbolModel.removeAllElements();
            comboBoxSymbol.setSelectedItem(null);
            return;
        }

        // Falls back to the first feed when nothing is selected.
        if (comboBoxVenue.getSelectedItem() == null) {
            comboBoxVenue.setSelectedItem(feedModel.getElementAt(0));
        }

        Object selectedVenue = comboBoxVenue.getSelectedItem();
        if (selectedVenue == null) {
            symbolModel.removeAllElements();
            comboBoxSymbol.setSelectedItem(null);
            return;
        }

        String feedName = selectedVenue.toString();
        // The feed name maps to the exchange ids it serves; an unknown feed or an empty set leaves
        // no symbols.
        Set<Long> exchangeIds = dataCache.getServiceNames().orderVenueMapping().get(feedName);
        if (exchangeIds == null || exchangeIds.isEmpty()) {
            symbolModel.removeAllElements();
            comboBoxSymbol.setSelectedItem(null);
            return;
        }

        final StreamingRefDataTableModel<MutableExchange> refDataExchangeModel = dataCache.getRefDataExchangeModel();
        final StreamingRefDataTableModel<MutableSymbol> refDataSymbolModel = dataCache.getRefDataSymbolModel();
        // Exchange id to symbol ids, built from every symbol row on each call. For example, rows
        // (id 10, exchange 1), (id 11, exchange 1) and (id 20, exchange 3) give {1: {10, 11}, 3:
        // {20}}.
        Map<Long, Set<Long>> exchangeToSymbol = new HashMap<>();
        for (int i = 0; i < refDataSymbolModel.getRowCount(); i++) {
            MutableSymbol symbol = refDataSymbolModel.get(i);
            exchangeToSymbol.computeIfAbsent(symbol.getExchangeId(), l -> new HashSet<>()).add(symbol.getId());
        }

        symbolModel.removeAllElements();
        Set<InstrumentPair> instrumentPairs = new HashSet<>();
        // Continuing the example, with exchange ids {1, 2} exchange 2 has no symbols and is
        // filtered out, so pairs are built for symbols 10 and 11 on exchange 1.
        exchangeIds
                .stream()
                .filter(exchangeToSymbol::containsKey)
                .forEach(
                        exId -> exchangeToSymbol
                                .get(exId)
                                .forEach(
                                        symbolId -> {
                                            // A pair is built only when both the exchange and the
                                            // symbol can still be looked up, since their names
                                            // come from those records.
                                            if (( refDataExchangeModel.lookup(exId) != null ) && ( refDataSymbolModel.lookup(symbolId) != null ))
                                            instrumentPairs.add(
                                                new InstrumentPair(
                                                    feedName,
                                                    refDataExchangeModel.lookup(exId).getName(),
                                                    symbolId,
                                                    refDataSymbolModel.lookup(symbolId).getName()
                                            ));
                                        }
                                )
                );
        // The set has no stable order, so pairs are sorted by their text for a predictable list.
        symbolModel.addAll(instrumentPairs.stream().sorted(Comparator.comparing(InstrumentPair::toString)).toList());
        if (symbolModel.getSize() > 0) {
            // Selects the first pair so the add button has a target straight away.
            comboBoxSymbol.setSelectedItem(symbolModel.getElementAt(0));
        } else {
            comboBoxSymbol.setSelectedItem(null);
        }
    }

    private void subscribe(InstrumentPair instrumentPair) {
        // A pair already on the legend is skipped, so pressing add twice or restoring a duplicate
        // draws nothing new.
        if (liveSubscriptions.contains(instrumentPair)) {
            return;
        }

        liveSubscriptions.add(instrumentPair);
        // Each series starts with a single (0, 0) point as a placeholder until marketDataUpdate
        // replaces its data; the names must match those used there and in the legend button's
        // handler.
        chart.addSeries(instrumentPair + " bid", new double[]{0d}, new double[]{0d});
        chart.addSeries(instrumentPair + " ask", new double[]{0d}, new double[]{0d});
        xyChartPanel.revalidate();
        xyChartPanel.repaint();

        // The feed is requested only the first time a pair is ever added, since removing it from
        // the legend does not drop it from subscriptions.
        if (!subscriptions.contains(instrumentPair)) {
            LOGGER.info("subscribe to market data:{}", instrumentPair.subscription());
            marketDataModel.subscribe(instrumentPair);
            subscriptions.add(instrumentPair);
        }

        // gridx 0 with the default relative gridy stacks each new button below the last component
        // in the legend column.
        GridBagConstraints cons = new GridBagConstraints();
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 1.;
        cons.gridx = 0;
        cons.insets = new Insets(5, 0, 5, 0);
        JButton button = new JButton(instrumentPair.toString());
        button.setHorizontalAlignment(SwingConstants.LEFT);
        // Pressing a legend button removes the pair from the legend and the chart, but its market
        // data subscription stays open.
        button.addActionListener(
                e -> {
                    liveSubscriptions.remove(instrumentPair);
                    panelLegend.remove(button);
                    panelLegend.revalidate();
                    chart.removeSeries(instrumentPair + " bid");
                    chart.removeSeries(instrumentPair + " ask");
                    xyChartPanel.revalidate();
                    xyChartPanel.repaint();
                });
        // The legend needs revalidating for the new button to be laid out.
        panelLegend.add(button, cons);
        panelLegend.revalidate();
    }

    private void unsubscribe(InstrumentPair instrumentPair) {
        LOGGER.info("unsubscribe to market data:{}", instrumentPair.subscription());
        marketDataModel.unsubscribe(instrumentPair);
        liveSubscriptions.remove(instrumentPair);
        subscriptions.remove(instrumentPair);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated form setup: creates the controls, wires their handlers and lays them out.
        jPanel3 = new JPanel();
        jLabel2 = new JLabel();
        comboBoxVenue = new JComboBox<>();
        comboBoxSymbol = new JComboBox<>();
        panelPlot = new JPanel();
        panelLegend = new JPanel();
        jLabel1 = new JLabel();
        jButton1 = new JButton();
        buttonSubscribe = new JButton();
        buttonClearPlot = new JButton();

        jLabel2.setText("Select market data source");

        comboBoxVenue.setToolTipText("Select Venue");
        // A new venue selection rebuilds the symbol list for that feed.
        comboBoxVenue.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                comboBoxVenueActionPerformed(evt);
            }
        });

        comboBoxSymbol.setToolTipText("Select Symbol");
        comboBoxSymbol.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                comboBoxSymbolActionPerformed(evt);
            }
        });

        panelPlot.setLayout(new BorderLayout());

        // One stretching column, so legend entries fill the panel's width.
        GridBagLayout panelLegendLayout = new GridBagLayout();
        panelLegendLayout.columnWeights = new double[]{1.0};
        panelLegendLayout.rowWeights = new double[]{0.0};
        panelLegend.setLayout(panelLegendLayout);

        jLabel1.setText("Plot legend");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        // The header label sits in row 0, and subscribe appends buttons beneath it.
        panelLegend.add(jLabel1, gridBagConstraints);

        jButton1.setText("pause/unpause");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        buttonSubscribe.setText("add to plot");
        buttonSubscribe.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonSubscribeActionPerformed(evt);
            }
        });

        buttonClearPlot.setText("clear plot");
        buttonClearPlot.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonClearPlotActionPerformed(evt);
            }
        });

        // The top row holds the feed label and both combo boxes, the plot fills the area below,
        // and the legend with its buttons forms a right-hand column.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                .addContainerGap()
                                                .addComponent(jLabel2)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(comboBoxVenue, 0, 198, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(comboBoxSymbol, 0, 197, Short.MAX_VALUE))
                                        .addComponent(panelPlot, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                )
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(panelLegend, GroupLayout.PREFERRED_SIZE, 169, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(buttonSubscribe, GroupLayout.PREFERRED_SIZE, 165, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jButton1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 162, GroupLayout.PREFERRED_SIZE)
                                        )
                                        .addComponent(buttonClearPlot, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 162, GroupLayout.PREFERRED_SIZE)
                                )
                        )
        );
        // A large flexible gap under the legend pushes the clear and pause buttons toward the
        // bottom.
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel2)
                                        .addComponent(comboBoxVenue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(buttonSubscribe)
                                        .addComponent(comboBoxSymbol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(panelPlot, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                .addComponent(panelLegend, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 407, Short.MAX_VALUE)
                                                .addComponent(buttonClearPlot)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButton1)
                                        )
                                )
                        )
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void buttonSubscribeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonSubscribeActionPerformed
        // The symbol combo box holds InstrumentPair items, so the cast matches its model.
        InstrumentPair selected = (InstrumentPair) ( comboBoxSymbol.getSelectedItem() );
        // nothing to add when no symbol is selected
        if (selected == null)
            return;
        subscribe(selected);
    }//GEN-LAST:event_buttonSubscribeActionPerformed

    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Toggles whether marketDataUpdate writes to the chart; buffers fill either way.
        isPlotPaused = !isPlotPaused;
    }//GEN-LAST:event_jButton1ActionPerformed

    private void buttonClearPlotActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonClearPlotActionPerformed
        // Chart series are not rewritten here, so each keeps its drawn data until marketDataUpdate
        // next updates that pair.
        liveSubscriptions.forEach(InstrumentPair::clear);
        xyChartPanel.revalidate();
        xyChartPanel.repaint();
    }//GEN-LAST:event_buttonClearPlotActionPerformed

    private void comboBoxSymbolActionPerformed(ActionEvent evt) {//GEN-FIRST:event_comboBoxSymbolActionPerformed
    }//GEN-LAST:event_comboBoxSymbolActionPerformed

    private void comboBoxVenueActionPerformed(ActionEvent evt) {//GEN-FIRST:event_comboBoxVenueActionPerformed
        // Skips events fired while the feed list is empty, such as while it is being cleared.
        if (comboBoxVenue.getItemCount() > 0)
            rebuildSymbolDropDown();
    }//GEN-LAST:event_comboBoxVenueActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton buttonClearPlot;
    private javax.swing.JButton buttonSubscribe;
    /**
     * Items are InstrumentPair values shown by their toString, which is also their sort key.
     */
    private javax.swing.JComboBox<InstrumentPair> comboBoxSymbol;
    private javax.swing.JComboBox<String> comboBoxVenue;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel3;
    /**
     * Holds the header label followed by one button for each pair on the chart.
     */
    private javax.swing.JPanel panelLegend;
    /**
     * Hosts the chart panel in its center.
     */
    private javax.swing.JPanel panelPlot;
    // End of variables declaration//GEN-END:variables
}

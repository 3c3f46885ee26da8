/*
 * Runs a Swing tool panel for picking market data feeds and symbols, subscribing to them, listing
 * the live books in a sorted, filtered table, and showing one market depth panel per subscribed
 * pair on a second tab. start wires the panel to the streaming cache. Each change in the symbol,
 * exchange or venue reference models then runs refresh, which restores saved subscriptions once
 * all three are loaded and rebuilds both drop-downs. Feed-to-exchange mappings are joined with
 * symbol reference data into InstrumentPair values, and the buttons subscribe or unsubscribe these
 * through the table model while the depth panel map is kept in step. saveState writes
 * subscriptions and depth panel keys as JSON, and broadcasts switch a row filter that hides
 * symbols past their settlement date.
 */
package com.norvolor.guiswing.panels;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.cache.StreamingMarketDataBookTableModel;
import com.norvolor.guiswing.commands.FilterExpiredSymbolsOff;
import com.norvolor.guiswing.commands.FilterExpiredSymbolsOn;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.MarketDepthPanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.components.WrapLayout;
import com.norvolor.guiswing.events.MarketDataBook;
import com.norvolor.guiswing.events.MutableSymbol;
import com.norvolor.guiswing.laf.Colours;
import com.norvolor.guiswing.service.MenuFactory;
import com.norvolor.guiswing.service.StreamingCache;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

public class MarketDataPanel extends AbstractToolPanel {

    /**
     * Set once loadState has run, so saved subscriptions are restored at most once however many
     * reference-data events arrive.
     */
    private boolean isLoaded = false;
    /**
     * Starts from the menu's setting when the panel is built; after that it changes only through
     * processGuiBroadcastMessage.
     */
    private boolean filterExpiredSymbolsOn=MenuFactory.isFilterExpiredSymbolsOn();

    private final DefaultComboBoxModel<String> feedModel = new DefaultComboBoxModel<>();
    private final DefaultComboBoxModel<InstrumentPair> symbolModel = new DefaultComboBoxModel<>();
    /**
     * Both stay null until start runs; saveState checks marketDataModel for that case, and other
     * methods assume start has already been called.
     */
    private StreamingMarketDataBookTableModel marketDataModel;
    private StreamingCache dataCache;
    /**
     * Holds one depth panel per subscribed pair; its keys are what saveState writes as
     * "depthPanels", and subscribe relies on computeIfAbsent here so a pair never gets two panels.
     */
    private final Map<InstrumentPair, MarketDepthPanel> marketDepthPanelMap = new HashMap<>();
    private JButton buttonAllUnsubscribe;
    private JButton buttonSubscribe;
    private JButton buttonUnsubscribe;
    private JButton buttonVenueSubscribe;
    private JButton buttonVenueUnsubscribe;
    private JComboBox<InstrumentPair> comboBoxSymbol;
    private JComboBox<String> comboBoxVenue;
    private JLabel jLabel2;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JTabbedPane jTabbedPane1;
    private FilteredTablePanel marketDataTable;
    private JPanel marketDepthGroupPanel;
    private JScrollPane marketDepthGroupScrollPanel;

    /**
     * The combo models can only be set after initComponents, because the combo boxes are created
     * there.
     */
    public MarketDataPanel() {
        initComponents();
        comboBoxVenue.setModel(feedModel);
        comboBoxSymbol.setModel(symbolModel);
        // initComponents gives the depth group panel a GroupLayout; replacing it here lets depth
        // panels added later flow left to right and wrap onto new rows as the tab narrows.
        marketDepthGroupPanel.setLayout(new WrapLayout(FlowLayout.LEFT));
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(final ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting");
        // Always opens on the "subscriptions" tab, index 0 in initComponents.
        jTabbedPane1.setSelectedIndex(0);

        // dataCache must be assigned before the listeners and the first refresh run, since refresh
        // and getAllInstrumentPairs read every model through it.
        dataCache = toolPanelServices.getDataCache();
        marketDataModel = dataCache.getMarketDataModel();
        toolPanelServices.addBroadcastListener(this::processGuiBroadcastMessage);

        // The three listeners are registered before the first refresh, so reference data that
        // finishes loading later still triggers the one-time restore of saved state.
        dataCache.getRefDataSymbolModel().addTableModelListener(t -> refresh(toolPanelServices));
        dataCache.getRefDataExchangeModel().addTableModelListener(t -> refresh(toolPanelServices));
        dataCache.getRefDataVenueModel().addTableModelListener(t -> refresh(toolPanelServices));

        marketDataModel.setDataCache(dataCache);
        // The delete binding below resolves to the MarketDataBook overload of unsubscribe, which
        // maps a table row back to its stored subscription.
        bindReadOnly(marketDataModel, marketDataTable, this::selectedItem);
        marketDataModel.bindDeleteAction(marketDataTable, this::unsubscribe);

        SwingHelpers.setPreferredColumnWidth(marketDataTable,150,"bid price","bid quantity","ask price","ask quantity");
        SwingHelpers.setDefaultSortColumn(marketDataTable, ColumnDictionary.name);

        // The renderer gets a view row, which may differ from the model row once the table is
        // sorted or filtered, so it converts the index before reading the book. Statuses other
        // than OPEN, CLOSED and DOWN leave the component's foreground as it was handed in.
        marketDataTable.setCellRenderer((component, row, column, isSelected, hasFocus, value) -> {
            int modelIndex = marketDataTable.getTable().convertRowIndexToModel(row);
            MarketDataBook marketDataBook = marketDataModel.get(modelIndex);
            switch (marketDataBook.getStatus()) {
                case "OPEN" -> component.setForeground(Colours.OPEN.getColor());
                case "CLOSED" -> component.setForeground(Colours.CLOSED.getColor());
                case "DOWN" -> component.setForeground(Colours.DOWN.getColor());
                default -> {
                }
            }
            return component;
        });

        refresh(toolPanelServices);
    }

    /**
     * isLoaded becomes true even when loadState logged a parse failure, because loadState catches
     * IOException itself, so a bad saved value is not retried on later events.
     */
    private void refresh(ToolPanelServices toolPanelServices) {
        if (!isLoaded && areCachesLoaded()) {
            loadState(toolPanelServices);
            isLoaded = true;
        }
        // Both drop-downs are rebuilt on every reference-data event, so the feed selection returns
        // to the first feed in sorted order each time. The symbol list is rebuilt explicitly, so
        // it is fresh even if the venue selection did not change.
        rebuildFeedDropDown();
        rebuildSymbolDropDown();

    }

    /**
     * Restores the two JSON sets written by saveState. Only pairs that the current reference data
     * can still build are kept, because a pair whose feed, exchange or symbol is gone could not be
     * matched to live data.
     */
    private void loadState(final ToolPanelServices toolPanelServices) {
        var mapper = new ObjectMapper();
        try {

            var validPairs = getAllInstrumentPairs(dataCache);

            // Subscriptions
            String subscriptions = toolPanelServices.readProperty("subscriptions");
            // A missing or blank property means nothing was saved, and the step is skipped; a
            // saved "[]" parses to an empty set and subscribes nothing.
            if (subscriptions != null && !subscriptions.isBlank()) {
                Set<InstrumentPair> state =
                        mapper.readValue(subscriptions, new TypeReference<Set<InstrumentPair>>() {
                        });
                LOGGER.debug("MktData subscription size before filtering: {}", state.size());
                 state = state.stream()
                        .filter(validPairs::contains)
                        .collect(Collectors.toSet());
                LOGGER.debug("MktData subscription size after filtering: {}", state.size());
                // Besides the bulk subscribe, each pair also goes through subscribe, which creates
                // its depth panel and reapplies the expiry filter.
                marketDataModel.subscribeMany(state);
                state.forEach(this::subscribe);
            }

            String depthPanels = toolPanelServices.readProperty("depthPanels");
            if (depthPanels != null && !depthPanels.isBlank()) {
                Set<InstrumentPair> state =
                        mapper.readValue(depthPanels, new TypeReference<Set<InstrumentPair>>() {
                        });
                // Only saved depth-panel pairs that are no longer valid are passed to
                // removeDepthPanel; for a pair with no panel in the map that call just revalidates
                // the container.
                state.stream()
                        .filter(p->!validPairs.contains(p))
                        .forEach(this::removeDepthPanel);

            }

        } catch (IOException e) {
            LOGGER.warn("could not load plot subscriptions", e);
        }
    }

    private boolean areCachesLoaded() {
        return dataCache.getRefDataSymbolModel().isLoaded()
                && dataCache.getRefDataVenueModel().isLoaded()
                && dataCache.getRefDataExchangeModel().isLoaded();
    }

    private void selectedItem(MarketDataBook t) {
    }

    /**
     * Builds every pair the reference data allows: feeds come from the order-venue mapping limited
     * to the names listed as market feeds, and each mapped exchange contributes all its symbols.
     * For example, if feed F maps to exchanges 1 and 2, symbols 10 and 11 belong to exchange 1 and
     * exchange 2 has none, the result is two pairs, F with exchange 1's name and symbol 10, and F
     * with exchange 1's name and symbol 11.
     */
    private Set<InstrumentPair> getAllInstrumentPairs(StreamingCache dataCache) {

        var refDataExchangeModel = dataCache.getRefDataExchangeModel();
        var refDataSymbolModel = dataCache.getRefDataSymbolModel();
        final Set<String> marketFeeds = dataCache.getServiceNames().marketFeeds();
        // The entries come from an existing map, so their keys are unique and toMap cannot hit a
        // duplicate key here.
        final Map<String, Set<Long>> marketFeedMapping =
                dataCache.getServiceNames().orderVenueMapping().entrySet().stream()
                        .filter(e -> marketFeeds.contains(e.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey,
                                Map.Entry::getValue));

        // 1.) Group symbol ids by exchange id
        final Map<Long, Set<Long>> exchangeToSymbol = new HashMap<>();
        for (int i = 0; i < refDataSymbolModel.getRowCount(); i++) {
            MutableSymbol symbol = refDataSymbolModel.get(i);
            exchangeToSymbol
                    .computeIfAbsent(symbol.getExchangeId(), l -> new HashSet<>())
                    .add(symbol.getId());
        }

        // 2.) Pair them with the feed names
        final Set<InstrumentPair> instrumentPairs = new HashSet<>();
        // Exchanges whose lookup returns null and symbols whose lookup returns null are skipped,
        // so every pair carries real exchange and symbol names; the HashSet drops a pair produced
        // twice.
        marketFeedMapping.forEach((feedName, exchangeIds) ->
                exchangeIds.stream()
                        .filter(exchangeToSymbol::containsKey)
                        .filter(exId -> refDataExchangeModel.lookup(exId) != null)
                        .forEach(exId -> exchangeToSymbol.get(exId).stream()
                                .filter(symbolId -> refDataSymbolModel.lookup(symbolId) != null)
                                .forEach(symbolId -> instrumentPairs.add(
                                        new InstrumentPair(feedName,
                                                refDataExchangeModel.lookup(exId).getName(),
                                                symbolId,
                                                refDataSymbolModel.lookup(symbolId).getName())))));
        return instrumentPairs;
    }

    /**
     * Rebuilds from the current market feed names in sorted order and selects the first, or clears
     * the selection when no feed exists; rebuildSymbolDropDown depends on this selection.
     */
    private void rebuildFeedDropDown() {
        final Set<String> marketFeeds = dataCache.getServiceNames().marketFeeds();

        feedModel.removeAllElements();
        feedModel.addAll(marketFeeds.stream().sorted().toList());

        if (feedModel.getSize() > 0) {
            comboBoxVenue.setSelectedItem(feedModel.getElementAt(0));
        } else {
            comboBoxVenue.setSelectedItem(null);
        }
    }

    /**
     * Fills the symbol drop-down with the pairs for the selected feed, using the same rules as
     * getAllInstrumentPairs but for one feed. Every early return leaves the list empty with no
     * selection, so the subscribe buttons then do nothing.
     */
    private void rebuildSymbolDropDown() {
        if (feedModel.getSize() == 0) {
            symbolModel.removeAllElements();
            comboBoxSymbol.setSelectedItem(null);
            return;
        }
        // After a rebuild the venue combo may still have no selection, so the first feed is chosen
        // rather than leaving the symbol list empty.
        if (comboBoxVenue.getSelectedItem() == null) {
            comboBoxVenue.setSelectedItem(feedModel.getElementAt(0));
        }

        Object selectedVenue = comboBoxVenue.getSelectedItem();
        // Checked again because setSelectedItem may not take effect, and the symbol list must not
        // be built for a null feed.
        if (selectedVenue == null) {
            symbolModel.removeAllElements();
            comboBoxSymbol.setSelectedItem(null);
            return;
        }
        String feedName = selectedVenue.toString();

        // The lookup uses the raw order-venue mapping, which works because feedModel only ever
        // holds names taken from the market feed set.
        Set<Long> exchangeIds = dataCache.getServiceNames().orderVenueMapping()
                .get(feedName);
        if (exchangeIds == null || exchangeIds.isEmpty()) {
            symbolModel.removeAllElements();
            comboBoxSymbol.setSelectedItem(null);
            return;
        }

        var refDataExchangeModel = dataCache.getRefDataExchangeModel();
        var refDataSymbolModel = dataCache.getRefDataSymbolModel();

        // 1.) Group symbol ids by exchange id
        final Map<Long, Set<Long>> exchangeToSymbol = new HashMap<>();
        // The symbol table is grouped again on each call, so the cost grows with the number of
        // symbols every time the venue changes or reference data arrives.
        for (int i = 0; i < refDataSymbolModel.getRowCount(); i++) {
            MutableSymbol symbol = refDataSymbolModel.get(i);
            exchangeToSymbol
                    .computeIfAbsent(symbol.getExchangeId(), l -> new HashSet<>())
                    .add(symbol.getId());
        }

        // 2.) Pair them with the feed names
        symbolModel.removeAllElements();
        final Set<InstrumentPair> instrumentPairs = new HashSet<>();
        exchangeIds.stream()
                .filter(exchangeToSymbol::containsKey)
                .forEach(exId -> exchangeToSymbol.get(exId).forEach(symbolId -> {
                    if (refDataExchangeModel.lookup(exId) != null
                            && refDataSymbolModel.lookup(symbolId) != null) {
                        instrumentPairs.add(new InstrumentPair(feedName,
                                refDataExchangeModel.lookup(exId).getName(),
                                symbolId,
                                refDataSymbolModel.lookup(symbolId).getName()));
                    }
                }));

        // The set has no stable order, so pairs are sorted by their text form to give a repeatable
        // list and a predictable first selection.
        symbolModel.addAll(instrumentPairs.stream()
                .sorted(Comparator.comparing(InstrumentPair::toString))
                .toList());
        if (symbolModel.getSize() > 0) {
            comboBoxSymbol.setSelectedItem(symbolModel.getElementAt(0));
        } else {
            comboBoxSymbol.setSelectedItem(null);
        }
    }

    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.info("stopping");
    }

    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        // The table's own state is saved first, and it is written even when the JSON step below
        // fails.
        marketDataTable.saveState(toolPanelServices::writeProperty);

        // write current state
        var mapper = new ObjectMapper();
        try {

            toolPanelServices.writeProperty("depthPanels", 
                    mapper.writeValueAsString(marketDepthPanelMap.keySet()));

            // When start never ran there is no model, and "[]" is written so a later loadState
            // reads an empty set instead of failing.
            if (marketDataModel != null) {
                toolPanelServices.writeProperty("subscriptions",
                        mapper.writeValueAsString(marketDataModel.getSubscriptions()));
            } else {
                toolPanelServices.writeProperty("subscriptions", "[]");
            }

        } catch (JsonProcessingException e) {
            LOGGER.warn("could not save plot subscriptions", e);
        }
    }
    /**
     * Subscribes through the model, then adds a depth panel only when the pair has none yet. The
     * panel's close callback removes it through removeDepthPanel, so the map and the container
     * stay in step.
     */
    private void subscribe(InstrumentPair instrumentPair) {
        LOGGER.debug("subscribe to market data:{}", instrumentPair.subscription());
        marketDataModel.subscribe(instrumentPair);
        marketDepthPanelMap.computeIfAbsent(instrumentPair, p -> {
            MarketDepthPanel panel 
                = new MarketDepthPanel(instrumentPair, marketDataModel, 
                    ()->{removeDepthPanel(instrumentPair);});                    
            // The panel is started before it is added and the container revalidated, so it is live
            // by the time it is laid out.
            panel.start();
            marketDepthGroupPanel.add(panel);
            marketDepthGroupPanel.revalidate();
            return panel;
        });
        // The expiry filter is installed again after every subscribe, so a new row is checked
        // against the current setting.
        this.updateExpiredSymbolsFilter();
    }

    /**
     * Subscribes only the pairs now listed for the selected feed, not every pair of every feed.
     */
    private void subscribeVenue() {
        for (int i = 0; i < symbolModel.getSize(); i++) {
            InstrumentPair instrumentPair = symbolModel.getElementAt(i);
            subscribe(instrumentPair);
        }
    }

    /**
     * A pair with no panel returns null from the map and nothing is stopped or removed; the
     * container is revalidated either way so the wrap layout reflows.
     */
    private void removeDepthPanel(InstrumentPair instrumentPair){
            MarketDepthPanel removedPanel 
                    = marketDepthPanelMap.remove(instrumentPair);
            if(removedPanel != null){
                removedPanel.stop();
                marketDepthGroupPanel.remove(removedPanel);
            }
            marketDepthGroupPanel.revalidate();    
    }

    /**
     * Like subscribeVenue, this covers only the pairs of the feed that is selected now.
     */
    private void unsubscribeVenue() {
        for (int j = 0; j < symbolModel.getSize(); j++) {
            InstrumentPair instrumentPair = symbolModel.getElementAt(j);
            unsubscribe(instrumentPair);
        }
    }

    /**
     * The model is told first and the depth panel removed second; a pair with no panel is a no-op
     * for the second step.
     */
    private void unsubscribe(InstrumentPair instrumentPair) {
        
        marketDataModel.unsubscribe(instrumentPair);
        removeDepthPanel(instrumentPair);
    }

    /**
     * Takes the subscribed pair of a table row, since a pair rebuilt from the book has no symbol
     * name and its subscription key would match no stored subscription.
     */
    private void unsubscribe(MarketDataBook marketDataBook) {
        unsubscribe(marketDataModel.getSubscriptions().stream().filter(p -> p.filter(marketDataBook)).findFirst()
                .orElseGet(() -> new InstrumentPair(marketDataBook)));
    }

    /**
     * Uses the set the model reports as removed, so only panels of pairs it actually dropped are
     * stopped.
     */
    private void unsubscribeAll() {
        LOGGER.debug("unsubscribe all market data");
        Set<InstrumentPair> removed = marketDataModel.unsubscribeAll();
        for (InstrumentPair instrumentPair : removed) {
            removeDepthPanel(instrumentPair);
        }
    }

    /**
     * The flag checks skip messages that would not change the state, so the filter is not rebuilt
     * needlessly; any other message type is ignored.
     */
    public void processGuiBroadcastMessage(final Object broadcastMessage) {
        if (broadcastMessage instanceof FilterExpiredSymbolsOff && filterExpiredSymbolsOn ) {
            filterExpiredSymbolsOn = false;
            updateExpiredSymbolsFilter();
        } else if (broadcastMessage instanceof FilterExpiredSymbolsOn 
                && !filterExpiredSymbolsOn) {
            filterExpiredSymbolsOn = true;
            updateExpiredSymbolsFilter();
        }
    }
    /**
     * When the flag is on, a row is hidden only if its symbol is found by name, has a settlement
     * date that parses, and that date is before today. A blank name, an unknown symbol, an
     * unparseable date or any exception keeps the row visible.
     */
    private void updateExpiredSymbolsFilter() {
        if(filterExpiredSymbolsOn) {
            marketDataTable.setDefaultFilter(new RowFilter<TableModel, Integer>() {
                @Override
                public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
                    try {
                        // Reads the "name" column through its model index, since the entry holds
                        // model values and the view order of columns may differ.
                        String symbolName = (String) entry.getValue(
                                marketDataTable.getColumn("name").getModelIndex()
                        );

                        if (symbolName == null || symbolName.isBlank()) {
                            return true;
                        }

                        MutableSymbol symbol =
                                dataCache.getRefDataSymbolModel().findByName(symbolName);

                        if (symbol == null) {
                            return true;
                        }

                        long settlementDate = symbol.getSettlementDate();
                        // isValidDate is checked first because isSymbolExpired parses without a
                        // guard and would throw on a bad value.
                        if (!isValidDate(settlementDate)) {
                            return true;
                        }

                        return !isSymbolExpired(settlementDate);

                    } catch (Exception e) {
                        return true;
                    }
                }
            });
        } else {
            marketDataTable.setDefaultFilter(null);
        }
    }

    /**
     * Treats the number as the digits of a yyyyMMdd date; zero or negative values return false
     * without parsing, and digits that form no real date, such as a month part of 13, fail the
     * parse and also return false.
     */
    public static boolean isValidDate(long dateLong) {
        if (dateLong <= 0) {
            return false;
        }

        String dateStr = String.valueOf(dateLong);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        try {
            LocalDate.parse(dateStr, formatter);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
    /**
     * Assumes a value that already passed isValidDate; otherwise the parse throws
     * DateTimeParseException. The check is strictly after, so on the settlement day itself the
     * symbol still counts as live, and today comes from the system clock and default time zone.
     */
    public static boolean isSymbolExpired(long settlementDateLong) {

        String dateStr = String.valueOf(settlementDateLong);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        LocalDate settlementDate = LocalDate.parse(dateStr, formatter);

        // Check if today is after the settlement date
        return LocalDate.now().isAfter(settlementDate);
    }



    /**
     * Builds the two tabs. The first holds a top row with the label, unsubscribe-all, the venue
     * combo with its plus and minus buttons, then the symbol combo with its own plus and minus
     * buttons, with the table below stretching to fill the space. The second holds the scrollable
     * depth panel group.
     */
    private void initComponents() {

        jPanel2 = new JPanel();
        jTabbedPane1 = new JTabbedPane();
        jPanel3 = new JPanel();
        jLabel2 = new JLabel();
        comboBoxVenue = new JComboBox<>();
        comboBoxSymbol = new JComboBox<>();
        buttonSubscribe = new JButton();
        buttonUnsubscribe = new JButton();
        marketDataTable = new FilteredTablePanel();
        buttonVenueUnsubscribe = new JButton();
        buttonVenueSubscribe = new JButton();
        buttonAllUnsubscribe = new JButton();
        marketDepthGroupScrollPanel = new JScrollPane();
        marketDepthGroupPanel = new JPanel();

        // jPanel2 gets an empty layout but is never added to any container in this method.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 100, Short.MAX_VALUE));
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 100, Short.MAX_VALUE));

        jLabel2.setText("Select market data source");
        comboBoxVenue.setToolTipText("Select Venue");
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

        buttonSubscribe.setText("+");
        buttonSubscribe.setToolTipText("Subscribe Symbol");
        buttonSubscribe.setMaximumSize(new Dimension(40, 23));
        buttonSubscribe.setMinimumSize(new Dimension(40, 23));
        buttonSubscribe.setPreferredSize(new Dimension(40, 23));
        buttonSubscribe.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonSubscribeActionPerformed(evt);
            }
        });

        buttonUnsubscribe.setText("-");
        buttonUnsubscribe.setToolTipText("Unsubscribe Symbol");
        buttonUnsubscribe.setMaximumSize(new Dimension(40, 23));
        buttonUnsubscribe.setMinimumSize(new Dimension(40, 23));
        buttonUnsubscribe.setPreferredSize(new Dimension(40, 23));
        buttonUnsubscribe.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonUnsubscribeActionPerformed(evt);
            }
        });

        buttonVenueUnsubscribe.setText("-");
        buttonVenueUnsubscribe.setToolTipText("Unsubcribe Venue");
        buttonVenueUnsubscribe.setMaximumSize(new Dimension(40, 23));
        buttonVenueUnsubscribe.setMinimumSize(new Dimension(40, 23));
        buttonVenueUnsubscribe.setPreferredSize(new Dimension(40, 23));
        buttonVenueUnsubscribe.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonVenueUnsubscribeActionPerformed(evt);
            }
        });

        buttonVenueSubscribe.setText("+");
        buttonVenueSubscribe.setToolTipText("Subscribe Venue");
        buttonVenueSubscribe.setMaximumSize(new Dimension(40, 23));
        buttonVenueSubscribe.setMinimumSize(new Dimension(40, 23));
        buttonVenueSubscribe.setPreferredSize(new Dimension(40, 23));
        buttonVenueSubscribe.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonVenueSubscribeActionPerformed(evt);
            }
        });

        buttonAllUnsubscribe.setText("-");
        buttonAllUnsubscribe.setToolTipText("Unsubcribe All");
        buttonAllUnsubscribe.setMaximumSize(new Dimension(40, 23));
        buttonAllUnsubscribe.setMinimumSize(new Dimension(40, 23));
        buttonAllUnsubscribe.setPreferredSize(new Dimension(40, 23));
        buttonAllUnsubscribe.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonAllUnsubscribeActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(marketDataTable, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(jPanel3Layout.createSequentialGroup()
                                        .addComponent(jLabel2)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(buttonAllUnsubscribe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addGap(12, 12, 12)
                                        .addComponent(comboBoxVenue, 0, 303, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(buttonVenueSubscribe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(buttonVenueUnsubscribe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(comboBoxSymbol, 0, 303, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(buttonSubscribe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(buttonUnsubscribe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addGap(30, 30, 30)))
                        .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel2)
                                .addComponent(comboBoxVenue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(buttonSubscribe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(buttonUnsubscribe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(comboBoxSymbol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(buttonVenueUnsubscribe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(buttonVenueSubscribe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(buttonAllUnsubscribe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(marketDataTable, GroupLayout.DEFAULT_SIZE, 345, Short.MAX_VALUE)
                        .addContainerGap())
        );

        jTabbedPane1.addTab("subscriptions", jPanel3);

        // This GroupLayout and its size gaps are discarded when the constructor installs a
        // WrapLayout on the same panel.
        GroupLayout marketDepthGroupPanelLayout = new GroupLayout(marketDepthGroupPanel);
        marketDepthGroupPanel.setLayout(marketDepthGroupPanelLayout);
        marketDepthGroupPanelLayout.setHorizontalGroup(marketDepthGroupPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 1071, Short.MAX_VALUE));
        marketDepthGroupPanelLayout.setVerticalGroup(marketDepthGroupPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 384, Short.MAX_VALUE));

        marketDepthGroupScrollPanel.setViewportView(marketDepthGroupPanel);

        jTabbedPane1.addTab("market depth", marketDepthGroupScrollPanel);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING));
    }

    private void buttonSubscribeActionPerformed(ActionEvent evt) {
        // The symbol combo holds InstrumentPair items through symbolModel, so the cast holds; the
        // selection is null after a rebuild finds no symbols.
        InstrumentPair instrumentPair = (InstrumentPair) comboBoxSymbol.getSelectedItem();
        // nothing to subscribe when the feed has no symbols
        if (instrumentPair != null) {
            subscribe(instrumentPair);
        }
    }

    private void buttonUnsubscribeActionPerformed(ActionEvent evt) {
        // Same null guard as subscribe, for a feed whose symbol list is empty.
        InstrumentPair instrumentPair = (InstrumentPair) comboBoxSymbol.getSelectedItem();
        if (instrumentPair != null) {
            unsubscribe(instrumentPair);
        }
    }

    private void comboBoxVenueActionPerformed(ActionEvent evt) {
        // Skips the rebuild while the venue combo is empty, as it is briefly during
        // rebuildFeedDropDown.
        if (comboBoxVenue.getItemCount() > 0) {
            rebuildSymbolDropDown();
        }
    }

    private void buttonVenueUnsubscribeActionPerformed(ActionEvent evt) {
        unsubscribeVenue();
    }

    private void buttonVenueSubscribeActionPerformed(ActionEvent evt) {
        subscribeVenue();
    }

    private void comboBoxSymbolActionPerformed(ActionEvent evt) {
    }

    /**
     * Differs from the venue buttons: this one clears every subscription in the model, whatever
     * feed is selected.
     */
    private void buttonAllUnsubscribeActionPerformed(ActionEvent evt) {
        unsubscribeAll();
    }

}

/*
 * Shows a manual order-entry form above a filtered table of orders, and sends new orders and
 * cancels over REST. The constructor fills the order-type and time-type combos. start takes
 * reference-data models from the streaming cache, restores saved field values from a JSON
 * property, and attaches listeners that rebuild the symbol, book and account drop-downs whenever
 * their tables change. It also binds the order table with its renderer and delete-to-cancel
 * action. The place-order button validates the numeric fields, builds a JSON body by string
 * concatenation and posts it; saveState writes the field choices back, and stop detaches the three
 * listeners added in start.
 */
package com.norvolor.guiswing.panels;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.cache.StreamingIdentifiableTableModel;
import com.norvolor.guiswing.cache.StreamingRefDataTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.MutableAccount;
import com.norvolor.guiswing.events.MutableBook;
import com.norvolor.guiswing.events.MutableExchange;
import com.norvolor.guiswing.events.MutableSymbol;
import com.norvolor.guiswing.events.OrderMessage;
import com.norvolor.guiswing.events.OrderType;
import com.norvolor.guiswing.events.Status;
import com.norvolor.guiswing.events.TimeType;
import com.norvolor.guiswing.laf.Colours;
import com.norvolor.guiswing.net.RestHelper;
import com.norvolor.guiswing.service.StreamingCache;
import com.norvolor.guiswing.service.ToolPanelServices;
import com.norvolor.guiswing.service.dispatch.EventMarshaller;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.TableModelListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Panel contains a grid like display, plus manual order interface
 */
public class ExecutionsPanel extends AbstractToolPanel {
    /**
     * Used only for the warnings when field state cannot be loaded or saved; the other messages go
     * through LOGGER, which this class uses without declaring it.
     */
    private static final Logger log = LogManager.getLogger(ExecutionsPanel.class);
    /**
     * Backing model for comboBoxSymbol, emptied and refilled on each rebuildDropDown call rather
     * than edited item by item.
     */
    private final DefaultComboBoxModel<InstrumentPair> symbolModel = new DefaultComboBoxModel<>();
    /**
     * Backing model for comboAccount; placing orders and saving state read the selection from this
     * model, not from the combo.
     */
    private final DefaultComboBoxModel<Pair> accountModel = new DefaultComboBoxModel<>();
    private final DefaultComboBoxModel<Pair> bookModel = new DefaultComboBoxModel<>();
    /**
     * Stays null until start runs, which is why stop checks it before removing listeners.
     */
    private StreamingCache dataCache;
    /**
     * REST client bound to the cancel endpoint; the client for the create endpoint is kept in
     * restHelper, which start assigns alongside this one.
     */
    private RestHelper restHelperCancel;
    /**
     * An empty value leaves the symbol list unrestricted; otherwise only symbols reached through
     * the order-venue feed of this name are offered, and the order table is filtered to that
     * venue.
     */
    private final String venue_name;
    /**
     * The last loaded or saved field values; the account and book rebuilds match its names to
     * choose which row to select.
     */
    private TradeFieldState tradeFieldState;
    /**
     * Kept so that stop can remove exactly the listener instances that start added.
     */
    private TableModelListener symbolListener, bookListener, accountListener;


    public ExecutionsPanel() {
        // An empty venue means the panel offers symbols from every order venue and does not filter
        // the order table.
        this("");
    }


    public ExecutionsPanel(String venue) {
        venue_name = venue;
        initComponents();
        // The combos are given models held in fields, so the rebuild methods can replace the
        // contents without going through the combos.
        comboBoxSymbol.setModel(symbolModel);
        comboAccount.setModel(accountModel);
        comboBook.setModel(bookModel);
        // Replaces the single placeholder from initComponents with every OrderType name except
        // NULL_VAL, in declaration order; adding the first name selects it, which fires the item
        // listener registered in initComponents.
        comboOrderType.removeAllItems();
        for (OrderType value : OrderType.values())
            if (value != OrderType.NULL_VAL)
                comboOrderType.addItem(value.name());
        // Same as the order types: the placeholder is replaced by every TimeType name except
        // NULL_VAL.
        comboTimeType.removeAllItems();
        for (TimeType value : TimeType.values())
            if (value != TimeType.NULL_VAL)
                comboTimeType.addItem(value.name());
    }


    @Override
    public JPanel panel() {
        return this;
    }


    /**
     * Lifecycle entry point; it must run before the drop-downs, the order button or cancel can
     * work, because it sets the cache, the REST clients and the restored field state.
     */
    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting");
        dataCache = toolPanelServices.getDataCache();
        StreamingRefDataTableModel<MutableExchange> refDataExchangeModel = dataCache.getRefDataExchangeModel();
        StreamingRefDataTableModel<MutableSymbol> refDataSymbolModel = dataCache.getRefDataSymbolModel();
        StreamingRefDataTableModel<MutableBook> refDataBookTableModel = dataCache.getRefDataBookModel();
        StreamingRefDataTableModel<MutableAccount> refDataAccountModel = dataCache.getRefDataAccountModel();
        // Placeholder state with null symbol, direction, order type and time type, and book and
        // account pairs with id -1; it is used whenever no saved property exists.
        tradeFieldState = new TradeFieldState();
        ObjectMapper mapper = new ObjectMapper();
        try {
            String tradeFieldStateString = toolPanelServices.readProperty("tradeFieldState");
            if (tradeFieldStateString != null) {
                // Each setSelectedItem below is ignored by a non-editable JComboBox when the saved
                // value is not in its list, so a saved choice no longer offered leaves the current
                // selection unchanged.
                tradeFieldState = mapper.readValue(toolPanelServices.readProperty("tradeFieldState"), TradeFieldState.class);
                comboSide.setSelectedItem(tradeFieldState.direction);
                // The state holds the enum, but the combo holds its names, so name() is needed for
                // the match.
                comboOrderType.setSelectedItem(tradeFieldState.orderType().name());
                comboTimeType.setSelectedItem(tradeFieldState.timeType());
                // The leverage combo keeps its first entry, OFF, when nothing was saved.
                if (tradeFieldState.leverage != null && !tradeFieldState.leverage.isEmpty())
                    comboLeverage.setSelectedItem(tradeFieldState.leverage());
                checkBoxPostOnly.setSelected(tradeFieldState.postOnly());
            }
        }
        catch (JsonProcessingException e) {
            // A parse failure happens before any combo is touched, so the placeholder state stays
            // and the combos keep their initial selections.
            log.warn("could not load state", e);
        }
        // Each listener rebuilds its whole drop-down on any table change, until stop removes it. The
        // direct calls that follow fill the combos with data already cached before the listeners
        // were attached.
        refDataSymbolModel.addTableModelListener(symbolListener = t -> rebuildDropDown(refDataExchangeModel, refDataSymbolModel));
        refDataBookTableModel.addTableModelListener(bookListener = t -> rebuildBookDropDown(refDataBookTableModel));
        refDataAccountModel.addTableModelListener(accountListener = t -> rebuildAccountDropDown(refDataAccountModel));
        rebuildDropDown(refDataExchangeModel, refDataSymbolModel);
        rebuildBookDropDown(refDataBookTableModel);
        rebuildAccountDropDown(refDataAccountModel);
        // Both endpoints share the symbol model's REST prefix; the create client lands in
        // restHelper, which buttonOrderActionPerformed posts through.
        restHelper = toolPanelServices.getRestHelper(refDataSymbolModel.getRestPrefix() + "/api/trading/create");
        restHelperCancel = toolPanelServices.getRestHelper(refDataSymbolModel.getRestPrefix() + "/api/trading/cancel");
        StreamingIdentifiableTableModel<OrderMessage> orderDataModel = dataCache.getOrderDataModel();
        bindReadOnly(orderDataModel, orderTablePanel, this::selectedItem);
        // A blank venue means no default filter, so every order in the cache appears.
        if (!venue_name.isBlank()) {
            LOGGER.debug("filter trade blotter for order venue:{}", venue_name);
            orderTablePanel.setDefaultFilter(ColumnDictionary.venue, venue_name);
        }
        // Deleting a row in the table calls cancelOrder with that row's order instead of removing
        // it locally.
        orderDataModel.bindDeleteAction(orderTablePanel, this::cancelOrder);
        SwingHelpers.setDefaultSortColumn(orderTablePanel, ColumnDictionary.timestamp);
        SwingHelpers.setPreferredColumnWidth(orderTablePanel, 140, ColumnDictionary.timestamp, ColumnDictionary.clOrderId);
        SwingHelpers.setPreferredColumnWidth(orderTablePanel, 100, ColumnDictionary.exchange);
        SwingHelpers.setPreferredColumnWidth(orderTablePanel, 70, ColumnDictionary.direction, ColumnDictionary.price, ColumnDictionary.quantity, ColumnDictionary.orderStatus);
        // Hidden columns keep the widths set above; they are hidden from view, not removed from
        // the model.
        orderTablePanel.hideColumns(ColumnDictionary.cancelledQuantity, ColumnDictionary.exchangeOrderId, ColumnDictionary.exchange, ColumnDictionary.timestamp);
        // The renderer gets a view row index, which sorting and filtering reorder, so it is
        // converted to a model index before the order is fetched. The else branches reset colour
        // and weight because the same component renders many cells.
        orderTablePanel.setCellRenderer((component, row, column, isSelected, hasFocus, value) -> {
            int modelIndex = orderTablePanel.getTable().convertRowIndexToModel(row);
            OrderMessage orderMessage = orderDataModel.get(modelIndex);
            // Any direction other than buy, in any letter case, is shown in red.
            if (orderMessage.getDirection().equalsIgnoreCase("buy"))
                component.setForeground(Colours.GREEN.getColor());
            else
                component.setForeground(Colours.RED.getColor());
            // Only orders with status NEW, in any letter case, are bold.
            if (orderMessage.getOrderStatus().equalsIgnoreCase("NEW"))
                component.setFont(component.getFont().deriveFont(Font.BOLD));
            else
                component.setFont(component.getFont().deriveFont(Font.PLAIN));
            return component;
        });
        // Reads the saved table settings through the same property reader used for the trade field
        // state.
        orderTablePanel.loadState(toolPanelServices::readProperty);
    }


    @Override
    public void viewable(ToolPanelServices guiServices) {
        // Forwards visibility changes to the table panel; the form itself needs no handling.
        orderTablePanel.visible();
    }


    @Override
    public void hidden(ToolPanelServices guiServices) {
        orderTablePanel.hidden();
    }


    /**
     * The cancel request carries the order and its instance. A response with status 400 or above
     * shows the raw body in an error dialog; lower statuses give no feedback here.
     */
    private void cancelOrder(OrderMessage order) {
        restHelperCancel.cancelOrder(order, order.getInstance(), h -> {
            if (h.statusCode() >= 400)
                GuiMain.showError(this, "Order cancel failure", h.body().toString());
        });
    }


    private void selectedItem(OrderMessage t) {
    }


    /**
     * update ticker drop down when exchanges or symbol data is added or updated.. cross reference across to order
     * venues
     *
     * @param refDataExchangeModel for marshalling exchange names
     * @param refDataSymbolModel   for filtering by order venue
     */
    private void rebuildDropDown(StreamingRefDataTableModel<MutableExchange> refDataExchangeModel,
                                 StreamingRefDataTableModel<MutableSymbol> refDataSymbolModel) {
        // The current choice is captured before removeAllElements clears it. On the first build
        // the model is still empty, so the saved symbol is used instead; records compare by value,
        // so a rebuilt pair with the same six fields equals the old one.
        InstrumentPair symbolSelectedItem = symbolModel.getSize() > 0 ? (InstrumentPair) comboBoxSymbol.getSelectedItem() : tradeFieldState.symbol();
        Set<String> orderVenues = dataCache.getServiceNames().orderVenues();
        // Only mapping entries whose feed name is currently an order venue are kept, each mapped
        // to its set of exchange ids.
        Map<String, Set<Long>> orderVenueMapping = dataCache.getServiceNames().orderVenueMapping().entrySet().stream().filter(
                e -> orderVenues.contains(e.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        symbolModel.removeAllElements();
        // scan through all symbols and grab those available on any order venue feeds
        Map<Long, Set<Long>> exchangeToSymbol = new HashMap<>();
        for (int i = 0; i < refDataSymbolModel.getRowCount(); i++) {
            MutableSymbol symbol = refDataSymbolModel.get(i);
            exchangeToSymbol.computeIfAbsent(symbol.getExchangeId(), l -> new HashSet<>()).add(symbol.getId());
        }
        Set<InstrumentPair> instrumentPairs = new HashSet<>();
        // For each remaining feed, its exchange ids are used when the panel is unfiltered or the
        // feed equals venue_name, and only if some symbol belongs to that exchange.
        orderVenueMapping.forEach((feedName, exchangeIds) -> exchangeIds.stream()
                                                                        .filter(x -> (venue_name.equals(feedName) || venue_name.isEmpty()))
                                                                        .filter(exchangeToSymbol::containsKey).forEach(exId -> {
                    // Example: feed F maps to exchanges {1, 2} and the symbol table has ids 10 and
                    // 11 on exchange 1 only; exchange 2 is skipped and two pairs, for 10 and 11,
                    // are built.
                    exchangeToSymbol.get(exId).forEach(symbolId -> {
                        // only add if we actually have the data (it can arrive out of order)
                        if (refDataExchangeModel.lookup(exId) != null && refDataSymbolModel.lookup(symbolId) != null) {
                            instrumentPairs.add(new InstrumentPair(venue_name, feedName, refDataExchangeModel.lookup(exId).getName(), exId, symbolId, refDataSymbolModel.lookup(symbolId).getName()));
                        }
                    });
                }));
        // Sorted by display text, so the order follows the symbol name first and then the venue
        // suffix added by toString.
        symbolModel.addAll(instrumentPairs.stream().sorted(Comparator.comparing(InstrumentPair::toString)).toList());
        // DefaultComboBoxModel accepts any object here, so the earlier choice is shown again even
        // if the rebuild no longer contains it.
        if (symbolSelectedItem != null)
            symbolModel.setSelectedItem(symbolSelectedItem);
    }


    /**
     * Selection rule: a row whose name equals the saved account name wins over the current
     * selection, and the last such row wins if names repeat. While that name is in the table,
     * every rebuild selects it again, even after the user picked another account.
     */
    private void rebuildAccountDropDown(StreamingRefDataTableModel<MutableAccount> refDataAccountModel) {
        Pair accountSelectedItem = (Pair) accountModel.getSelectedItem();
        accountModel.removeAllElements();
        String accountChoice = (tradeFieldState != null && tradeFieldState.account() != null) ? tradeFieldState.account().name() : "";
        List<Pair> sortedAccountPairList = new ArrayList<>();
        for (int i = 0; i < refDataAccountModel.getRowCount(); i++) {
            MutableAccount account = refDataAccountModel.get(i);
            Pair pair = new Pair(account.getName(), account.getId());
            sortedAccountPairList.add(pair);
            accountSelectedItem = accountChoice.equals(account.getName()) ? pair : accountSelectedItem;
        }
        // sortByName sorts the list in place by name before it is added to the model.
        sortByName(sortedAccountPairList).forEach(accountModel::addElement);
        // With no earlier choice and no name match, DefaultComboBoxModel has already selected the
        // first element added, so the combo is never left blank when rows exist.
        if (accountSelectedItem != null)
            accountModel.setSelectedItem(accountSelectedItem);
    }


    private void rebuildBookDropDown(StreamingRefDataTableModel<MutableBook> refDataBookModel) {
        // Same rule as the account rebuild; the previous choice is read from the combo, which is
        // backed by bookModel.
        Pair bookSelectedItem = (Pair) comboBook.getSelectedItem();
        bookModel.removeAllElements();
        String bookChoice = (tradeFieldState != null && tradeFieldState.bookSelectedItem() != null) ? tradeFieldState.bookSelectedItem().name() : "";
        List<Pair> sortedBookPairList = new ArrayList<>();
        for (int i = 0; i < refDataBookModel.getRowCount(); i++) {
            MutableBook book = refDataBookModel.get(i);
            Pair pair = new Pair(book.getName(), book.getId());
            sortedBookPairList.add(pair);
            bookSelectedItem = bookChoice.equals(book.getName()) ? pair : bookSelectedItem;
        }
        sortByName(sortedBookPairList).forEach(bookModel::addElement);
        if (bookSelectedItem != null)
            bookModel.setSelectedItem(bookSelectedItem);
    }


    /**
     * Removes the same listener instances stored by start, so a stopped panel no longer rebuilds
     * its drop-downs on cache updates.
     */
    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.info("stopping");
        // A window can stop before this panel was started, with no cache to leave.
        if (dataCache != null) {
            dataCache.getRefDataSymbolModel().removeTableModelListener(symbolListener);
            dataCache.getRefDataBookModel().removeTableModelListener(bookListener);
            dataCache.getRefDataAccountModel().removeTableModelListener(accountListener);
        }
    }


    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        // Table layout is saved first, through the same property writer used for the field state.
        orderTablePanel.saveState(toolPanelServices::writeProperty);
        ObjectMapper mapper = new ObjectMapper();
        try {
            Pair bookSelectedItem = (Pair) comboBook.getSelectedItem();
            InstrumentPair symbol = (InstrumentPair) comboBoxSymbol.getSelectedItem();
            String direction = comboSide.getSelectedItem().toString();
            String ordTyp = comboOrderType.getSelectedItem().toString();
            String timeType = comboTimeType.getSelectedItem().toString();
            Pair account = (Pair) accountModel.getSelectedItem();
            String leverage = comboLeverage.getSelectedItem().toString();
            boolean postOnly = checkBoxPostOnly.isSelected();
            // The order type combo holds enum names, so valueOf converts the choice back into the
            // enum that TradeFieldState stores and start reads again.
            tradeFieldState = new TradeFieldState(symbol, bookSelectedItem, direction, OrderType.valueOf(ordTyp), timeType, account, leverage, postOnly);
            // Written under the key that start reads on the next launch.
            toolPanelServices.writeProperty("tradeFieldState", mapper.writeValueAsString(tradeFieldState));
            toolPanelServices.writeProperty("selectedBook", mapper.writeValueAsString(comboBook.getSelectedItem()));
        }
        catch (JsonProcessingException e) {
            log.warn("could not save state", e);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Creates every widget, then places the form in jPanel3 with GridBagLayout as four columns
        // of alternating labels and fields in rows 0 to 5, and stacks form, button, separator and
        // order table in this panel with GroupLayout.
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        jLabel2 = new JLabel();
        comboBoxSymbol = new JComboBox<>();
        jLabel1 = new JLabel();
        txtFieldQuantity = new JTextField();
        jLabel3 = new JLabel();
        txtFieldPrice = new JTextField();
        jLabel4 = new JLabel();
        comboSide = new JComboBox<>();
        jLabel5 = new JLabel();
        comboOrderType = new JComboBox<>();
        jLabel6 = new JLabel();
        comboTimeType = new JComboBox<>();
        jLabel7 = new JLabel();
        comboAccount = new JComboBox<>();
        jLabel8 = new JLabel();
        comboBook = new JComboBox<>();
        jLabel10 = new JLabel();
        txtFieldUserData = new JTextField();
        jLabel9 = new JLabel();
        txtFieldMinQuantity = new JTextField();
        comboLeverage = new JComboBox<>();
        checkBoxPostOnly = new JCheckBox();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        jSeparator1 = new JSeparator();
        buttonOrder = new JButton();
        orderTablePanel = new FilteredTablePanel();

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 100, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 100, Short.MAX_VALUE)
        );

        jPanel3.setLayout(new GridBagLayout());

        jLabel2.setText("Symbol");
        GridBagConstraints gridBagConstraints;

        // Grid map: columns 0 and 2 hold labels, 1 and 3 their fields; rows hold symbol and side,
        // quantity and price, min quantity and leverage, order type and time type, account and
        // book, and post only and user data.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 6, 0, 0);
        jPanel3.add(jLabel2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Column 1 has weight 0.7 and column 3 gets 1.0 from the side combo, so spare width splits
        // 0.7 to 1.0; for 170 extra pixels, 70 go to column 1 and 100 to column 3.
        gridBagConstraints.weightx = 0.7;
        gridBagConstraints.insets = new Insets(2, 6, 2, 0);
        jPanel3.add(comboBoxSymbol, gridBagConstraints);

        jLabel1.setText("Quantity");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 6, 0, 0);
        jPanel3.add(jLabel1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 6, 2, 0);
        jPanel3.add(txtFieldQuantity, gridBagConstraints);

        jLabel3.setText("Price");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 6, 0, 0);
        jPanel3.add(jLabel3, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 6, 2, 0);
        jPanel3.add(txtFieldPrice, gridBagConstraints);

        jLabel4.setText("Side");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 6, 0, 0);
        jPanel3.add(jLabel4, gridBagConstraints);

        // These two strings are the directions sent with an order and saved as state.
        comboSide.setModel(new DefaultComboBoxModel<>(new String[]{"BUY", "SELL"}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 6, 2, 0);
        jPanel3.add(comboSide, gridBagConstraints);

        jLabel5.setText("Order type");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        // The order type label is not filled; ipadx adds 9 pixels to its minimum width instead.
        gridBagConstraints.ipadx = 9;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 6, 0, 0);
        jPanel3.add(jLabel5, gridBagConstraints);

        // Placeholder that the constructor replaces with the full OrderType list.
        comboOrderType.setModel(new DefaultComboBoxModel<>(new String[]{"LIMIT"}));
        // Registered here, so it already fires while the constructor refills this combo.
        comboOrderType.addItemListener(this::comboOrderTypeItemStateChanged);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 6, 2, 0);
        jPanel3.add(comboOrderType, gridBagConstraints);

        jLabel6.setText("Time type");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 6, 0, 0);
        jPanel3.add(jLabel6, gridBagConstraints);

        // Placeholder that the constructor replaces with the full TimeType list.
        comboTimeType.setModel(new DefaultComboBoxModel<>(new String[]{"DAY"}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 6, 2, 0);
        jPanel3.add(comboTimeType, gridBagConstraints);

        jLabel7.setText("Account");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 6, 0, 0);
        jPanel3.add(jLabel7, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 6, 2, 0);
        jPanel3.add(comboAccount, gridBagConstraints);

        jLabel8.setText("Book");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 6, 0, 0);
        jPanel3.add(jLabel8, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 6, 2, 0);
        jPanel3.add(comboBook, gridBagConstraints);

        jLabel10.setText("User data");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 6, 0, 0);
        jPanel3.add(jLabel10, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 6, 2, 0);
        jPanel3.add(txtFieldUserData, gridBagConstraints);

        jLabel9.setText("Min quantity");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 6, 0, 0);
        jPanel3.add(jLabel9, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 6, 2, 0);
        jPanel3.add(txtFieldMinQuantity, gridBagConstraints);

        // The chosen entry is sent as leverageMode and saved as leverage.
        comboLeverage.setModel(new DefaultComboBoxModel<>(new String[]{"OFF", "LOW", "MEDIUM", "HIGH"}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 6, 2, 0);
        jPanel3.add(comboLeverage, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 6, 2, 0);
        jPanel3.add(checkBoxPostOnly, gridBagConstraints);

        jLabel11.setText("Post only");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 6, 0, 0);
        jPanel3.add(jLabel11, gridBagConstraints);

        jLabel12.setText("Leverage");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 6, 0, 0);
        jPanel3.add(jLabel12, gridBagConstraints);

        buttonOrder.setText("place order");
        buttonOrder.addActionListener(this::buttonOrderActionPerformed);

        // Horizontally the separator, the table and the form each span the full width, with the
        // button pushed right by a flexible gap. Vertically the form is fixed at its preferred
        // height, and the table, preferred height 318, takes the growth.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jSeparator1, GroupLayout.Alignment.TRAILING)
                      .addComponent(orderTablePanel, GroupLayout.DEFAULT_SIZE, 807, Short.MAX_VALUE)
                      .addGroup(
                              layout.createSequentialGroup().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                                                                            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                                                                            .addComponent(buttonOrder, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE))
                                                                            .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                    .addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                        layout.createSequentialGroup().addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(buttonOrder)
                              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                              .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 6, GroupLayout.PREFERRED_SIZE)
                              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                              .addComponent(orderTablePanel, GroupLayout.DEFAULT_SIZE, 318, Short.MAX_VALUE)));
    }// </editor-fold>//GEN-END:initComponents


    /**
     * Checks run in order: min quantity only when filled, price unless the type is MARKET, then
     * quantity; the first failure shows a dialog and returns before anything is sent.
     */
    private void buttonOrderActionPerformed(ActionEvent evt) {
        String ordTyp = comboOrderType.getSelectedItem().toString();
        if (!txtFieldMinQuantity.getText().isBlank() && !SwingHelpers.validTextFieldsIsAnyNumber(txtFieldMinQuantity)) {
            GuiMain.showError(this, "Bad number values", "please provide valid number for min quantity");
            return;
        }
        String minQtyString;
        // An empty min quantity omits the key from the body entirely.
        if (txtFieldMinQuantity.getText().isBlank())
            minQtyString = "";
        else {
            double minQuantity = Double.parseDouble(txtFieldMinQuantity.getText());
            // The fragment ends with a comma and a space so it can be spliced into the body; the
            // number is written by Double.toString, so 5 becomes "5.0" and 10000000 becomes
            // "1.0E7".
            minQtyString = "\"minQuantity\":\"" + minQuantity + "\", ";
        }
        String priceString;
        // A MARKET order carries no price key at all, whatever the price field contains.
        if (OrderType.MARKET == OrderType.valueOf(ordTyp))
            priceString = "";
        else {
            if (!SwingHelpers.validTextFieldsIsAnyNumber(txtFieldPrice)) {
                GuiMain.showError(this, "Bad number values", "please provide valid numbers for price and quantity");
                return;
            }
            double price = Double.parseDouble(txtFieldPrice.getText());
            priceString = "\"price\":\"" + price + "\", ";
        }
        if (!SwingHelpers.validTextFieldsIsAnyNumber(txtFieldQuantity)) {
            GuiMain.showError(this, "Bad number values", "please provide valid numbers for price and quantity");
            return;
        }
        InstrumentPair instrumentPair = (InstrumentPair) comboBoxSymbol.getSelectedItem();
        String direction = comboSide.getSelectedItem().toString();
        String timeType = comboTimeType.getSelectedItem().toString();
        double quantity = Double.parseDouble(txtFieldQuantity.getText());
        String leverage = comboLeverage.getSelectedItem().toString();
        // free text goes into a JSON string literal, so escape backslashes and quotes
        String userData = txtFieldUserData.getText().replace("\\", "\\\\").replace("\"", "\\\"");
        // Ids are written as bare JSON numbers, quantities and price as quoted strings, and
        // postOnly as a boolean literal. Direction, order type, time type and leverage come from
        // fixed combo lists and are not escaped; venueName is the symbol pair's feed name.
        String order = "{" + "\"venueName\":\"" + instrumentPair.feedName() + "\"," + "\"bookId\":" + ((Pair) comboBook.getSelectedItem()).id() + "," + "\"accountId\":" + ((Pair) accountModel.getSelectedItem()).id() + ",\"exchangeId\":" + instrumentPair.exchangeId() + ",\"symbolId\":" + instrumentPair.id() + ", " + "\"direction\":\"" + direction + "\", \"ordTyp\":\"" + ordTyp + "\", \"timeType\":\"" + timeType + "\", " + priceString + "\"quantity\":\"" + quantity + "\", " + minQtyString + "\"userData\":\"" + userData + "\", \"leverageMode\":\"" + leverage + "\", \"postOnly\":" + checkBoxPostOnly.isSelected() + " }";
        LOGGER.debug("sending order:{}", order);
        // The handler runs when the response arrives; a status of 400 or above has its body parsed
        // as a Status, and a body that does not parse shows "Unknown reason".
        restHelper.postJson(order, h -> {
            if (h.statusCode() >= 400) {
                Status status = EventMarshaller.unMarshallOrNull(Status.class, h.body().toString());
                GuiMain.showError(this, "Order placement failure", (status == null) ? "Unknown reason" : status.reason());
            }
        });
    }


    /**
     * A selection change fires a DESELECTED event for the old item and a SELECTED event for the
     * new one; only the latter is handled.
     */
    private void comboOrderTypeItemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            // Choosing MARKET clears the price field; switching back to another type does not
            // restore the old price.
            boolean doBlankPrice = OrderType.MARKET == OrderType.valueOf(evt.getItem().toString());
            if (doBlankPrice)
                txtFieldPrice.setText("");
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton buttonOrder;
    private JCheckBox checkBoxPostOnly;
    private JComboBox<Pair> comboAccount;
    private JComboBox<Pair> comboBook;
    private JComboBox<InstrumentPair> comboBoxSymbol;
    private JComboBox<String> comboLeverage;
    private JComboBox<String> comboOrderType;
    private JComboBox<String> comboSide;
    private JComboBox<String> comboTimeType;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JSeparator jSeparator1;
    private FilteredTablePanel orderTablePanel;
    private JTextField txtFieldMinQuantity;
    private JTextField txtFieldPrice;
    private JTextField txtFieldQuantity;
    private JTextField txtFieldUserData;
    // End of variables declaration//GEN-END:variables


    /**
     * simple holder for id and names
     */
    private record Pair(String name, long id) {
        /**
         * Combos display only the name, but record equality still compares both name and id.
         */
        @Override
        public String toString() {
            return name();
        }
    }


    /**
     * Holds one selectable symbol together with the feed and exchange it is reached through;
     * this_venue is the panel's venue filter. Display example: with venue X and feed X it shows
     * "BTC"; with venue empty, feed F and exchange F, "BTC (F)"; with exchange E, "BTC (E via:F)".
     * subscription joins feed, symbol id and name with colons, as in "F:42:BTC".
     */
    private record InstrumentPair(String this_venue, String feedName, String exchangeName, long exchangeId, long id,
            String symbolName) {
        @Override
        public String toString() {
            if (this_venue.equals(feedName))
                return symbolName;
            else if (feedName.equals(exchangeName))
                return symbolName + " (" + feedName + ")";
            else
                return symbolName + " (" + exchangeName + " via:" + feedName + ")";
        }


        public String subscription() {
            return feedName + ":" + id + ":" + symbolName;
        }
    }


    /**
     * Sorts the given list in place and returns that same list. Names are compared
     * case-sensitively, so "Zeta" comes before "alpha".
     */
    private static List<Pair> sortByName(List<Pair> inputList) {
        inputList.sort(Comparator.comparing(Pair::name));
        return inputList;
    }


    /**
     * current trade field state (for saving/loading)
     */
    private record TradeFieldState(
            InstrumentPair symbol,
            Pair bookSelectedItem,
            String direction,
            OrderType orderType,
            String timeType,
            Pair account,
            String leverage,
            boolean postOnly
    ) {
        /**
         * Starting values when nothing is saved. The book and account pairs use id -1 rather than
         * null so their names can be read without a null check.
         */
        public TradeFieldState() {
            this(
                    null,
                    new Pair("", -1),
                    null,
                    null,
                    null,
                    new Pair("", -1),
                    "", false
            );
        }
    }
}

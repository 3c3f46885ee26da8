/*
 * Shows one instrument's order book as a Swing panel: a title, a best-bid and a best-ask box each
 * holding a price and a quantity, and four more price levels on each side. After start() adds a
 * listener to the shared streaming table model, each inserted or updated row is checked against
 * the panel's feed name and symbol id. A matching book redraws every label from scratch. stop()
 * removes the listener and hides the panel, and the close button calls stop() and then the close
 * action the caller supplied. Labels are found by fixed positions in levelList, so the labels
 * built in initComponents and the order of that list must stay in step.
 */
package com.norvolor.guiswing.components;

import com.norvolor.guiswing.cache.StreamingIdentifiableTableModel;
import com.norvolor.guiswing.events.Level;
import com.norvolor.guiswing.events.MarketDataBook;
import com.norvolor.guiswing.panels.InstrumentPair;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class MarketDepthPanel extends JPanel {

    /**
     * Text that the book's best price and best quantity accessors are compared with; on a match
     * the placeholder set by clearDepth stays on screen.
     */
    private static final String NaN = "NaN";

    private final InstrumentPair instrumentPair;
    /**
     * Shared model whose row events drive every redraw; the panel reads rows from it with get and
     * getRowCount.
     */
    private final StreamingIdentifiableTableModel<MarketDataBook> marketDataModel;
    /**
     * Kept as one instance so that stop() removes exactly the listener that start() added.
     */
    private final MarketDataTableListener marketDataTableListener = new MarketDataTableListener();

    // Top-of-book and depth labels: bids at indices 0-4, asks at 5-9
    private final List<JLabel> levelList;
    /**
     * Run by the close button after the listener has been removed; null when the panel is built by
     * the no-argument constructor.
     */
    private final Runnable closeAction;

    /**
     * Builds a panel with no pair, model or close action; its title reads "No subscription".
     */
    public MarketDepthPanel() {
        this(null, null, null);
    }

    public MarketDepthPanel(final InstrumentPair instrumentPair,
                            final StreamingIdentifiableTableModel<MarketDataBook> marketDataModel,
                            final Runnable closeAction) {
        // Must run first, because it creates every label that the lines below recolor and that
        // levelList collects, and List.of rejects null elements.
        initComponents();
        marketDepthLabel.setText(instrumentPair == null ? "No subscription" : instrumentPair.toString());
        this.instrumentPair = instrumentPair;
        // Replaces the green and red set in initComponents for the title and both best-price
        // labels, while the quantity and level labels keep their side colors.
        marketDepthLabel.setForeground(Color.BLACK);
        bidTobLabel.setForeground(Color.BLACK);
        askTobLabel.setForeground(Color.BLACK);
        this.marketDataModel = marketDataModel;
        // This order sets the index math in setLevelDisplay: bid level n is at index n, ask level
        // n is at n + 5, and the best prices are at 0 and 5.
        this.levelList = List.of(bidTobLabel, bidLevel1, bidLevel2, bidLevel3, bidLevel4,
                askTobLabel, askLevel1, askLevel2, askLevel3, askLevel4);
        this.closeAction = closeAction;
    }

    /**
     * Clears the design-time texts before listening, so the labels show placeholders until the
     * first matching book arrives.
     */
    public void start() {
        clearDepth();
        this.marketDataModel.addTableModelListener(marketDataTableListener);
    }

    /**
     * Removes the listener before hiding, so no later model event rewrites the labels of a closed
     * panel.
     */
    public void stop() {
        this.marketDataModel.removeTableModelListener(marketDataTableListener);
        this.setVisible(false);
    }

    /**
     * Resets all ten price labels and both quantity labels; the listener calls this before each
     * redraw, so levels missing from the new book do not keep old values.
     */
    private void clearDepth() {
        levelList.forEach(l -> l.setText("----"));
        bidQuantityTobLabel.setText("---");
        askQuantityTobLabel.setText("---");
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Generated layout: jPanel4 holds the title and close button in one row, then the bid box
        // jPanel1 beside the ask box jPanel2, then four bid levels under the bid box and four ask
        // levels under the ask box, with the empty jPanel3 at the bottom.
        jPanel4 = new JPanel();
        jPanel1 = new JPanel();
        bidTobLabel = new JLabel();
        bidQuantityTobLabel = new JLabel();
        jPanel2 = new JPanel();
        askTobLabel = new JLabel();
        askQuantityTobLabel = new JLabel();
        jPanel3 = new JPanel();
        marketDepthLabel = new JLabel();
        bidLevel2 = new JLabel();
        bidLevel1 = new JLabel();
        bidLevel3 = new JLabel();
        bidLevel4 = new JLabel();
        askLevel1 = new JLabel();
        askLevel2 = new JLabel();
        askLevel3 = new JLabel();
        askLevel4 = new JLabel();
        jButton1 = new JButton();

        jPanel4.setBackground(new Color(132, 170, 251));

        jPanel1.setBackground(new Color(204, 204, 204));
        jPanel1.setForeground(new Color(20, 89, 20));
        jPanel1.setPreferredSize(new Dimension(90, 50));

        // Font style 0 is Font.PLAIN.
        bidTobLabel.setFont(new Font("Helvetica Neue", 0, 18)); // NOI18N
        bidTobLabel.setForeground(new Color(20, 89, 20));
        bidTobLabel.setText("BID DETAILS");

        bidQuantityTobLabel.setFont(new Font("Helvetica Neue", 0, 18)); // NOI18N
        bidQuantityTobLabel.setForeground(new Color(20, 89, 20));
        bidQuantityTobLabel.setText("BID DETAILS");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(bidTobLabel).addComponent(bidQuantityTobLabel)).addGap(26, 26, 26))
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(bidTobLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(bidQuantityTobLabel).addContainerGap(-1, Short.MAX_VALUE))
        );

        jPanel2.setBackground(new Color(204, 204, 204));
        jPanel2.setForeground(new Color(89, 20, 35));
        jPanel2.setPreferredSize(new Dimension(90, 50));

        askTobLabel.setFont(new Font("Helvetica Neue", 0, 18)); // NOI18N
        askTobLabel.setForeground(new Color(89, 20, 35));
        askTobLabel.setText("ASK DETAILS");

        askQuantityTobLabel.setFont(new Font("Helvetica Neue", 0, 18)); // NOI18N
        askQuantityTobLabel.setForeground(new Color(89, 20, 35));
        askQuantityTobLabel.setText("ASK DETAILS");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel2Layout.createSequentialGroup().addContainerGap().addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(askTobLabel).addComponent(askQuantityTobLabel)).addGap(26, 26, 26))
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel2Layout.createSequentialGroup().addContainerGap().addComponent(askTobLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE).addComponent(askQuantityTobLabel).addContainerGap())
        );

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 0, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 0, Short.MAX_VALUE)
        );

        marketDepthLabel.setText("MARKET DEPTH");

        bidLevel2.setForeground(new Color(20, 89, 20));
        bidLevel2.setText("jLabel1");

        bidLevel1.setForeground(new Color(20, 89, 20));
        bidLevel1.setText("jLabel1");

        bidLevel3.setForeground(new Color(20, 89, 20));
        bidLevel3.setText("jLabel1");

        bidLevel4.setForeground(new Color(20, 89, 20));
        bidLevel4.setText("jLabel1");

        askLevel1.setForeground(new Color(89, 20, 35));
        askLevel1.setText("jLabel1");

        askLevel2.setForeground(new Color(89, 20, 35));
        askLevel2.setText("jLabel1");

        askLevel3.setForeground(new Color(89, 20, 35));
        askLevel3.setText("jLabel1");

        askLevel4.setForeground(new Color(89, 20, 35));
        askLevel4.setText("jLabel1");

        jButton1.setBackground(new Color(204, 0, 51));
        jButton1.setText("X");
        // The button passes the event to jButton1ActionPerformed, which closes the panel.
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel4Layout.createSequentialGroup().addContainerGap().addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel4Layout.createSequentialGroup().addGap(153, 153, 153).addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addGroup(jPanel4Layout.createSequentialGroup().addComponent(marketDepthLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)).addGroup(jPanel4Layout.createSequentialGroup().addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(bidLevel4, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE).addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(bidLevel2, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE).addComponent(bidLevel1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE).addGroup(jPanel4Layout.createSequentialGroup().addGap(6, 6, 6).addComponent(bidLevel3, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE)))).addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE)).addGap(18, 18, 18).addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE).addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false).addComponent(askLevel4, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 114, Short.MAX_VALUE).addComponent(askLevel3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(askLevel2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(askLevel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))).addContainerGap()));

        // Forces the bid and ask boxes to the same width.
        jPanel4Layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jPanel1, jPanel2});

        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel4Layout.createSequentialGroup().addContainerGap().addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(marketDepthLabel).addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE).addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 64, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel4Layout.createSequentialGroup().addComponent(bidLevel1).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(bidLevel2, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(bidLevel3).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(bidLevel4)).addGroup(jPanel4Layout.createSequentialGroup().addComponent(askLevel1).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(askLevel2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(askLevel3).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(askLevel4))).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap()));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap())
        );
    }

    /**
     * Order matters: stop() removes the listener and hides the panel before closeAction runs, and
     * then revalidate() asks Swing to lay this component out again.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        stop();
        closeAction.run();
        revalidate();
    }

    private JLabel askLevel1;
    private JLabel askLevel2;
    private JLabel askLevel3;
    private JLabel askLevel4;

    /**
     * The best quantities are not in levelList, so clearDepth resets them separately, with "---".
     */
    private JLabel askQuantityTobLabel;

    private JLabel askTobLabel;

    private JLabel bidLevel1;
    private JLabel bidLevel2;
    private JLabel bidLevel3;
    private JLabel bidLevel4;

    private JLabel bidQuantityTobLabel;

    private JLabel bidTobLabel;

    private JButton jButton1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;

    private JLabel marketDepthLabel;

    /**
     * Called on each model change; it redraws only for inserts or updates whose first changed row
     * holds this panel's feed and symbol.
     */
    private class MarketDataTableListener implements TableModelListener {

        public MarketDataTableListener() {
        }

        @Override
        public void tableChanged(TableModelEvent e) {
            // Other event types, such as deletes, leave the labels unchanged.
            switch (e.getType()) {
                case TableModelEvent.UPDATE, TableModelEvent.INSERT -> {
                    // Only the event's first row is read, so an event that covers several rows
                    // redraws from its first row alone.
                    final int row = e.getFirstRow();
                    // Skips the event while the model holds no rows.
                    if (marketDataModel.getRowCount() < 1) return;
                    final MarketDataBook marketDataBook = marketDataModel.get(row);
                    // A row belongs to this panel only if its instance equals the pair's feed name
                    // and its symbol id equals the pair's symbol id; rows for other instruments in
                    // the shared model are ignored.
                    if (marketDataBook.getInstance().equals(instrumentPair.feedName()) &&
                            marketDataBook.getSymbolId() == instrumentPair.symbolId()) {
                        // Clears first so that every label below shows either the new book or a
                        // placeholder.
                        clearDepth();
                        // The title becomes the pair's text followed by the book's status.
                        marketDepthLabel.setText(instrumentPair + " " + marketDataBook.getStatus());
                        // A NaN best price or quantity leaves the placeholder from clearDepth in
                        // place.
                        if (!marketDataBook.bestBidPrice().equals(NaN)) {
                            bidTobLabel.setText(marketDataBook.bestBidPrice());
                        }
                        if (!marketDataBook.bestAskPrice().equals(NaN)) {
                            askTobLabel.setText(marketDataBook.bestAskPrice());
                        }
                        if (!marketDataBook.bestBidQuantity().equals(NaN)) {
                            bidQuantityTobLabel.setText(marketDataBook.bestBidQuantity());
                        }
                        if (!marketDataBook.bestAskQuantity().equals(NaN)) {
                            askQuantityTobLabel.setText(marketDataBook.bestAskQuantity());
                        }
                        // Starts at index 1 because the best prices above already fill the top
                        // labels. For example, ask index 2 goes to levelList index 7, which is
                        // askLevel2; indexes of 5 and up are dropped by setLevelDisplay.
                        for (int i = 1; i < marketDataBook.getAsks().length; i++) {
                            setLevelDisplay(marketDataBook.getAsks()[i], i, false);
                        }
                        for (int i = 1; i < marketDataBook.getBids().length; i++) {
                            setLevelDisplay(marketDataBook.getBids()[i], i, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a book index to its label by adding 0 for bids and 5 for asks: bid index 3 lands on
     * levelList 3 (bidLevel3) and ask index 3 on 8 (askLevel3). Indexes of 5 or more have no label
     * and are ignored, and index 0 would overwrite a best-price label, which the callers avoid by
     * starting at 1.
     */
    private void setLevelDisplay(Level level, int levelIndex, boolean isBid) {
        if (levelIndex < 5) {
            final JLabel label = levelList.get(levelIndex + (isBid ? 0 : 5));
            label.setText(level.formatted());
        }
    }
}

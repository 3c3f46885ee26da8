/*
 * Lists the column kinds a table model can map, each carrying header text and an optional renderer
 * factory. A constant given no alias uses its own name as header text, and one given no factory
 * yields a null renderer, which leaves the table's default renderer in place. renderer() calls the
 * factory each time, so every mapped column receives its own renderer instance.
 */
package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.components.DoubleCellRenderer;
import com.norvolor.guiswing.components.IntCellRenderer;
import com.norvolor.guiswing.components.TimeStampCellRenderer;

import javax.swing.table.TableCellRenderer;

import org.glassfish.jersey.internal.util.Producer;

public enum ColumnDictionary {
    /**
     * For example, cancelledQuantity gives the header "cancelled" and a DoubleCellRenderer with
     * pattern "0.########", while book gives header "book" and no renderer.
     */
    accountName("account"), book, cancelledQuantity(() -> new DoubleCellRenderer("0.########"), "cancelled"), category,
    lotSize(() -> new DoubleCellRenderer("0.######"), "lot size"), clientId("clientId"),
    clientName("client"), client_tag("endClientTag"), clOrderId("clOrdId"), contraId("contraId"),
    contraName("contra"), creation(TimeStampCellRenderer::new), direction("side"), env, exchange, exchangeId, expiry,
    exch_cl_order_id("exchClOrdId"), source_id("sourceId"), venue_id("venueId"), exchangeExecutionId("exchExecId"),
    executionId("execId"), exchangeOrderId("ordId"), executionType("execType"),
    filledQuantity(() -> new DoubleCellRenderer("0.########"), "filled"), ID(IntCellRenderer::new, "ID"),
    quantity(() -> new DoubleCellRenderer("0.########"), "qty"), instance, instrumentType("instrument type"),
    leavesQuantity(() -> new DoubleCellRenderer("0.########"), "leaves"), level, leverage, message,
    minQuantity(() -> new DoubleCellRenderer("0.########"), "min qty"), name, orderStatus("status"),
    orderType("ordType"), position(() -> new DoubleCellRenderer("0.########"), "position"), postOnly,
    price(() -> new DoubleCellRenderer("0.########"), "price"), raised, rejectDetail,
    sequence(IntCellRenderer::new, "sequence"),
    service, scope, sessionId, status, streamedMessage("streamed message"), symbolId, symbol, text,
    sendingTime(TimeStampCellRenderer::new, "sending time"), timestamp(TimeStampCellRenderer::new), timeType("timeType"),
    type, value, venue, user("modUser"), userData, userId, engine, purpose, host, salesSpread, salesSpreadBps,
    /**
     * The job constants reuse short headers such as "name" and "command", so their aliases repeat
     * other constants' names.
     */
    jobName("name"), jobHour("hour"), jobMinute("minute"), jobSecond("second"), jobDaysOfWeek("days of week"),
    jobCommand("command"), jobTimezone("timezone"), jobActive("active");

    private final Producer<TableCellRenderer> columnRenderer;
    private final String alias;

    ColumnDictionary(Producer<TableCellRenderer> columnRenderer, String alias) {
        this.columnRenderer = columnRenderer;
        this.alias = alias;
    }

    ColumnDictionary(String alias) {
        this(null, alias);
    }

    ColumnDictionary(Producer<TableCellRenderer> columnRenderer) {
        this.columnRenderer = columnRenderer;
        this.alias = this.name();
    }

    ColumnDictionary() {
        this.columnRenderer = null;
        this.alias = this.name();
    }

    public TableCellRenderer renderer() {
        // A new renderer object is produced on every call rather than shared between columns.
        return columnRenderer == null ? null : columnRenderer.call();
    }

    public String alias() {
        return alias;
    }
}

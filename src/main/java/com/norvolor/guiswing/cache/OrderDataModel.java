/*
 * Keeps order rows while filtering out day orders that were cancelled with nothing filled. All
 * other events go to the identifiable base model unchanged.
 */
package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.events.Event;
import com.norvolor.guiswing.events.Operation;
import com.norvolor.guiswing.events.OrderMessage;
import com.norvolor.guiswing.net.Request;

public class OrderDataModel extends StreamingIdentifiableTableModel<OrderMessage> {

    public OrderDataModel(String restEndpoint, Request.Event eventType, boolean subscription) {
        super(restEndpoint, eventType, subscription);
    }

    @Override
    public StreamingIdentifiableTableModel<OrderMessage> handleEvent(
            final Event<OrderMessage> referenceDataEvent) {
        final OrderMessage orderMsg = referenceDataEvent.getItem();

        // The match ignores case, so "day" and "Cancelled" also qualify, and it needs a zero
        // filled quantity.
        if (orderMsg.getTimeType().equalsIgnoreCase("DAY")
                && orderMsg.getOrderStatus().equalsIgnoreCase("CANCELLED")
                && orderMsg.getFilledQuantity() == 0) {
            LOGGER.debug("filtered order message:{}", referenceDataEvent);
            // Only an UPDATE leads to deleteItem, after the event is stored in the inherited
            // referenceDataEvent field; a filtered CREATE or DELETE is dropped without changing
            // rows.
            if (referenceDataEvent.getOperation() == Operation.UPDATE) {
                this.referenceDataEvent = referenceDataEvent; // set the event
                deleteItem();
            }
            return this;
        }
        return super.handleEvent(referenceDataEvent);
    }
}

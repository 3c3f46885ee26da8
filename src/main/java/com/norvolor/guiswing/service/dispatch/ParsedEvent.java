/*
 * Pairs one raw server string with its decoded Event, which is null when the text could not be
 * decoded.
 */
package com.norvolor.guiswing.service.dispatch;

import com.norvolor.guiswing.events.Event;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ParsedEvent {

    public static ParsedEvent of(final String inputString) {
        return new ParsedEvent(inputString, null);
    }

    private String inputString;
    private Event<?> event;


}

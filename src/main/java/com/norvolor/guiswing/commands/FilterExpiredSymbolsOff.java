/*
 * An empty record with no components, so any two instances are equal.
 */
package com.norvolor.guiswing.commands;

public record FilterExpiredSymbolsOff() {

}

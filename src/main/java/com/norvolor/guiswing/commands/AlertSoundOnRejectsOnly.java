/*
 * An empty class with no members; equality falls back to object identity.
 */
package com.norvolor.guiswing.commands;

public class AlertSoundOnRejectsOnly {

}

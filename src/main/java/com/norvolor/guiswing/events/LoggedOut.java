/*
 * Empty class, so an instance carries no data, only its type.
 */
package com.norvolor.guiswing.events;

public class LoggedOut
{
}

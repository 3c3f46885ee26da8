/*
 * Contract for a tool panel: it must return its JPanel, while the save, start, stop, viewable and
 * hidden hooks receive ToolPanelServices and default to doing nothing.
 */
package com.norvolor.guiswing.service;

import javax.swing.JPanel;

public interface ToolPanel
{
  default void saveState( @SuppressWarnings("unused") final ToolPanelServices toolPanelServices )
  {}

  default void start( @SuppressWarnings("unused") final ToolPanelServices toolPanelServices )
  {}

  default void stop( @SuppressWarnings("unused") final ToolPanelServices toolPanelServices )
  {}

  JPanel panel();

  default void viewable( @SuppressWarnings("unused") ToolPanelServices toolPanelServices ) {}
  default void hidden( @SuppressWarnings("unused") ToolPanelServices toolPanelServices ) {}
}

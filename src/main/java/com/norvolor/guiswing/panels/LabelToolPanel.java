/*
 * A ToolPanel whose panel shows a single label holding the text passed to the constructor.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.service.ToolPanel;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class LabelToolPanel implements ToolPanel
{
  private final JPanel panel = new JPanel();

  public LabelToolPanel(String labelText)
  {
    panel.add(new JLabel(labelText));
  }

  @Override
  public JPanel panel()
  {
    return panel;
  }
}

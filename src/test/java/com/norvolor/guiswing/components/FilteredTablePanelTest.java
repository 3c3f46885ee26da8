package com.norvolor.guiswing.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvolor.guiswing.Gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** The table panel on its own: the filter typed into it and a model set twice. */
class FilteredTablePanelTest {

  @Test
  void whereTermsTakeQuotedFieldsAndValues() throws Exception {
    // "York" matching only York shows that == compares the whole value, not a part of it.
    assertEquals(List.of("New York"), shown("where \"city name\" == \"New York\""));
    assertEquals(List.of("York"), shown("where \"city name\" == \"York\""));
    // An unquoted value works beside a quoted field, and terms joined by "and" must all hold.
    assertEquals(List.of("Auckland"), shown("where \"city name\" == Auckland and \"city name\" != York"));
    // a field whose quote is never closed is a term that cannot be read
    assertEquals(List.of(), shown("where \"city name == New York"));
  }

  @Test
  void aSecondModelReplacesTheColumnsOfTheFirst() throws Exception {
    assertEquals(2, (int) Gui.edt(() -> {
      FilteredTablePanel panel = new FilteredTablePanel();
      panel.setModel(new DefaultTableModel(new Object[] {"a", "b"}, 1));
      // The same model a second time must not leave a second set of columns or column controls
      // behind.
      panel.setModel(new DefaultTableModel(new Object[] {"a", "b"}, 1));
      ColumnVisibleContolPanel a = Gui.find(panel, c -> c instanceof ColumnVisibleContolPanel p && p.getColumnName().equals("a"));
      // Hiding and showing a must give back a single column a, so the count is 2, not 3.
      a.hideColumn();
      a.showColumn();
      return panel.getTable().getColumnCount();
    }));
  }

  /** The city names the panel shows once the filter is typed. */
  private static List<String> shown(String filter) throws Exception {
    return Gui.edt(() -> {
      FilteredTablePanel panel = new FilteredTablePanel();
      panel.setModel(new DefaultTableModel(new Object[][] {{"New York"}, {"York"}, {"Auckland"}}, new Object[] {"city name"}));
      ((JTextComponent) Gui.field(panel, "textFieldTableFilter")).setText(filter);
      JTable table = panel.getTable();
      List<String> names = new ArrayList<>();
      for (int r = 0; r < table.getRowCount(); r++) {
        names.add(String.valueOf(table.getValueAt(r, 0)));
      }
      return names;
    });
  }
}

/*
 * Drives the data cache's streaming log, execution and market-data book models inside a logged-in
 * GUI and checks that the Swing tables stay consistent with them. Each test logs in before it runs
 * and logs out after. The cache comes from the controller held in GuiMain's guiServices field. Log
 * events arrive either over HTTP through the server's publish endpoint or straight through
 * processCacheEvent and setData on the event thread. Book updates go in through the cache's
 * handleMessage. Model changes reach the table asynchronously, so every check is polled with
 * Gui.await.
 */
package com.norvolor.guiswing.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.norvolor.guiswing.Gui;
import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.events.Event;
import com.norvolor.guiswing.events.Identity;
import com.norvolor.guiswing.events.LogMessage;
import com.norvolor.guiswing.events.Operation;
import com.norvolor.guiswing.panels.InstrumentPair;
import com.norvolor.guiswing.panels.MonitorLogPanel;
import com.norvolor.guiswing.service.GuiController;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The data cache's streaming models, fed as the connection feeds them, against the tables that show them. */
class StreamingModelsTest {

  private JFrame window;
  /**
   * Held as StreamingDataCache so the tests can call handleMessage and read its models directly.
   */
  private StreamingDataCache cache;

  @BeforeEach
  void login() throws Exception {
    window = Gui.login("admin", "admin123").get(0);
    // The cast makes setup fail if the controller's cache is not the streaming kind.
    cache = (StreamingDataCache) ((GuiController) Gui.field(GuiMain.class, null, "guiServices")).getDataCache();
  }

  @AfterEach
  void logout() throws Exception {
    Gui.logout();
  }

  @Test
  void theLogTableKeepsInStepWithStreamedLinesDeletesAndAReload() throws Exception {
    MonitorLogPanel panel = Gui.find(window, MonitorLogPanel.class::isInstance);
    JTable table = ((FilteredTablePanel) Gui.field(panel, "logMessageTable")).getTable();
    // getClass is compared exactly, so the wait ends once the table holds a subclass of
    // DefaultTableModel rather than a plain one; shown() still casts it to DefaultTableModel to
    // find the message column.
    Gui.await(() -> Gui.edt0(() -> table.getModel().getClass() != DefaultTableModel.class));
    Gui.show(window, "/monitor/log");
    StreamingDataTableModel<LogMessage> log = cache.getMonitorLogModel();
    // a last chunk with no chunk before it, as after a reconnect, stands alone
    publish("{\"eventName\":\"LOG\",\"item\":{\"text\":\"one chunk alone\",\"continuation\":true,\"lastChunk\":true}}");
    // Passes only if a lone last chunk becomes a row with its own text instead of being held back
    // for earlier chunks.
    Gui.await(() -> shown(table).contains("one chunk alone"));
    // Emptying the table here lets the next case start from zero rows.
    Gui.click(Gui.button(window, "clear history"));
    Gui.await(() -> Gui.edt0(table::getRowCount) == 0);

    // a line deleted while lines streamed just before it are still to be shown
    LogMessage a = line("a"), b = line("b");
    // All three events run in one event-thread task, so the delete of a lands before the table
    // could have shown a or b; b must still appear and a must not.
    Gui.edt(() -> {
      log.processCacheEvent(event(Operation.CREATE, a));
      log.processCacheEvent(event(Operation.CREATE, b));
      log.processCacheEvent(event(Operation.DELETE, a));
      return null;
    });
    Gui.await(() -> shown(table).contains("b"));
    // Checked only after b shows, because b showing means the whole batch has been applied.
    assertFalse(shown(table).contains("a"));

    // the history reloaded while streamed lines are still to be shown
    List<LogMessage> history = new ArrayList<>();
    for (int i = 0; i < 30; i++) {
      history.add(line("history " + i));
    }
    // Two lines are queued and then all data is replaced by 30 history lines in the same task; the
    // queued lines must not be added on top of the reload.
    Gui.edt(() -> {
      log.processCacheEvent(event(Operation.CREATE, line("c")));
      log.processCacheEvent(event(Operation.CREATE, line("d")));
      log.setData(history);
      return null;
    });
    // There is no single state to await here, so a fixed pause lets pending updates flush before
    // the counts are compared.
    Thread.sleep(300);
    // Any difference means rows went to the model but not the view, or the other way round.
    assertEquals(0, (int) Gui.edt(() -> log.getRowCount() - table.getRowCount()));
  }

  @Test
  void streamedExecutionsAreFoundByIdAndABookUnsubscribedLeavesAnotherFeedsBook() throws Exception {
    StreamingIdentifiableTableModel<?> executions = cache.getExecutionDataModel();
    // Waits for at least two executions from the server, then checks that every row's id resolves
    // through lookup.
    Gui.await(() -> Gui.edt0(executions::getRowCount) >= 2);
    for (int r = 0; r < Gui.edt(executions::getRowCount); r++) {
      // Copies the loop index into an effectively final local so the lambda can use it.
      int row = r;
      assertNotNull(Gui.edt(() -> executions.lookup(executions.get(row).getId())));
    }

    StreamingMarketDataBookTableModel books = cache.getMarketDataModel();
    // Subscribing starts only once the model's dataCache field is not null.
    Gui.await(() -> books.dataCache != null);
    // The two pairs differ only in their instance.
    InstrumentPair simex = new InstrumentPair("SIMEX", "", 4, "BTC-ETH"), other = new InstrumentPair("OTHER", "", 4, "BTC-ETH");
    try {
      Gui.edt(() -> {
        books.subscribe(simex);
        books.subscribe(other);
        return null;
      });
      // One full book is pushed for the OTHER feed only, and the next wait expects two rows, one
      // for each subscribed pair.
      cache.handleMessage("{\"operation\":\"CREATE\",\"stale\":false,\"item\":{\"symbolId\":4,\"bids\":[{\"price\":\"1\",\"quantity\":\"1\"}],"
                          + "\"asks\":[{\"price\":\"2\",\"quantity\":\"1\"}],\"status\":\"OPEN\"},\"instance\":\"OTHER\",\"eventName\":\"full_book\",\"eventTime\":0}");
      Gui.await(() -> Gui.edt0(books::getRowCount) == 2);
      Gui.edt(() -> {
        books.unsubscribe(other);
        return null;
      });
      // After OTHER is unsubscribed, only the SIMEX book may remain, even though both books share
      // the same symbol.
      assertEquals(List.of("SIMEX"), Gui.edt(() -> {
        List<String> feeds = new ArrayList<>();
        books.forEach(book -> feeds.add(book.getInstance()));
        return feeds;
      }));
    } finally {
      // Done in finally so the subscriptions are dropped even when an assertion fails.
      Gui.edt(books::unsubscribeAll);
    }
  }

  private static LogMessage line(String text) {
    // Every line shares one identity, so lines differ only in their text and time value.
    return new LogMessage(text, "INFO", new Identity("com.norvolor.stub.Tester", "stub", "stub", "log"), false, true, System.nanoTime());
  }

  private static Event<LogMessage> event(Operation operation, LogMessage line) {
    // Wraps a line as a non-stale event with the LOG event name.
    return new Event<LogMessage>().update(operation, false, line, "", "LOG");
  }

  /** The messages the log table shows, in view order. */
  private static List<String> shown(JTable table) {
    return Gui.edt0(() -> {
      List<String> texts = new ArrayList<>();
      // Values are read from the model through convertRowIndexToModel, so the list follows the
      // view's sort and filter order.
      int c = ((DefaultTableModel) table.getModel()).findColumn("message");
      for (int r = 0; r < table.getRowCount(); r++) {
        texts.add(String.valueOf(table.getModel().getValueAt(table.convertRowIndexToModel(r), c)));
      }
      return texts;
    });
  }

  private static void publish(String event) throws Exception {
    HttpResponse<String> reply = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Gui.server.port() + "/stub/publish"))
                   .POST(HttpRequest.BodyPublishers.ofString(event)).build(), HttpResponse.BodyHandlers.ofString());
    // A reply other than 200 fails the test, with the reply body as the message.
    assertEquals(200, reply.statusCode(), reply.body());
  }
}

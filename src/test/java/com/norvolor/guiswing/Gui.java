package com.norvolor.guiswing;

import com.norvolor.guiswing.service.GuiController;
import com.norvolor.stub.StubServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Test support: starts the stand-in server and the program as GuiMain joins it, once per JVM, with
 * user.home in a temporary folder, and drives its Swing windows.
 */
public final class Gui {

  public static final String CONNECTION = "Stand-in";
  public static Path home;
  public static StubServer server;
  private static GuiController controller;

  private Gui() {
  }

  public static synchronized GuiController start() throws Exception {
    if (controller == null) {
      home = Files.createTempDirectory("gui-home");
      System.setProperty("user.home", home.toString());
      server = StubServer.start(0, null);
      // the first start finds no preference file and reports it in a modal dialog
      Thread main = new Thread(() -> GuiMain.main(new String[0]), "GuiMain");
      main.setDaemon(true);
      main.start();
      closeDialog("Profile problem");
      // start() ends once the login window is built
      main.join();
      controller = (GuiController) field(GuiMain.class, null, "guiServices");
    }
    return controller;
  }

  /** Logs in on the stand-in's connection (added through the login window when missing); returns the app windows. */
  public static List<JFrame> login(String user, String password) throws Exception {
    loginPanel();
    if (!comboItems(loginFrame()).contains(CONNECTION)) {
      addConnection(CONNECTION, "ws://127.0.0.1:" + server.port() + "/ws/", "dev", false, "22", "");
    }
    return login(CONNECTION, user, password);
  }

  public static List<JFrame> login(String connection, String user, String password) throws Exception {
    Object panel = loginPanel();
    edt(() -> {
      ((javax.swing.JComboBox<?>) field(panel, "comboBoxConnectionList")).setSelectedItem(connection);
      ((JTextComponent) field(panel, "textFieldUserName")).setText(user);
      ((JTextComponent) field(panel, "passwordField")).setText(password);
      return null;
    });
    click((AbstractButton) field(panel, "btnConnect"));
    await(() -> !appWindows().isEmpty() || dialog(null) != null);
    return appWindows();
  }

  /** Fills the login window's connection details and presses "add". */
  public static void addConnection(String name, String url, String env, boolean ssh, String sshPort, String keyFile) throws Exception {
    Object panel = loginPanel();
    edt(() -> {
      ((JTextComponent) field(panel, "textFieldName")).setText(name);
      ((JTextComponent) field(panel, "textFieldUrl")).setText(url);
      ((JTextComponent) field(panel, "textFieldEnvironment")).setText(env);
      ((JTextComponent) field(panel, "textFieldKeyFile")).setText(keyFile);
      ((JTextComponent) field(panel, "textFieldSshPort")).setText(sshPort);
      ((AbstractButton) field(panel, "checkBoxSsh")).setSelected(ssh);
      return null;
    });
    click((AbstractButton) field(panel, "btnAddConnection"));
    edt(() -> null);
  }

  public static Object loginPanel() throws Exception {
    start();
    await(() -> loginFrame() != null && !findAll(loginFrame(), c -> c.getClass().getSimpleName().equals("LoginPanel")).isEmpty());
    return find(loginFrame(), c -> c.getClass().getSimpleName().equals("LoginPanel"));
  }

  /** Closes what dialogs are left, logs out through the controller and waits for the login window. */
  public static void logout() throws Exception {
    for (JDialog left = dialog(null); left != null; left = dialog(null)) {
      JDialog dialog = left;
      edt(() -> {
        dialog.dispose();
        return null;
      });
    }
    if (!appWindows().isEmpty()) {
      edt(() -> {
        controller.loggedOut();
        return null;
      });
    }
    await(() -> loginFrame() != null && appWindows().isEmpty());
  }

  public static JFrame loginFrame() {
    return (JFrame) Arrays.stream(Window.getWindows())
                          .filter(w -> w.isShowing() && w instanceof JFrame f && f.getTitle().startsWith("Asgard Login"))
                          .findFirst().orElse(null);
  }

  public static List<JFrame> appWindows() {
    List<JFrame> frames = new ArrayList<>();
    for (Window w : Window.getWindows()) {
      if (w.isShowing() && w instanceof JFrame f && !f.getTitle().startsWith("Asgard Login")) {
        frames.add(f);
      }
    }
    return frames;
  }

  /** Closes the window as its close box does. */
  public static void close(JFrame window) throws Exception {
    edt(() -> {
      window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
      return null;
    });
  }

  /** Selects a path in the window's navigation tree, as a user's click does. */
  public static void show(JFrame window, String path) throws Exception {
    JTree tree = find(window, c -> c instanceof JTree);
    edt(() -> {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
      var nodes = root.depthFirstEnumeration();
      while (nodes.hasMoreElements()) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
        if (node.getUserObject() instanceof IdAction a && a.path().equals(path)) {
          tree.setSelectionPath(new TreePath(node.getPath()));
        }
      }
      return null;
    });
  }

  /** The combo items of the login window's connection list. */
  public static List<String> comboItems(JFrame login) throws Exception {
    Object panel = find(login, c -> c.getClass().getSimpleName().equals("LoginPanel"));
    return edt(() -> {
      var combo = (javax.swing.JComboBox<?>) field(panel, "comboBoxConnectionList");
      List<String> items = new ArrayList<>();
      for (int i = 0; i < combo.getItemCount(); i++) {
        items.add(String.valueOf(combo.getItemAt(i)));
      }
      return items;
    });
  }

  /** Runs a menu item of the window's menu bar by its text. */
  public static void menu(JFrame window, String text) {
    click(find(window.getJMenuBar(), c -> c instanceof AbstractButton b && text.equals(b.getText())));
  }

  /** Clicks later on the event thread, so a modal dialog that the click opens does not block the test. */
  public static void click(AbstractButton button) {
    SwingUtilities.invokeLater(button::doClick);
  }

  public static AbstractButton button(Container root, String text) {
    return find(root, c -> c instanceof AbstractButton b && text.equals(b.getText()));
  }

  @SuppressWarnings("unchecked")
  public static <T> T find(Container root, Predicate<Component> test) {
    List<Component> all = new ArrayList<>();
    collect(root, test, all);
    if (all.isEmpty()) {
      throw new AssertionError("no such component in " + root.getName());
    }
    return (T) all.get(0);
  }

  @SuppressWarnings("unchecked")
  public static <T> List<T> findAll(Container root, Predicate<Component> test) {
    List<Component> all = new ArrayList<>();
    collect(root, test, all);
    return (List<T>) all;
  }

  private static void collect(Container root, Predicate<Component> test, List<Component> into) {
    for (Component c : root.getComponents()) {
      if (test.test(c)) {
        into.add(c);
      }
      if (c instanceof Container container) {
        collect(container, test, into);
      }
    }
    if (root instanceof javax.swing.JMenu menu) {
      collect(menu.getPopupMenu(), test, into);
    }
  }

  /** A showing dialog with that title (any title when null). */
  public static JDialog dialog(String title) {
    return (JDialog) Arrays.stream(Window.getWindows())
                           .filter(w -> w.isShowing() && w instanceof JDialog d && (title == null || title.equals(d.getTitle())))
                           .findFirst().orElse(null);
  }

  /** Waits for a message dialog with that title, closes it and returns its message. */
  public static String closeDialog(String title) throws Exception {
    await(() -> dialog(title) != null);
    JDialog dialog = dialog(title);
    return edt(() -> {
      JOptionPane pane = find(dialog, c -> c instanceof JOptionPane);
      dialog.dispose();
      return String.valueOf(pane.getMessage());
    });
  }

  /** Answers the option dialog with that title by pressing the option with that text. */
  public static void answerDialog(String title, String option) throws Exception {
    await(() -> dialog(title) != null);
    click(button(dialog(title), option));
    await(() -> dialog(title) == null);
  }

  public static <T> T edt(Callable<T> call) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(call.call());
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) {
      throw failure.get();
    }
    return result.get();
  }

  /** As edt, for use inside a condition. */
  public static <T> T edt0(Callable<T> call) {
    try {
      return edt(call);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  public static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in time");
      }
      Thread.sleep(50);
    }
  }

  public static Object field(Object owner, String name) throws ReflectiveOperationException {
    return field(owner.getClass(), owner, name);
  }

  public static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
      } catch (NoSuchFieldException ignored) {
      }
    }
    throw new NoSuchFieldException(name);
  }
}

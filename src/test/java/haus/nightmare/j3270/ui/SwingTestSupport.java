package haus.nightmare.j3270.ui;

import haus.nightmare.j3270.J3270App;
import haus.nightmare.lib3270j.Telnet3270Client;
import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/** What the window tests share: work on the event thread, waiting, finding components and menus. */
public final class SwingTestSupport {

    private SwingTestSupport() {
    }

    /** Runs work on the event thread and returns its result, or throws what it threw. */
    public static <T> T onEdt(Callable<T> work) throws Exception {
        // Lambdas can only capture effectively final locals, so the result and the failure travel
        // back through these holders.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // invokeAndWait throws an Error when called on the event thread itself, so onEdt and await
        // must only be called from other threads.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Waits up to 15 s for a condition, checked on the event thread. */
    public static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition runs on the event thread so it can read Swing state. The sleep happens on
        // the calling thread so that events keep flowing meanwhile.
        while (!onEdt(condition::getAsBoolean)) {
            // The deadline is only checked after a false result, so the condition is always tried
            // at least once.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The 24x80 screen text of a session, empty without one. */
    public static String screen(Telnet3270Client client) {
        // 24 * 80 = 1920 positions from address 0, the model 2 screen. Text beyond that on larger
        // screens is not read.
        return client == null ? "" : client.getPS().getString(0, 24 * 80);
    }

    /** The 24x80 screen text of a window's session. */
    public static String screen(J3270App win) {
        return screen(win.getClient());
    }

    /** Whether a window shows the stand-in's logon screen with the keyboard unlocked. */
    public static boolean ready(J3270App win) {
        return win.getClient() != null && screen(win).contains("Command ===>")
                && !win.getClient().getInputProcessor().isKeyboardLocked();
    }

    /** The first component of a type under a container, by a test on it. */
    public static <T extends Component> T find(Container in, Class<T> type, Predicate<T> test) {
        // Depth first: a matching container wins over its own children.
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            // A JMenu keeps its items in its popup menu rather than as child components, so this
            // search does not reach them. menuItem walks popups for that reason.
            T found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first button under a container with this text. */
    public static AbstractButton button(Container in, String text) {
        return find(in, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** The menu item of a window at a path of labels, e.g. "View", "Field Inspector...". */
    public static AbstractButton menuItem(J3270App win, String... path) {
        AbstractButton item = null;
        // The loop does not stop at a match, so with two top-level menus of the same label the
        // last one is used.
        for (int i = 0; i < win.getJMenuBar().getMenuCount(); i++) {
            if (path[0].equals(win.getJMenuBar().getMenu(i).getText())) {
                item = win.getJMenuBar().getMenu(i);
            }
        }
        for (int p = 1; p < path.length && item != null; p++) {
            // Every label but the last must name a JMenu, or the cast fails.
            item = button(((JMenu) item).getPopupMenu(), path[p]);
        }
        if (item == null) {
            throw new AssertionError(String.join(" › ", path));
        }
        return item;
    }

    /** Clicks the menu item of a window at a path of labels. */
    public static void clickMenu(J3270App win, String... path) throws Exception {
        onEdt(() -> {
            menuItem(win, path).doClick();
            return null;
        });
    }

    /**
     * Takes every open window down. closeWindow would end the JVM with the last window, and only
     * it stops the window's refresh timer, so the panel is disposed here too.
     */
    public static void closeWindows() throws Exception {
        onEdt(() -> {
            for (J3270App w : J3270App.getOpenWindows()) {
                w.disconnect();
                w.getTerminalPanel().dispose();
                w.dispose();
            }
            return null;
        });
    }
}

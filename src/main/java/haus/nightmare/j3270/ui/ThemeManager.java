package haus.nightmare.j3270.ui;

import haus.nightmare.j3270.config.Settings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

/**
 * Holds the current {@link UITheme} and styles Swing components with its palette.
 *
 * <p>Colours are handled by role (main background, text, muted text, selection, ...). When a
 * component is restyled, a colour that is unset or came from the look and feel takes the role's
 * colour; a colour that belongs to any theme's palette moves to the same role in the current
 * theme (so a muted status label stays muted after a switch); any other colour was chosen by its
 * owner (terminal colours, colour swatches) and is left alone.
 */
public final class ThemeManager {

    /** Button looks; the variant is remembered on the button so a theme switch can redo it. */
    public enum ButtonVariant {
        /** An ordinary action. */
        DEFAULT,
        /** The action Enter would take; drawn in the accent colour. */
        PRIMARY,
        /** Leaves a dialog without acting. */
        CANCEL,
        /** An action that drops something, such as a live connection. */
        DANGER
    }

    /** The colour roles of a palette. */
    enum Role {
        /**
         * palette() assigns colours by position in this declaration order. Reordering or adding a
         * role changes every palette's meaning, and each palette call must list one colour per
         * role.
         */
        BG_MAIN, BG_COMPONENT, BG_BUTTON, BORDER, FG_MAIN, FG_MUTED,
        SELECTION_BG, SELECTION_FG, ACCENT, DANGER, OIA_ALERT
    }

    private static final Map<UITheme, Map<Role, Color>> PALETTES = new EnumMap<>(UITheme.class);

    static {
        // No colour may appear under two different roles across the palettes (apart from the
        // white selection text shared by both), or a theme switch could move it to the wrong role.
        PALETTES.put(UITheme.DARK, palette(
                new Color(37, 37, 38), new Color(30, 30, 30), new Color(58, 58, 60), new Color(75, 75, 78),
                new Color(212, 212, 212), new Color(150, 150, 150), new Color(38, 79, 120), Color.WHITE,
                new Color(14, 99, 156), new Color(161, 38, 38), new Color(255, 110, 110)));
        PALETTES.put(UITheme.LIGHT, palette(
                new Color(240, 240, 240), new Color(252, 252, 252), new Color(225, 225, 228), new Color(190, 190, 195),
                new Color(25, 25, 25), new Color(105, 105, 105), new Color(0, 120, 215), Color.WHITE,
                new Color(0, 103, 192), new Color(196, 43, 28), new Color(200, 0, 0)));
    }

    private static final String VARIANT_KEY = "j3270.buttonVariant";
    private static final String GENERATION_KEY = "j3270.themeGeneration";

    private static volatile UITheme current = UITheme.DARK;
    /** Bumped whenever UIManager defaults change, so windows built earlier know to update. */
    private static volatile int generation = 0;
    /**
     * A copy-on-write list lets a listener add or remove listeners while notification is looping.
     */
    private static final List<Consumer<UITheme>> listeners = new CopyOnWriteArrayList<>();

    private ThemeManager() {
    }

    /**
     * Colours map to roles by index. Fewer colours than roles throws
     * ArrayIndexOutOfBoundsException while the class initialises.
     */
    private static Map<Role, Color> palette(Color... colors) {
        Map<Role, Color> m = new EnumMap<>(Role.class);
        Role[] roles = Role.values();
        for (int i = 0; i < roles.length; i++) {
            m.put(roles[i], colors[i]);
        }
        return m;
    }

    private static Color color(Role role) {
        return PALETTES.get(current).get(role);
    }

    /** A role's colour in a given theme, for components that theme themselves (the status bar). */
    static Color color(UITheme theme, Role role) {
        // A null theme reads the dark palette, matching setTheme.
        return PALETTES.get(theme != null ? theme : UITheme.DARK).get(role);
    }

    // ===== Theme state =====

    /**
     * Switches the theme. UIManager defaults follow at once; listeners are told synchronously,
     * and only when the theme really changes (the main window rebuilds its menu bar on each call).
     *
     * @param theme the new theme; null means DARK
     */
    public static void setTheme(UITheme theme) {
        UITheme t = theme != null ? theme : UITheme.DARK;
        // Repeating the current theme does nothing, so listeners (which rebuild menu bars) run
        // only on a real change.
        if (t == current) {
            return;
        }
        // The current theme is set before defaults, listeners and windows, so all of them read the
        // new palette through color().
        current = t;
        // This bumps the generation, so every window below reinstalls its delegates once.
        applyUIManagerDefaults(t);
        for (Consumer<UITheme> l : listeners) {
            l.accept(t);
        }
        // Every open window follows: the main windows (after their listeners have rebuilt their
        // menus), the modeless tool dialogs and an open Settings dialog.
        for (Window w : Window.getWindows()) {
            // Disposed windows can still be listed by getWindows, and they are skipped.
            if (w.isDisplayable()) {
                applyThemeToWindow(w);
            }
        }
    }

    /** @return true while the dark theme is current */
    public static boolean isDark() {
        return current == UITheme.DARK;
    }

    /** @return true while the light theme is current */
    public static boolean isLight() {
        return current == UITheme.LIGHT;
    }

    /** Registers a listener told of every theme change. */
    public static void addThemeChangeListener(Consumer<UITheme> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** Removes a listener added with {@link #addThemeChangeListener}; unknown ones are ignored. */
    public static void removeThemeChangeListener(Consumer<UITheme> listener) {
        listeners.remove(listener);
    }

    /**
     * Puts the theme's colours and the UI font from Settings into the UIManager defaults, so that
     * components created from now on start themed. Colours are given as UI resources so a later
     * look-and-feel update may replace them.
     *
     * @param theme the theme whose palette to install (need not be the current one: startup
     *              installs the defaults before {@link #setTheme})
     */
    public static void applyUIManagerDefaults(UITheme theme) {
        Map<Role, Color> p = PALETTES.get(theme != null ? theme : UITheme.DARK);
        String[] textual = {"TextField", "PasswordField", "FormattedTextField", "TextArea", "TextPane",
                "EditorPane", "List", "Table", "ComboBox", "Spinner", "Tree"};
        String[] plain = {"Panel", "OptionPane", "ScrollPane", "Viewport", "TabbedPane", "CheckBox",
                "RadioButton", "Label", "MenuBar", "Menu", "MenuItem", "CheckBoxMenuItem",
                "RadioButtonMenuItem", "PopupMenu", "ToolTip", "Separator", "ProgressBar", "SplitPane"};
        for (String k : textual) {
            put(k + ".background", p.get(Role.BG_COMPONENT));
            put(k + ".foreground", p.get(Role.FG_MAIN));
            put(k + ".caretForeground", p.get(Role.FG_MAIN));
            put(k + ".selectionBackground", p.get(Role.SELECTION_BG));
            put(k + ".selectionForeground", p.get(Role.SELECTION_FG));
            put(k + ".inactiveForeground", p.get(Role.FG_MUTED));
        }
        for (String k : plain) {
            put(k + ".background", p.get(Role.BG_MAIN));
            put(k + ".foreground", p.get(Role.FG_MAIN));
            put(k + ".selectionBackground", p.get(Role.SELECTION_BG));
            put(k + ".selectionForeground", p.get(Role.SELECTION_FG));
            put(k + ".acceleratorForeground", p.get(Role.FG_MUTED));
            put(k + ".acceleratorSelectionForeground", p.get(Role.SELECTION_FG));
            put(k + ".disabledForeground", p.get(Role.FG_MUTED));
        }
        for (String k : new String[] {"Button", "ToggleButton", "TableHeader"}) {
            put(k + ".background", p.get(Role.BG_BUTTON));
            put(k + ".foreground", p.get(Role.FG_MAIN));
        }
        put("OptionPane.messageForeground", p.get(Role.FG_MAIN));
        put("TitledBorder.titleColor", p.get(Role.FG_MAIN));
        put("Table.gridColor", p.get(Role.BORDER));
        put("Separator.foreground", p.get(Role.BORDER));
        put("TabbedPane.selected", p.get(Role.BG_BUTTON));
        put("TabbedPane.contentAreaColor", p.get(Role.BG_MAIN));
        put("ScrollBar.background", p.get(Role.BG_MAIN));
        put("ScrollBar.track", p.get(Role.BG_MAIN));
        put("ScrollBar.thumb", p.get(Role.BG_BUTTON));
        put("ComboBox.disabledForeground", p.get(Role.FG_MUTED));
        put("Button.disabledText", p.get(Role.FG_MUTED));
        put("CheckBox.disabledText", p.get(Role.FG_MUTED));
        put("RadioButton.disabledText", p.get(Role.FG_MUTED));
        put("Label.disabledForeground", p.get(Role.FG_MUTED));
        put("control", p.get(Role.BG_MAIN));
        put("controlText", p.get(Role.FG_MAIN));
        put("text", p.get(Role.BG_COMPONENT));
        put("textText", p.get(Role.FG_MAIN));
        put("textHighlight", p.get(Role.SELECTION_BG));
        put("textHighlightText", p.get(Role.SELECTION_FG));
        put("window", p.get(Role.BG_MAIN));
        put("windowText", p.get(Role.FG_MAIN));
        put("info", p.get(Role.BG_BUTTON));
        put("infoText", p.get(Role.FG_MAIN));

        // Every font default takes the UI family and size, keeping its own style (bold titles
        // stay bold). The keys are copied first because put() changes the table being read.
        String family = Settings.getUiFontFamily();
        int size = Settings.getUiFontSize();
        List<Object> keys = new ArrayList<>(Collections.list(UIManager.getDefaults().keys()));
        for (Object key : keys) {
            if (key instanceof String && ((String) key).endsWith(".font")) {
                Object v = UIManager.get(key);
                // A key whose value is not a Font gets a plain style.
                int style = v instanceof Font ? ((Font) v).getStyle() : Font.PLAIN;
                UIManager.put(key, new FontUIResource(family, style, size));
            }
        }
        // A window whose stored generation differs from this one gets its delegates reinstalled on
        // the next applyThemeToWindow.
        generation++;
    }

    private static void put(String key, Color color) {
        // Defaults are wrapped as UIResources so remap treats them as look-and-feel colours and
        // replaces them on a theme switch.
        UIManager.put(key, new ColorUIResource(color));
    }

    // ===== Window and component trees =====

    /**
     * Themes a whole window. When the UIManager defaults changed since the window was last
     * themed, its look-and-feel delegates are reinstalled first so fonts and delegate-drawn
     * colours follow too.
     *
     * @param window a frame or dialog; null is ignored
     */
    public static void applyThemeToWindow(Window window) {
        if (window == null) {
            return;
        }
        if (window instanceof RootPaneContainer) {
            JRootPane root = ((RootPaneContainer) window).getRootPane();
            Object seen = root.getClientProperty(GENERATION_KEY);
            // The client property is null on a window never themed, so equals fails and delegates
            // are reinstalled the first time.
            if (!Integer.valueOf(generation).equals(seen)) {
                // Reinstalling delegates resets UIResource colours and fonts. It runs before
                // applyTheme so the explicit colours set afterwards survive.
                SwingUtilities.updateComponentTreeUI(window);
                root.putClientProperty(GENERATION_KEY, generation);
            }
            // The root pane holds both the menu bar and the content pane, so one call themes both.
            applyTheme(root);
        } else {
            applyTheme((Component) window);
        }
        window.repaint();
    }

    /**
     * Themes a component and everything below it. Colour swatches (components named
     * "colorSwatch") and the terminal panel keep their own colours; the status bar themes itself.
     *
     * @param component the root of the tree; null is ignored
     */
    public static void applyTheme(Component component) {
        // Returning here also skips the children, so nothing inside a swatch or the terminal panel
        // is restyled.
        if (component == null || "colorSwatch".equals(component.getName())
                || component instanceof TerminalPanel) {
            return;
        }
        // The status bar colours its own labels, for example the muted connection text. Descending
        // into it would recolour them by generic roles.
        if (component instanceof StatusBar) {
            ((StatusBar) component).applyTheme(current);
            return;
        }
        if (component instanceof JButton) {
            Object v = ((JButton) component).getClientProperty(VARIANT_KEY);
            if (v instanceof ButtonVariant) {
                styleButton((JButton) component, (ButtonVariant) v);
            } else {
                recolour(component, Role.BG_BUTTON);
            }
        } else if (component instanceof JMenuBar) {
            styleMenuBar((JMenuBar) component);
        } else if (component instanceof JMenuItem) {
            // JMenu is a JMenuItem too; its popup is outside the component tree, so it is
            // descended into here.
            styleMenuItem((JMenuItem) component);
            // The popup is styled and its items descended into only through this branch.
            if (component instanceof JMenu) {
                applyTheme(((JMenu) component).getPopupMenu());
            }
        } else if (component instanceof JPopupMenu) {
            stylePopupMenu((JPopupMenu) component);
        } else if (component instanceof JTable) {
            styleTable((JTable) component);
        } else if (component instanceof JTextComponent) {
            styleText((JTextComponent) component);
        } else if (component instanceof JComboBox) {
            styleComboBox((JComboBox<?>) component);
        } else if (component instanceof JScrollPane) {
            styleScrollPane((JScrollPane) component);
        } else if (component instanceof JCheckBox || component instanceof JRadioButton) {
            recolour(component, Role.BG_MAIN);
        } else if (component instanceof javax.swing.JList || component instanceof JSpinner) {
            recolour(component, Role.BG_COMPONENT);
        } else {
            recolour(component, Role.BG_MAIN);
        }
        if (component instanceof JComponent) {
            themeTitledBorder(((JComponent) component).getBorder());
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                applyTheme(child);
            }
        }
    }

    /**
     * Moves a colour into the current theme: unset and look-and-feel colours take the role's
     * colour, palette colours keep their role, owner-chosen colours stay. A palette text colour
     * used as a background (or the reverse) takes the role asked for instead.
     */
    private static Color remap(Color color, Role role) {
        // Look-and-feel colours are UIResources, and so are the defaults installed by put(). Both
        // count as not chosen and take the role's colour.
        if (color == null || color instanceof UIResource) {
            return color(role);
        }
        Map<Role, Color> now = PALETTES.get(current);
        // A colour found in any palette keeps its role when text is used as text. Example: the
        // light theme's FG_MAIN (25,25,25) used as a background with role BG_MAIN becomes the
        // current BG_MAIN, and used as a foreground it becomes the current FG_MAIN.
        for (Map<Role, Color> p : PALETTES.values()) {
            for (Map.Entry<Role, Color> e : p.entrySet()) {
                if (e.getValue().equals(color)) {
                    // The file transfer dialog's near-black panel is the light theme's text
                    // colour; kept as text, it turned light grey in the dark theme and hid the
                    // labels on it.
                    return now.get(isText(e.getKey()) == isText(role) ? e.getKey() : role);
                }
            }
        }
        // Owner-chosen colours come back unchanged.
        return color;
    }

    private static boolean isText(Role role) {
        return role == Role.FG_MAIN || role == Role.FG_MUTED || role == Role.SELECTION_FG || role == Role.OIA_ALERT;
    }

    private static void recolour(Component comp, Role bgRole) {
        // An unset colour is passed as null because getBackground would return the parent's
        // inherited colour, which would then be treated as chosen.
        comp.setBackground(remap(comp.isBackgroundSet() ? comp.getBackground() : null, bgRole));
        comp.setForeground(remap(comp.isForegroundSet() ? comp.getForeground() : null, Role.FG_MAIN));
    }

    private static void themeTitledBorder(Border border) {
        if (border instanceof TitledBorder) {
            TitledBorder tb = (TitledBorder) border;
            tb.setTitleColor(remap(tb.getTitleColor(), Role.FG_MAIN));
            if (tb.getBorder() instanceof LineBorder) {
                LineBorder lb = (LineBorder) tb.getBorder();
                Color line = remap(lb.getLineColor(), Role.BORDER);
                // LineBorder's colour cannot be changed, so a new border is made, but only when
                // the colour really moved.
                if (!line.equals(lb.getLineColor())) {
                    tb.setBorder(BorderFactory.createLineBorder(line));
                }
            }
        }
    }

    // ===== Fonts =====

    /** @return the UI font from Settings (family and size), plain */
    public static Font getUiFont() {
        return getUiFont(Font.PLAIN, 0);
    }

    /**
     * @param style     a {@link Font} style such as {@link Font#BOLD}
     * @param sizeDelta points added to the configured UI font size (may be negative)
     * @return the UI font family in that style and size
     */
    public static Font getUiFont(int style, int sizeDelta) {
        // Sizes never fall below 6 points. For example, size 9 with delta -4 gives 6, not 5.
        return new Font(Settings.getUiFontFamily(), style, Math.max(6, Settings.getUiFontSize() + sizeDelta));
    }

    /** @return a monospaced font at the UI font size, for host text and code */
    public static Font getMonospacedUiFont() {
        return getMonospacedUiFont(Font.PLAIN, 0);
    }

    /**
     * @param style     a {@link Font} style
     * @param sizeDelta points added to the configured UI font size (may be negative)
     * @return a monospaced font in that style and size
     */
    public static Font getMonospacedUiFont(int style, int sizeDelta) {
        // The logical MONOSPACED family is always used, whatever family Settings names. Only the
        // size follows Settings.
        return new Font(Font.MONOSPACED, style, Math.max(6, Settings.getUiFontSize() + sizeDelta));
    }

    // ===== Colours =====

    /** @return the background of selected text, rows and list items */
    public static Color getSelectionBg() {
        return color(Role.SELECTION_BG);
    }

    /** @return the text colour on a selection */
    public static Color getSelectionFg() {
        return color(Role.SELECTION_FG);
    }

    /** @return the background of input components (fields, lists, tables) */
    public static Color getBgComponent() {
        return color(Role.BG_COMPONENT);
    }

    /** @return the main text colour */
    public static Color getFgMain() {
        return color(Role.FG_MAIN);
    }

    /** @return the colour of secondary text such as status lines */
    public static Color getFgMuted() {
        return color(Role.FG_MUTED);
    }

    /** @return the colour of warnings, such as an inhibited keyboard or a failed search */
    public static Color getOiaFgAlert() {
        return color(Role.OIA_ALERT);
    }

    /**
     * @param title the title text
     * @return a titled line border in the theme's colours
     */
    public static Border createTitledBorder(String title) {
        TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(color(Role.BORDER)), title);
        tb.setTitleColor(color(Role.FG_MAIN));
        return tb;
    }

    // ===== Stylers =====

    /** Styles the menu bar of a window. */
    public static void styleMenuBar(JMenuBar bar) {
        bar.setOpaque(true);
        recolour(bar, Role.BG_MAIN);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, color(Role.BORDER)));
    }

    /**
     * Styles a menu and its popup.
     *
     * @return the same menu, so it can be created and styled in one expression
     */
    public static JMenu styleMenu(JMenu menu) {
        styleMenuItem(menu);
        stylePopupMenu(menu.getPopupMenu());
        return menu;
    }

    /** Styles a menu item (plain, check box or radio button item). */
    public static void styleMenuItem(JMenuItem item) {
        item.setOpaque(true);
        recolour(item, Role.BG_MAIN);
    }

    /** Styles a popup (context) menu; items are styled one by one. */
    public static void stylePopupMenu(JPopupMenu menu) {
        recolour(menu, Role.BG_MAIN);
        menu.setBorder(BorderFactory.createLineBorder(color(Role.BORDER)));
    }

    /**
     * Styles a button in one of the variants. The variant is stored on the button, so a later
     * {@link #applyTheme} redoes it in the new theme.
     */
    public static void styleButton(JButton button, ButtonVariant variant) {
        ButtonVariant v = variant != null ? variant : ButtonVariant.DEFAULT;
        // The variant is stored first, so applyTheme can redo this button in a later theme. A null
        // variant is stored as DEFAULT.
        button.putClientProperty(VARIANT_KEY, v);
        Color bg;
        Color fg;
        switch (v) {
            case PRIMARY:
                bg = color(Role.ACCENT);
                fg = color(Role.SELECTION_FG);
                break;
            case DANGER:
                bg = color(Role.DANGER);
                fg = color(Role.SELECTION_FG);
                break;
            default:
                bg = color(Role.BG_BUTTON);
                fg = color(Role.FG_MAIN);
                break;
        }
        button.setBackground(bg);
        button.setForeground(fg);
        // Both calls are needed for the background colour to be painted behind the text.
        button.setContentAreaFilled(true);
        button.setOpaque(true);
        button.setFocusPainted(false);
        // DEFAULT and CANCEL get the border colour. PRIMARY and DANGER get a darker shade of their
        // own fill.
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(v == ButtonVariant.DEFAULT || v == ButtonVariant.CANCEL
                        ? color(Role.BORDER) : bg.darker()),
                BorderFactory.createEmptyBorder(4, 12, 4, 12)));
    }

    /** Styles a check box: no background of its own, themed text. */
    public static void styleCheckBox(JCheckBox box) {
        styleToggle(box);
    }

    /** Styles a radio button: no background of its own, themed text. */
    public static void styleRadioButton(JRadioButton button) {
        styleToggle(button);
    }

    private static void styleToggle(AbstractButton b) {
        // A non-opaque toggle shows its parent's background. recolour still sets one, which is
        // used if it is made opaque later.
        b.setOpaque(false);
        b.setFocusPainted(false);
        recolour(b, Role.BG_MAIN);
    }

    /** Styles a combo box and, when editable, its editor. */
    public static void styleComboBox(JComboBox<?> combo) {
        recolour(combo, Role.BG_COMPONENT);
        // A combo box without an editor gets only its own colours.
        Component editor = combo.getEditor() != null ? combo.getEditor().getEditorComponent() : null;
        if (editor instanceof JTextComponent) {
            styleText((JTextComponent) editor);
        }
    }

    /** Styles a spinner and its text field. */
    public static void styleSpinner(JSpinner spinner) {
        recolour(spinner, Role.BG_COMPONENT);
        // Only DefaultEditor exposes a text field. Any other editor keeps its own colours.
        if (spinner.getEditor() instanceof JSpinner.DefaultEditor) {
            styleText(((JSpinner.DefaultEditor) spinner.getEditor()).getTextField());
        }
    }

    /** Styles a text field (password fields included). */
    public static void styleTextField(JTextField field) {
        styleText(field);
    }

    /** Styles a text area. */
    public static void styleTextArea(JTextArea area) {
        styleText(area);
    }

    private static void styleText(JTextComponent t) {
        recolour(t, Role.BG_COMPONENT);
        t.setCaretColor(color(Role.FG_MAIN));
        t.setSelectionColor(color(Role.SELECTION_BG));
        t.setSelectedTextColor(color(Role.SELECTION_FG));
        t.setDisabledTextColor(color(Role.FG_MUTED));
    }

    /** Styles a scroll pane: its own background and that of the viewport behind the view. */
    public static void styleScrollPane(JScrollPane pane) {
        recolour(pane, Role.BG_MAIN);
        // The viewport takes the component background so the area below a short view matches the
        // view.
        recolour(pane.getViewport(), Role.BG_COMPONENT);
    }

    /** Styles a table, its header and its selection. */
    public static void styleTable(JTable table) {
        recolour(table, Role.BG_COMPONENT);
        table.setGridColor(color(Role.BORDER));
        table.setSelectionBackground(color(Role.SELECTION_BG));
        table.setSelectionForeground(color(Role.SELECTION_FG));
        // Filling the viewport height keeps the area below the last row in the table background.
        table.setFillsViewportHeight(true);
        if (table.getTableHeader() != null) {
            // The header is a separate component, so it needs its own recolour.
            recolour(table.getTableHeader(), Role.BG_BUTTON);
        }
    }

    /** Styles a tabbed pane's tabs and background. */
    public static void styleTabbedPane(JTabbedPane tabs) {
        recolour(tabs, Role.BG_MAIN);
    }
}

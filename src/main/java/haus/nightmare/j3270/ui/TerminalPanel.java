/*
 * Draws a 3270 or NVT session's screen in Swing and turns mouse, keyboard and input-method events
 * into calls on a Telnet3270Client. Nearly every handler returns early until setClient supplies a
 * client, and most branch on whether the connection is in NVT (character) mode or a full 3270
 * session. A selection held in four row/column fields (-1 when empty) is shared by the mouse
 * handlers, the clipboard methods and painting, which reads it through a per-cell scratch array.
 * Screen changes arrive through refreshScreen or the onScreen callbacks, which set a dirty flag so
 * the hotspot scan reruns only on the next hover or click. paintComponent layers background,
 * wallpaper, graphics plane, ruler, the cell grid, selection handles, hotspot underline, graphics
 * cursor and text cursor, in that order.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.j3270.config.Settings;
import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.graphics.HODWallpaper;
import haus.nightmare.lib3270j.graphics.PixelBuffer;
import haus.nightmare.lib3270j.graphics.ProgramSymbolSet;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.nvt.NvtProcessor;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.text.AttributedCharacterIterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Printable renders the live panel to a page, and the two input-method interfaces let composed
 * text from an IME arrive as typed characters.
 */
public class TerminalPanel extends JPanel implements Printable,
        InputMethodListener, InputMethodRequests {

    /**
     * Stays null until setClient; paintComponent, the mouse handlers and most key actions do
     * nothing while it is null.
     */
    private Telnet3270Client client;
    private Font terminalFont;
    private Font boldTerminalFont;
    /**
     * Advance width of 'M' in the terminal font, so all cell math assumes a fixed-width grid;
     * package-private so other UI classes can map pixels to cells, and recomputed by
     * updateCellSize whenever the font changes.
     */
    int cellWidth;
    /**
     * Full line height of the terminal font; mouse handlers divide by it to find a row, so it must
     * be non-zero once the font is set up.
     */
    int cellHeight;
    /**
     * Ascent and descent are used together to centre each glyph vertically inside its cell and to
     * place underlines.
     */
    private int fontAscent;
    private int fontDescent;
    /**
     * Added on both sides only in getPreferredSize; the render offsets centre the grid instead of
     * using it.
     */
    private int padding = 1;
    /**
     * Overwritten from Settings by setupFont in the constructor, so this initial value is only
     * seen before that runs.
     */
    private int currentFontSize = 16;

    /**
     * Flipped every 500 ms by the blink timer; paintComponent draws the text cursor only while it
     * is true.
     */
    private boolean cursorVisible = true;
    private Timer blinkTimer;

    /**
     * Sixteen colours indexed by a host colour byte minus 0xF0, filled by setupColors from saved
     * overrides with DEFAULT_HOST_COLORS as the fallback.
     */
    private final java.awt.Color[] hostColors = new java.awt.Color[16];

    /**
     * Used instead of hostColors when the terminal model is not a colour model, picked by the
     * protected and high-intensity bits of the current field attribute.
     */
    private java.awt.Color monoNormal;
    private java.awt.Color monoIntensify;
    private java.awt.Color monoProtected;
    private java.awt.Color monoProtectedHigh;
    private java.awt.Color bgColor;

    /**
     * When true, and also whenever trimRectSizingHandles is true, selections are rectangles of
     * columns; otherwise they run in reading order from one address to another.
     */
    private boolean blockSelectMode = false;

    /**
     * Cache of one-character strings for codes below 128 so the per-cell paint loop does not
     * allocate a String for each ASCII glyph.
     */
    private static final String[] CHAR_STRINGS = new String[128];
    static {
        for (int i = 0; i < 128; i++) {
            CHAR_STRINGS[i] = String.valueOf((char) i);
        }
    }

    /**
     * Reused for characters of 128 and above, which are drawn with drawChars; only the painting
     * thread touches it.
     */
    private final char[] charScratch = new char[1];

    public enum CursorStyle { BLOCK, UNDERLINE }
    private CursorStyle cursorStyle = CursorStyle.BLOCK;

    /**
     * Alpha 180 of 255 keeps the character under a block cursor partly visible.
     */
    private static final java.awt.Color CURSOR_COLOR = new java.awt.Color(255, 255, 255, 180);

    private boolean crosshairRulerEnabled = false;
    private static final java.awt.Color CROSSHAIR_RULER_COLOR = new java.awt.Color(0, 255, 0, 102);

    /**
     * When enabled, any non-blank content in a non-display field is painted as inputMaskChar
     * instead of staying invisible.
     */
    private boolean inputMaskEnabled = Settings.getInputMask();
    private String inputMaskChar = Settings.getInputMaskChar();

    /**
     * Flips in step with cursorVisible; during the off phase, cells whose highlighting has the
     * blink bit are not drawn.
     */
    private boolean textBlinkVisible = true;

    /**
     * wallpaperImage and hodWallpaper are kept in step by the setters; when both are set,
     * paintComponent uses hodWallpaper.
     */
    private Image wallpaperImage = null;
    private HODWallpaper hodWallpaper = null;

    /**
     * Selection endpoints in display cells; start is where the drag began and end follows the
     * mouse, so end may lie before start and every reader normalises with min/max before use.
     */
    private int selectionStartRow = -1;
    private int selectionStartCol = -1;
    private int selectionEndRow = -1;
    private int selectionEndCol = -1;
    /**
     * Set on every press during a full session and cleared on release; mouseDragged ignores events
     * while it is false.
     */
    private boolean isDragging = false;
    /**
     * True when the press came while the window was inactive or the panel lacked focus; the
     * matching release then only moves the cursor and skips hotspots and light-pen selection.
     */
    private boolean isActivationClick = false;
    private static final java.awt.Color SELECTION_COLOR = new java.awt.Color(75, 110, 175, 102);

    /**
     * Eight compass handles resize the selection box from that edge or corner; MOVE means the
     * press fell inside the box and drags it whole.
     */
    public enum DragHandle {
        NONE, NW, N, NE, E, SE, S, SW, W, MOVE
    }

    /**
     * Notified after key actions that can change modes or screen state, such as AID keys, insert,
     * DOC mode or reset.
     */
    public interface ModeChangeListener {
        void onModeChanged();
    }

    /**
     * Shows a yellow box with eight handles around the selection and also forces rectangular
     * selection semantics.
     */
    private boolean trimRectSizingHandles = false;
    private DragHandle activeDragHandle = DragHandle.NONE;
    /**
     * Cell where a handle drag started, and the normalised box at that moment; every drag event
     * recomputes from these, so moves do not accumulate rounding from earlier events.
     */
    private int dragAnchorRow = -1;
    private int dragAnchorCol = -1;
    private int initialBoxR1 = -1;
    private int initialBoxR2 = -1;
    private int initialBoxC1 = -1;
    private int initialBoxC2 = -1;

    /**
     * Highlighted run as a linear address and a length; an address below zero or a length of zero
     * or less means no highlight.
     */
    private int searchHighlightAddr = -1;
    private int searchHighlightLen = 0;
    private static final java.awt.Color SEARCH_HIGHLIGHT_COLOR = new java.awt.Color(255, 215, 0, 120);

    /**
     * When on, a plain click tries a light-pen selection at the clicked address and beeps if the
     * client rejects it.
     */
    private boolean lightPenMode = false;

    /** The NVT control character a KEY_PRESSED sent, which the KEY_TYPED after it must not send again. */
    private char nvtControlSentOnPress = 0;

    /**
     * Update count of the graphics plane when cachedGraphicsImage was last built; -1 forces a
     * build on the first paint with graphics content.
     */
    private long lastGraphicsUpdateCount = -1;
    private java.awt.image.BufferedImage cachedGraphicsImage = null;

    /**
     * While true, componentResized skips its repaint; packForModel and guardedPack clear it on a
     * later event-queue turn so the resize events that pack() queues still see it set.
     */
    private boolean resizeGuard = false;

    /**
     * Non-null only inside packForModel, where they make getPreferredSize report the new model's
     * size before the screen buffer itself reports it.
     */
    private Integer targetModelRows = null;
    private Integer targetModelCols = null;

    private StatusBar statusBar = null;

    /**
     * Finds clickable regions (URLs, PF keys, menu choices) in the screen buffer; its scan is
     * rerun only when hotspotsDirty is set.
     */
    private final HotspotEngine hotspotEngine = new HotspotEngine();
    /**
     * Compared by identity in mouseMoved so the cursor, tooltip and repaint change only when the
     * mouse enters a different hotspot.
     */
    private HotspotEngine.Hotspot hoveredHotspot = null;
    private static final java.awt.Color HOTSPOT_HOVER_COLOR = new java.awt.Color(0, 220, 255);
    private static final java.awt.BasicStroke HOTSPOT_HOVER_STROKE = new java.awt.BasicStroke(2.0f);
    private boolean hotspotsEnabled = Settings.getHotspotsEnabled();

    private boolean mouseWheelEnabled = Settings.getMouseWheelEnabled();
    private String mouseWheelUpAction = Settings.getMouseWheelUpKey();
    private String mouseWheelDownAction = Settings.getMouseWheelDownKey();

    /**
     * Set by refreshScreen, setClient, applyModeSettings and the onScreen callbacks; cleared after
     * the hotspot engine rescans the buffer.
     */
    private boolean hotspotsDirty = true;

    /**
     * One flag per display cell, rebuilt before each paint by precomputeSelectionScratch; it only
     * grows, so its length can exceed the current rows × cols.
     */
    private boolean[] selectedCellsScratch = new boolean[0];

    /**
     * Local insert state used only while the client has no InputProcessor; setClient pushes it
     * into the processor.
     */
    private boolean insertMode = false;

    /**
     * A copy-on-write list lets listeners add or remove themselves while fireModeChanged is
     * iterating.
     */
    private final java.util.List<ModeChangeListener> modeChangeListeners =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Index i is the default for host colour byte 0xF0 + i; setupColors uses each entry when no
     * override is saved.
     */
    public static final Color[] DEFAULT_HOST_COLORS = {
            new Color(0, 0, 0), new Color(120, 144, 240), new Color(255, 0, 0),
            new Color(255, 0, 255), new Color(0, 255, 0), new Color(0, 255, 255), new Color(255, 255, 0),
            new Color(255, 255, 255), new Color(0, 0, 0), new Color(0, 0, 128), new Color(255, 162, 0),
            new Color(128, 0, 128), new Color(0, 128, 0), new Color(0, 128, 128), new Color(160, 160, 0),
            new Color(192, 192, 192)
    };
    public static final Color DEFAULT_MONO_NORMAL = new Color(0, 255, 0);
    public static final Color DEFAULT_MONO_INTENSIFY = new Color(255, 0, 0);
    public static final Color DEFAULT_MONO_PROTECTED = new Color(0, 255, 255);
    public static final Color DEFAULT_MONO_PROTECTED_HIGH = new Color(255, 255, 255);
    public static final Color DEFAULT_BG_COLOR = Color.BLACK;

    /**
     * Null and already-registered listeners are ignored, so a listener is never called twice for
     * one change.
     */
    public void addModeChangeListener(ModeChangeListener l) {
        if (l != null && !modeChangeListeners.contains(l)) modeChangeListeners.add(l);
    }

    public void removeModeChangeListener(ModeChangeListener l) {
        modeChangeListeners.remove(l);
    }

    /**
     * Each listener's exception is swallowed so one failing listener cannot stop the rest or abort
     * the key action that fired the change.
     */
    public void fireModeChanged() {
        for (ModeChangeListener l : modeChangeListeners) {
            try { l.onModeChanged(); } catch (Exception ignored) {}
        }
    }

    /**
     * Horizontal offset that centres the cell grid in a wider panel; a panel narrower than the
     * grid gets 0, so the grid is pinned left and clipped. Example: 80 columns × 9 px = 720 px in
     * a 740 px panel gives an offset of 10.
     */
    int getRenderOffsetX() {
        // Default column count until a client with a screen buffer exists.
        int cols = 80;
        if (client != null && client.getScreenBuffer() != null) {
            cols = client.getScreenBuffer().getDisplayCols();
        }
        int gridW = cols * cellWidth;
        int extra = getWidth() - gridW;
        if (extra > 0) {
            return extra / 2;
        }
        return 0;
    }

    /**
     * Vertical counterpart of getRenderOffsetX. Example: 24 rows × 18 px = 432 px in a 450 px
     * panel gives 9; a shorter panel gives 0.
     */
    int getRenderOffsetY() {
        int rows = 24;
        if (client != null && client.getScreenBuffer() != null) {
            rows = client.getScreenBuffer().getDisplayRows();
        }
        int gridH = rows * cellHeight;
        int extra = getHeight() - gridH;
        if (extra > 0) {
            return extra / 2;
        }
        return 0;
    }

    /**
     * Colours come first so setBackground has a value; focus traversal keys are disabled so TAB
     * and shift TAB reach the key bindings instead of moving focus out of the panel.
     */
    public TerminalPanel() {
        setupColors();
        setBackground(bgColor);
        setFocusable(true);
        setDoubleBuffered(true);
        setFocusTraversalKeysEnabled(false);

        setOpaque(true);
        // Key bindings are installed before the font, and the blink timer starts last; the saved
        // selection and cursor options are then read so the first paint already honours them.
        setupKeyBindings();
        setupFont();
        setupCursorBlink();

        blockSelectMode = Settings.getBlockSelectMode();
        trimRectSizingHandles = Settings.getTrimRectSizingHandles();
        crosshairRulerEnabled = Settings.getCrosshairRuler();
        cursorStyle = "UNDERLINE".equalsIgnoreCase(Settings.getCursorStyle())
                ? CursorStyle.UNDERLINE : CursorStyle.BLOCK;
        // The saved hotspot kinds apply from the start, not only after Settings › Apply.
        hotspotEngine.setUrlEnabled(Settings.getHotspotsUrlEnabled());
        hotspotEngine.setPfKeyEnabled(Settings.getHotspotsPfEnabled());
        hotspotEngine.setMenuChoiceEnabled(Settings.getHotspotsMenuChoicesEnabled());
        // The panel answers its own InputMethodRequests, so IME composition is routed to
        // inputMethodTextChanged here.
        enableInputMethods(true);
        addInputMethodListener(this);

        // One adapter serves as both mouse and motion listener so press, drag, move and release
        // share the drag and activation state.
        MouseAdapter mouseHandler = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(TerminalPanel.this);
                // A click counts as activating when the window is not both active and focused, or,
                // outside headless mode, when the panel itself lacks focus.
                boolean windowNotActive = (w != null && (!w.isActive() || !w.isFocused()));
                boolean notFocused = !GraphicsEnvironment.isHeadless() && !hasFocus();
                isActivationClick = windowNotActive || notFocused;

                if (w != null && windowNotActive) {
                    w.toFront();
                }

                // Focus is requested at once and again on a later event turn, in case the first
                // request is lost while the window is still being activated.
                requestFocus();
                SwingUtilities.invokeLater(() -> {
                    if (!hasFocus()) requestFocus();
                });

                // A right click only opens the context menu and leaves the selection and cursor as
                // they are.
                if (SwingUtilities.isRightMouseButton(e)) {
                    showContextMenu(e);
                    return;
                }

                if (client != null && client.getConnectionState().isFullSession()) {
                    ScreenBuffer buffer = client.getScreenBuffer();
                    int offsetX = getRenderOffsetX();
                    int offsetY = getRenderOffsetY();
                    int dispCols = buffer.getDisplayCols();
                    int dispRows = buffer.getDisplayRows();
                    // Pixel-to-cell mapping used throughout: subtract the render offset, divide by
                    // the cell size, then clamp to the grid. Example: offset 10, cellWidth 9, x =
                    // 100 gives (100 − 10) / 9 = column 10; a click left of the grid lands in
                    // column 0.
                    int mouseCol = (e.getX() - offsetX) / cellWidth;
                    int mouseRow = (e.getY() - offsetY) / cellHeight;
                    mouseCol = Math.max(0, Math.min(mouseCol, dispCols - 1));
                    mouseRow = Math.max(0, Math.min(mouseRow, dispRows - 1));

                    boolean isGraphicsCursorMode = client.getGocaDecoder() != null && client.getGocaDecoder().isGraphicsCursorActive();
                    // In graphics-cursor or light-pen mode no selection is started, but isDragging
                    // is still set so drag and release events reach the graphics and light-pen
                    // code.
                    if (isGraphicsCursorMode || lightPenMode) {
                        clearSelection();
                    } else {
                        if (SwingUtilities.isLeftMouseButton(e)
                                && trimRectSizingHandles
                                && hasSelection()) {
                            // With handles shown, a press on a handle or inside the box starts a
                            // resize or move instead of a new selection, and the normalised box is
                            // saved for the drag to work from.
                            DragHandle handle = getDragHandleAt(e.getX(), e.getY());
                            if (handle != DragHandle.NONE) {
                                activeDragHandle = handle;
                                isDragging = true;
                                dragAnchorRow = mouseRow;
                                dragAnchorCol = mouseCol;

                                initialBoxR1 = Math.min(selectionStartRow, selectionEndRow);
                                initialBoxR2 = Math.max(selectionStartRow, selectionEndRow);
                                initialBoxC1 = Math.min(selectionStartCol, selectionEndCol);
                                initialBoxC2 = Math.max(selectionStartCol, selectionEndCol);
                                repaint();
                                return;
                            }
                            // A press anywhere else collapses the selection to one cell;
                            // hasSelection stays false until the drag reaches another cell.
                            activeDragHandle = DragHandle.NONE;
                            selectionStartRow = mouseRow;
                            selectionStartCol = mouseCol;
                            selectionEndRow = mouseRow;
                            selectionEndCol = mouseCol;
                        } else {
                            activeDragHandle = DragHandle.NONE;
                            selectionStartRow = mouseRow;
                            selectionStartCol = mouseCol;
                            selectionEndRow = mouseRow;
                            selectionEndCol = mouseCol;
                        }
                    }
                    isDragging = true;
                    repaint();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Drags do nothing unless a press during a full session set isDragging.
                if (!isDragging || client == null || !client.getConnectionState().isFullSession()) return;

                int offsetX = getRenderOffsetX();
                int offsetY = getRenderOffsetY();
                ScreenBuffer buffer = client.getScreenBuffer();

                boolean isGraphicsCursorDrag = client.getGocaDecoder() != null && client.getGocaDecoder().isGraphicsCursorActive();
                // While a graphics cursor is active, the drag point is scaled from grid pixels to
                // canvas pixels. Example: grid 720 px wide, canvas 1440 px, x − offset = 90 gives
                // relX 180, then clamped to 0..canvasWidth − 1.
                if (isGraphicsCursorDrag && client.getGraphicsPlane() != null) {
                    int cols = buffer.getDisplayCols();
                    int rows = buffer.getDisplayRows();
                    int termPxW = cols * cellWidth;
                    int termPxH = rows * cellHeight;
                    int bufW = client.getGraphicsPlane().getCanvasWidth();
                    int bufH = client.getGraphicsPlane().getCanvasHeight();
                    int relX, relY;
                    if (termPxW > 0 && bufW > 0) {
                        relX = (int) Math.round((double)(e.getX() - offsetX) * bufW / termPxW);
                    } else {
                        relX = e.getX() - offsetX;
                    }
                    if (termPxH > 0 && bufH > 0) {
                        relY = (int) Math.round((double)(e.getY() - offsetY) * bufH / termPxH);
                    } else {
                        relY = e.getY() - offsetY;
                    }
                    relX = Math.max(0, Math.min(relX, bufW - 1));
                    relY = Math.max(0, Math.min(relY, bufH - 1));
                    client.getGocaDecoder().setGraphicCursorFromPixel(relX, relY);
                } else if (!lightPenMode) {
                    int mouseCol = (e.getX() - offsetX) / cellWidth;
                    int mouseRow = (e.getY() - offsetY) / cellHeight;
                    mouseCol = Math.max(0, Math.min(mouseCol, buffer.getDisplayCols() - 1));
                    mouseRow = Math.max(0, Math.min(mouseRow, buffer.getDisplayRows() - 1));
                    if (activeDragHandle != DragHandle.NONE) {
                        // MOVE keeps the box size and shifts it by the cell delta from the anchor,
                        // clamping the top-left so the whole box stays on screen. Example: a box 3
                        // rows tall on 24 rows can start no lower than row 20.
                        if (activeDragHandle == DragHandle.MOVE) {
                            int dR = mouseRow - dragAnchorRow;
                            int dC = mouseCol - dragAnchorCol;
                            int height = initialBoxR2 - initialBoxR1;
                            int width = initialBoxC2 - initialBoxC1;
                            int newR1 = initialBoxR1 + dR;
                            int newC1 = initialBoxC1 + dC;
                            newR1 = Math.max(0, Math.min(newR1, buffer.getDisplayRows() - 1 - height));
                            newC1 = Math.max(0, Math.min(newC1, buffer.getDisplayCols() - 1 - width));
                            selectionStartRow = newR1;
                            selectionStartCol = newC1;
                            selectionEndRow = newR1 + height;
                            selectionEndCol = newC1 + width;
                        } else {
                            // Edge handles replace only their edges of the saved box; normalising
                            // afterwards lets a drag past the opposite edge flip the box instead
                            // of inverting it.
                            int r1 = initialBoxR1, r2 = initialBoxR2;
                            int c1 = initialBoxC1, c2 = initialBoxC2;
                            switch (activeDragHandle) {
                                case NW: r1 = mouseRow; c1 = mouseCol; break;
                                case N:  r1 = mouseRow; break;
                                case NE: r1 = mouseRow; c2 = mouseCol; break;
                                case E:  c2 = mouseCol; break;
                                case SE: r2 = mouseRow; c2 = mouseCol; break;
                                case S:  r2 = mouseRow; break;
                                case SW: r2 = mouseRow; c1 = mouseCol; break;
                                case W:  c1 = mouseCol; break;
                                default: break;
                            }
                            selectionStartRow = Math.min(r1, r2);
                            selectionEndRow = Math.max(r1, r2);
                            selectionStartCol = Math.min(c1, c2);
                            selectionEndCol = Math.max(c1, c2);
                        }
                    } else {
                        // Without a handle, dragging just moves the selection's end cell.
                        selectionEndRow = mouseRow;
                        selectionEndCol = mouseCol;
                    }
                }
                repaint();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                if (client != null && client.getGocaDecoder() != null
                        && client.getGocaDecoder().isGraphicsCursorActive()
                        && client.getGraphicsPlane() != null) {
                    int offsetX = getRenderOffsetX();
                    int offsetY = getRenderOffsetY();
                    ScreenBuffer buffer = client.getScreenBuffer();
                    // Falls back to an 80 × 24 grid if the screen buffer is missing.
                    int cols = buffer != null ? buffer.getDisplayCols() : 80;
                    int rows = buffer != null ? buffer.getDisplayRows() : 24;
                    int termPxW = cols * cellWidth;
                    int termPxH = rows * cellHeight;
                    int bufW = client.getGraphicsPlane().getCanvasWidth();
                    int bufH = client.getGraphicsPlane().getCanvasHeight();
                    int relX, relY;
                    if (termPxW > 0 && bufW > 0) {
                        relX = (int) Math.round((double)(e.getX() - offsetX) * bufW / termPxW);
                    } else {
                        relX = e.getX() - offsetX;
                    }
                    if (termPxH > 0 && bufH > 0) {
                        relY = (int) Math.round((double)(e.getY() - offsetY) * bufH / termPxH);
                    } else {
                        relY = e.getY() - offsetY;
                    }
                    relX = Math.max(0, Math.min(relX, bufW - 1));
                    relY = Math.max(0, Math.min(relY, bufH - 1));
                    client.getGocaDecoder().setGraphicCursorFromPixel(relX, relY);
                }

                if (trimRectSizingHandles && hasSelection() && client != null && client.getConnectionState().isFullSession()) {
                    DragHandle handle = getDragHandleAt(e.getX(), e.getY());
                    if (handle != DragHandle.NONE) {
                        setCursor(getCursorForDragHandle(handle));
                        setToolTipText(null);
                        return;
                    }
                }

                if (hotspotsEnabled && client != null && client.getScreenBuffer() != null) {
                    int offsetX = getRenderOffsetX();
                    int offsetY = getRenderOffsetY();
                    ScreenBuffer buffer = client.getScreenBuffer();

                    int dispRows = buffer.getDisplayRows();
                    int dispCols = buffer.getDisplayCols();
                    int hotCol = (e.getX() - offsetX) / cellWidth;
                    int hotRow = (e.getY() - offsetY) / cellHeight;
                    // Hotspot lookup happens only for points inside the grid; points in the
                    // centring margins fall through to the reset branch.
                    if (hotRow >= 0 && hotRow < dispRows && hotCol >= 0 && hotCol < dispCols) {
                        // The rescan runs only after the screen changed, so an idle mouse move
                        // does not scan the whole buffer.
                        if (hotspotsDirty) {
                            hotspotEngine.scan(buffer);
                            hotspotsDirty = false;
                        }
                        HotspotEngine.Hotspot found = hotspotEngine.findHotspot(hotRow, hotCol);
                        if (found != null) {
                            if (hoveredHotspot != found) {
                                hoveredHotspot = found;
                                setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
                                setToolTipText(found.getTooltip());
                                repaint();
                            }
                            // Staying over the same hotspot returns without touching the cursor,
                            // tooltip or repaint.
                            return;
                        }
                    }
                }

                // Leaving a hotspot restores the cursor and clears the tooltip; with no hotspot
                // involved the default cursor is set only while no handle drag is active.
                if (hoveredHotspot != null) {
                    hoveredHotspot = null;
                    setCursor(java.awt.Cursor.getDefaultCursor());
                    setToolTipText(null);
                    repaint();
                } else if (activeDragHandle == DragHandle.NONE) {
                    setCursor(java.awt.Cursor.getDefaultCursor());
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (hoveredHotspot != null) {
                    hoveredHotspot = null;
                    setCursor(java.awt.Cursor.getDefaultCursor());
                    setToolTipText(null);
                    repaint();
                } else if (activeDragHandle == DragHandle.NONE) {
                    setCursor(java.awt.Cursor.getDefaultCursor());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Focus is requested again on release in case the press did not obtain it.
                if (!hasFocus()) {
                    requestFocus();
                }

                if (isDragging) {
                    isDragging = false;

                    // A handle drag only reshapes the box; the release neither moves the cursor
                    // nor triggers hotspots, and any pending activation flag is dropped.
                    if (activeDragHandle != DragHandle.NONE) {
                        activeDragHandle = DragHandle.NONE;
                        isActivationClick = false;
                        repaint();
                        return;
                    }

                    if (client == null || !client.getConnectionState().isFullSession()) {
                        repaint();
                        return;
                    }

                    ScreenBuffer buffer = client.getScreenBuffer();
                    int offsetX = getRenderOffsetX();
                    int offsetY = getRenderOffsetY();
                    int dispCols = buffer.getDisplayCols();
                    int dispRows = buffer.getDisplayRows();
                    int mouseCol = (e.getX() - offsetX) / cellWidth;
                    int mouseRow = (e.getY() - offsetY) / cellHeight;
                    mouseCol = Math.max(0, Math.min(mouseCol, dispCols - 1));
                    mouseRow = Math.max(0, Math.min(mouseRow, dispRows - 1));
                    // Linear screen address of the released cell. Example: row 2, column 5 on an
                    // 80-column screen gives 165.
                    int mouseAddr = mouseRow * dispCols + mouseCol;
                    // Graphics release mode applies when a graphics cursor is active or the
                    // graphics plane holds any content; the click moves the text cursor, positions
                    // the graphic cursor and sends a graphic mouse AID with the coordinates read
                    // back from the decoder.
                    boolean isGraphicsCursorReleaseMode = client.getGocaDecoder() != null
                            && (client.getGocaDecoder().isGraphicsCursorActive() || client.getGraphicsPlane() != null && client.getGraphicsPlane().hasContent());
                    if (isGraphicsCursorReleaseMode) {
                        clearSelection();
                        buffer.setCursorAddress(mouseAddr);

                        int cols3270 = buffer.getDisplayCols();
                        int rows3270 = buffer.getDisplayRows();
                        int termPxW = cols3270 * cellWidth;
                        int termPxH = rows3270 * cellHeight;
                        int bufW = client.getGraphicsPlane().getCanvasWidth();
                        int bufH = client.getGraphicsPlane().getCanvasHeight();
                        int relX, relY;
                        if (termPxW > 0 && bufW > 0) {
                            relX = (int) Math.round((double)(e.getX() - offsetX) * bufW / termPxW);
                        } else {
                            relX = e.getX() - offsetX;
                        }
                        if (termPxH > 0 && bufH > 0) {
                            relY = (int) Math.round((double)(e.getY() - offsetY) * bufH / termPxH);
                        } else {
                            relY = e.getY() - offsetY;
                        }
                        relX = Math.max(0, Math.min(relX, bufW - 1));
                        relY = Math.max(0, Math.min(relY, bufH - 1));

                        client.getGocaDecoder().setGraphicCursorFromPixel(relX, relY);
                        int pixX = client.getGocaDecoder().getGraphicCursorX();
                        int pixY = client.getGocaDecoder().getGraphicCursorY();

                        // The right button is reported as button 2 and every other button as 1,
                        // along with the shift and control state.
                        int button = SwingUtilities.isRightMouseButton(e) ? 2 : 1;
                        client.getInputProcessor().sendGraphicMouseAid(pixX, pixY,
                                125, button, e.isShiftDown(), e.isControlDown());
                        refreshScreen();
                        return;
                    } else {
                        // A drag that covered more than one cell keeps its selection and does
                        // nothing else on release.
                        boolean hasSelection = (selectionStartRow != -1 && selectionEndRow != -1)
                                && (selectionStartRow != selectionEndRow || selectionStartCol != selectionEndCol);

                        // The activation flag is read and cleared here so only the release
                        // belonging to the activating press is affected.
                        boolean activation = isActivationClick;
                        isActivationClick = false;

                        if (hasSelection) {
                            repaint();
                            return;
                        }

                        // A simple click clears any selection and moves the text cursor to the
                        // clicked cell before any hotspot or light-pen action.
                        clearSelection();
                        buffer.setCursorAddress(mouseAddr);

                        // A click that only brought the window or panel into focus stops after
                        // moving the cursor.
                        if (activation) {
                            refreshScreen();
                            return;
                        }

                        // Hotspot actions take priority over light-pen handling: a URL is opened,
                        // a menu choice and any other kind are sent through SendKeys, and each
                        // returns at once.
                        if (hotspotsEnabled && client.getConnectionState().isFullSession()) {
                            if (hotspotsDirty) {
                                hotspotEngine.scan(buffer);
                                hotspotsDirty = false;
                            }
                            HotspotEngine.Hotspot spot = hotspotEngine.findHotspot(mouseRow, mouseCol);
                            if (spot != null) {
                                if (spot.getType() == HotspotEngine.HotspotType.URL) {
                                    openUrl(spot.getAction());
                                    return;
                                } else if (spot.getType() == HotspotEngine.HotspotType.MENU_CHOICE) {
                                    String action = spot.getAction();
                                    // Menu choices get [home][eraseeof] prepended unless the
                                    // action already starts with [home]; example: "3" is sent as
                                    // "[home][eraseeof]3".
                                    if (!action.startsWith("[home]")) {
                                        action = "[home][eraseeof]" + action;
                                    }
                                    client.getPS().SendKeys(action);
                                    refreshScreen();
                                    return;
                                } else {
                                    client.getPS().SendKeys(spot.getAction());
                                    refreshScreen();
                                    return;
                                }
                            }
                        }

                        // Light-pen detection applies only on a formatted screen, to a field whose
                        // attribute is selectable and not non-display.
                        if (buffer.isFormatted()) {
                            int fieldAttrAddr = buffer.findFieldAttribute(mouseAddr);
                            if (fieldAttrAddr >= 0) {
                                int faVal = buffer.getCell(fieldAttrAddr).fa & 0xFF;
                                if (DS3270Constants.faIsSelectable(faVal) && !DS3270Constants.faIsZero(faVal)) {
                                    // The designator is the first cell after the field attribute,
                                    // wrapping to address 0 after the last cell of the screen.
                                    int nextAddr = (fieldAttrAddr + 1) % (dispRows * dispCols);
                                    char nextChar = buffer.getCell(nextAddr).ucs4;
                                    int nextEc = buffer.getCell(nextAddr).ec & 0xFF;
                                    // The designator is accepted either by its ec byte or by its
                                    // character, including the fullwidth forms of the characters.
                                    boolean isLP = nextEc == 0x6F || nextChar == '?' || nextChar == '\uFF1F'
                                            || nextEc == 0x6E || nextChar == '>' || nextChar == '\uFF1E';
                                    boolean isSel = nextEc == 0x50 || nextChar == '&' || nextChar == '\uFF06';
                                    // A detectable field, or light-pen mode, triggers
                                    // lightPenSelect; if the client rejects it the click falls
                                    // through to the steps below.
                                    if (lightPenMode || isLP || isSel) {
                                        if (client.lightPenSelect(mouseAddr)) {
                                            refreshScreen();
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                        // In light-pen mode a click the client rejects gives an audible beep; the
                        // screen is still refreshed afterwards.
                        if (lightPenMode) {
                            if (client.lightPenSelect(mouseAddr)) {
                                refreshScreen();
                                return;
                            }
                            Toolkit.getDefaultToolkit().beep();
                        }

                        refreshScreen();
                    }
                }
            }
        };
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

        // Each wheel event sends the configured up or down key string once, whatever the rotation
        // amount; a zero rotation sends nothing.
        addMouseWheelListener(e -> {
            if (!mouseWheelEnabled) return;
            if (client == null || !client.getConnectionState().isFullSession()) return;
            int rotation = e.getWheelRotation();
            if (rotation < 0) {
                client.getPS().SendKeys(mouseWheelUpAction);
                refreshScreen();
            } else if (rotation > 0) {
                client.getPS().SendKeys(mouseWheelDownAction);
                refreshScreen();
            }
        });

        // Resizes repaint the centred grid unless a pack is in progress under resizeGuard.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (resizeGuard) return;
                repaint();
            }
        });
    }

    /**
     * Tries the desktop browse action first; if it is unsupported or throws, falls back to the
     * platform's URL opener command, and beeps only if that command also fails.
     */
    private void openUrl(String url) {
        if (url == null || url.trim().isEmpty()) return;

        try {
            if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
                return;
            }
        } catch (Exception ignored) {
        }

        try {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", url});
            } else if (os.contains("mac")) {
                Runtime.getRuntime().exec(new String[]{"open", url});
            } else {
                Runtime.getRuntime().exec(new String[]{"xdg-open", url});
            }
        } catch (Exception ex) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    public HotspotEngine getHotspotEngine() {
        return hotspotEngine;
    }

    public boolean isBlockSelectMode() {
        return blockSelectMode;
    }

    public void setBlockSelectMode(boolean blockSelectMode) {
        this.blockSelectMode = blockSelectMode;
        repaint();
    }

    public boolean isTrimRectSizingHandles() {
        return trimRectSizingHandles;
    }

    public void setTrimRectSizingHandles(boolean trimRectSizingHandles) {
        this.trimRectSizingHandles = trimRectSizingHandles;
        repaint();
    }

    /**
     * Hit-tests the mouse against the selection box's outer pixel edges with a 6 px tolerance;
     * corners are tested before edge midpoints and any point inside the box yields MOVE. On a box
     * one cell wide the N and S points sit within tolerance of the corners, so the corners win.
     */
    public DragHandle getDragHandleAt(int mouseX, int mouseY) {
        if (!hasSelection() || client == null) return DragHandle.NONE;
        int offX = getRenderOffsetX();
        int offY = getRenderOffsetY();
        int minRow = Math.min(selectionStartRow, selectionEndRow);
        int maxRow = Math.max(selectionStartRow, selectionEndRow);
        int minCol = Math.min(selectionStartCol, selectionEndCol);
        int maxCol = Math.max(selectionStartCol, selectionEndCol);
        int x1 = offX + minCol * cellWidth;
        int y1 = offY + minRow * cellHeight;
        // The right and bottom edges use maxCol + 1 and maxRow + 1 so the handles sit on the outer
        // border of the last cell.
        int x2 = offX + (maxCol + 1) * cellWidth;
        int y2 = offY + (maxRow + 1) * cellHeight;
        int midX = (x1 + x2) / 2;
        int midY = (y1 + y2) / 2;
        int tol = 6;

        if (Math.abs(mouseX - x1) <= tol && Math.abs(mouseY - y1) <= tol) return DragHandle.NW;
        if (Math.abs(mouseX - midX) <= tol && Math.abs(mouseY - y1) <= tol) return DragHandle.N;
        if (Math.abs(mouseX - x2) <= tol && Math.abs(mouseY - y1) <= tol) return DragHandle.NE;
        if (Math.abs(mouseX - x2) <= tol && Math.abs(mouseY - midY) <= tol) return DragHandle.E;
        if (Math.abs(mouseX - x2) <= tol && Math.abs(mouseY - y2) <= tol) return DragHandle.SE;
        if (Math.abs(mouseX - midX) <= tol && Math.abs(mouseY - y2) <= tol) return DragHandle.S;
        if (Math.abs(mouseX - x1) <= tol && Math.abs(mouseY - y2) <= tol) return DragHandle.SW;
        if (Math.abs(mouseX - x1) <= tol && Math.abs(mouseY - midY) <= tol) return DragHandle.W;

        if (mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2) return DragHandle.MOVE;
        return DragHandle.NONE;
    }

    /**
     * Maps each handle to its matching resize cursor; NONE gets the default cursor.
     */
    public java.awt.Cursor getCursorForDragHandle(DragHandle handle) {
        switch (handle) {
            case NW: return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.NW_RESIZE_CURSOR);
            case N:  return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.N_RESIZE_CURSOR);
            case NE: return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.NE_RESIZE_CURSOR);
            case E:  return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.E_RESIZE_CURSOR);
            case SE: return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.SE_RESIZE_CURSOR);
            case S:  return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.S_RESIZE_CURSOR);
            case SW: return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.SW_RESIZE_CURSOR);
            case W:  return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.W_RESIZE_CURSOR);
            case MOVE: return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.MOVE_CURSOR);
            default: return java.awt.Cursor.getDefaultCursor();
        }
    }

    /**
     * All four fields return to -1, which hasSelection and the painters treat as no selection.
     */
    public void clearSelection() {
        selectionStartRow = -1;
        selectionStartCol = -1;
        selectionEndRow = -1;
        selectionEndCol = -1;
        repaint();
    }

    /**
     * Selects from the top-left cell to the bottom-right cell of the current display size.
     */
    public void selectAll() {
        if (client == null) return;
        ScreenBuffer buffer = client.getScreenBuffer();
        selectionStartRow = 0;
        selectionStartCol = 0;
        selectionEndRow = buffer.getDisplayRows() - 1;
        selectionEndCol = buffer.getDisplayCols() - 1;
        repaint();
    }

    /**
     * Splits linear addresses with the display column count. Example: on 80 columns, 85 becomes
     * row 1, column 5; the end address is inclusive when drawn and copied.
     */
    public void setSelectionRange(int startAddr, int endAddr) {
        if (client == null) return;
        int cols = client.getScreenBuffer().getDisplayCols();
        if (cols <= 0) return;
        selectionStartRow = startAddr / cols;
        selectionStartCol = startAddr % cols;
        selectionEndRow = endAddr / cols;
        selectionEndCol = endAddr % cols;
        repaint();
    }

    /**
     * Coordinates are stored as given with no clamping; precomputeSelectionScratch clamps them
     * when painting.
     */
    public void select(int startRow, int startCol, int endRow, int endCol) {
        selectionStartRow = startRow;
        selectionStartCol = startCol;
        selectionEndRow = endRow;
        selectionEndCol = endCol;
        repaint();
    }

    /**
     * A selection whose start and end are the same cell does not count, so a plain click never
     * leaves copyable text.
     */
    public boolean hasSelection() {
        return selectionStartRow >= 0 && selectionEndRow >= 0
                && (selectionStartRow != selectionEndRow || selectionStartCol != selectionEndCol);
    }

    /**
     * Reads text from the live buffer, turning field attributes, the placeholder cells of
     * double-byte characters and blank or control characters into spaces, and trims trailing
     * spaces from each row before joining rows with a newline.
     */
    public String getSelectedText() {
        if (!hasSelection() || client == null) return "";
        ScreenBuffer buffer = client.getScreenBuffer();
        int cols = buffer.getCols();
        int startRow = Math.min(selectionStartRow, selectionEndRow);
        int endRow = Math.max(selectionStartRow, selectionEndRow);

        // Rectangular mode copies the same column span from every row in the range.
        if (blockSelectMode || trimRectSizingHandles) {
            int minCol = Math.min(selectionStartCol, selectionEndCol);
            int maxCol = Math.max(selectionStartCol, selectionEndCol);
            StringBuilder sb = new StringBuilder();
            for (int r = startRow; r <= endRow; r++) {
                if (r > startRow) {
                    sb.append('\n');
                }
                StringBuilder rowText = new StringBuilder();
                for (int c = minCol; c <= maxCol; c++) {
                    int addr = r * cols + c;
                    ExtendedAttribute ea = buffer.getCell(addr);
                    if (ea.isFieldAttribute()) {
                        rowText.append(' ');
                    } else if (ea.db == 2) {
                        // only a cell at the start of the selection keeps a placeholder
                        if (c <= minCol) rowText.append(' ');
                    } else if (ea.db == 4 || ea.db == 3) {
                        rowText.append(' ');
                    } else {
                        char ch = ea.ucs4;
                        // Characters up to and including space, and 0xFF, are copied as spaces.
                        if (ch > ' ' && ch != 0xFF) {
                            rowText.append(ch);
                        } else {
                            rowText.append(' ');
                        }
                    }
                }

                // Trailing spaces are removed per row, so a row of blanks becomes an empty line
                // but still keeps its newline.
                int trimEnd = rowText.length();
                while (trimEnd > 0 && rowText.charAt(trimEnd - 1) == ' ') {
                    trimEnd--;
                }
                sb.append(rowText, 0, trimEnd);
            }
            return sb.toString();
        } else {
            int absStart, absEnd;
            // Stream mode orders the endpoints into a forward range regardless of drag direction.
            if (selectionStartRow < selectionEndRow
                    || (selectionStartRow == selectionEndRow && selectionStartCol <= selectionEndCol)) {
                absStart = selectionStartRow * cols + selectionStartCol;
                absEnd = selectionEndRow * cols + selectionEndCol;
            } else {
                absStart = selectionEndRow * cols + selectionEndCol;
                absEnd = selectionStartRow * cols + selectionStartCol;
            }

            StringBuilder sb = new StringBuilder();
            StringBuilder rowBuf = new StringBuilder();
            int currentRow = absStart / cols;

            // Walks addresses in order and flushes the row buffer each time the row changes.
            // Example: (0,78) to (1,1) on 80 columns covers addresses 78..81 and yields two lines.
            for (int addr = absStart; addr <= absEnd; addr++) {
                int r = addr / cols;
                if (r != currentRow) {
                    int tLen = rowBuf.length();
                    while (tLen > 0 && rowBuf.charAt(tLen - 1) == ' ') tLen--;
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(rowBuf, 0, tLen);
                    rowBuf.setLength(0);
                    currentRow = r;
                }
                ExtendedAttribute ea = buffer.getCell(addr);
                if (ea.isFieldAttribute()) {
                    rowBuf.append(' ');
                } else if (ea.db == 2) {
                    // only a cell at the start of the selection keeps a placeholder
                    if (addr <= absStart) rowBuf.append(' ');
                } else if (ea.db == 4 || ea.db == 3) {
                    rowBuf.append(' ');
                } else {
                    char ch = ea.ucs4;
                    if (ch > ' ' && ch != 0xFF) {
                        rowBuf.append(ch);
                    } else {
                        rowBuf.append(' ');
                    }
                }
            }
            // The last row is flushed after the loop, since the row-change check never fires for
            // it.
            int tLen = rowBuf.length();
            while (tLen > 0 && rowBuf.charAt(tLen - 1) == ' ') tLen--;
            if (sb.length() > 0) sb.append('\n');
            sb.append(rowBuf, 0, tLen);
            return sb.toString();
        }
    }

    /**
     * The clipboard is left untouched when the selected text is empty; the selection is cleared
     * afterwards unless the remain-after-edit setting is on.
     */
    public void copySelection() {
        String text = getSelectedText();
        if (!text.isEmpty()) {
            StringSelection selection = new StringSelection(text);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
        }

        if (!haus.nightmare.j3270.config.Settings.getTrimRectRemainAfterEdit()) {
            clearSelection();
            repaint();
        }
    }

    /**
     * Copies the selection, then blanks every selected cell that is neither protected nor a field
     * attribute in the local buffer, so protected text is copied but kept.
     */
    public void cutSelection() {
        if (!hasSelection() || client == null || !client.getConnectionState().isFullSession()) return;

        String text = getSelectedText();
        if (!text.isEmpty()) {
            StringSelection selection = new StringSelection(text);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
        }

        ScreenBuffer buffer = client.getScreenBuffer();
        int cols = buffer.getCols();
        int startRow = Math.min(selectionStartRow, selectionEndRow);
        int endRow = Math.max(selectionStartRow, selectionEndRow);
        int minCol = Math.min(selectionStartCol, selectionEndCol);
        int maxCol = Math.max(selectionStartCol, selectionEndCol);

        // The column span is used only in rectangular mode; stream mode blanks every address
        // between the two ordered endpoints.
        if (blockSelectMode || trimRectSizingHandles) {
            for (int r = startRow; r <= endRow; r++) {
                for (int c = minCol; c <= maxCol; c++) {
                    int addr = r * cols + c;
                    if (!buffer.isProtected(addr) && !buffer.getCell(addr).isFieldAttribute()) {
                        ExtendedAttribute ea = buffer.getCell(addr);
                        // Both the Unicode and the ec form of the cell are overwritten so the two
                        // stay consistent.
                        ea.ucs4 = ' ';
                        ea.ec = (byte) 0x40;
                        if (buffer.isFormatted()) {
                            int faAddr = buffer.findFieldAttribute(addr);
                            if (faAddr >= 0) {
                                // mark the field as modified
                                buffer.getCell(faAddr).fa = (byte) (buffer.getCell(faAddr).fa | 1);
                            }
                        }
                    }
                }
            }
        } else {
            int absStart = Math.min(selectionStartRow * cols + selectionStartCol, selectionEndRow * cols + selectionEndCol);
            int absEnd = Math.max(selectionStartRow * cols + selectionStartCol, selectionEndRow * cols + selectionEndCol);
            for (int addr = absStart; addr <= absEnd; addr++) {
                if (!buffer.isProtected(addr) && !buffer.getCell(addr).isFieldAttribute()) {
                    ExtendedAttribute ea = buffer.getCell(addr);
                    ea.ucs4 = ' ';
                    ea.ec = (byte) 0x40;
                    if (buffer.isFormatted()) {
                        int faAddr = buffer.findFieldAttribute(addr);
                        if (faAddr >= 0) {
                            // mark the field as modified
                            buffer.getCell(faAddr).fa = (byte) (buffer.getCell(faAddr).fa | 1);
                        }
                    }
                }
            }
        }

        // The display snapshot is rebuilt before the selection is cleared and the screen
        // refreshed, so the next paint shows the blanked cells.
        buffer.updateDisplaySnapshot();
        if (!haus.nightmare.j3270.config.Settings.getTrimRectRemainAfterEdit()) {
            clearSelection();
        }
        refreshScreen();
    }

    /**
     * In NVT mode the clipboard text is sent to the host as-is; in a 3270 session it is placed
     * into the screen starting at the cursor. Any clipboard or paste exception is swallowed.
     */
    public void pasteClipboard() {
        if (client == null || !client.getConnectionState().isFullSession()) return;
        if (client.getConnectionState().isNvt()) {
            try {
                String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
                        .getData(DataFlavor.stringFlavor);
                if (text != null && !text.isEmpty()) {
                    client.sendNVTString(text);
                }
            } catch (Exception ignored) {
            }
            return;
        }
        try {
            String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
                    .getData(DataFlavor.stringFlavor);
            if (text == null || text.isEmpty()) return;

            ScreenBuffer buf = client.getScreenBuffer();
            int cursorAddr = buf != null ? buf.getDisplayCursorAddress() : 0;
            int cols = buf != null ? buf.getDisplayCols() : 80;
            // Cursor address split into row and column. Example: 165 on 80 columns is row 2,
            // column 5.
            int cursorRow = cols > 0 ? cursorAddr / cols : 0;
            int cursorCol = cols > 0 ? cursorAddr % cols : 0;

            boolean enablePasteFromExcel = haus.nightmare.j3270.config.Settings.getEnablePasteFromExcel();
            boolean pasteStopAtProtectedLine = haus.nightmare.j3270.config.Settings.getPasteStopAtProtectedLine();
            boolean blockPaste = haus.nightmare.j3270.config.Settings.getBlockPaste();
            boolean pasteWordBreak = haus.nightmare.j3270.config.Settings.getPasteWordBreak();

            // Text containing tabs or line breaks, or any enabled paste option, goes through the
            // input processor's pasteText; otherwise the presentation-space paste is used, and
            // without either, printable characters are typed one at a time.
            if (client.getInputProcessor() != null
                    && (enablePasteFromExcel || pasteStopAtProtectedLine
                    || blockPaste || pasteWordBreak
                    || text.contains("\t") || text.contains("\n") || text.contains("\r"))) {
                client.getInputProcessor().pasteText(text, enablePasteFromExcel,
                        pasteStopAtProtectedLine, blockPaste, pasteWordBreak);
            } else if (client.getPS() != null) {
                client.getPS().setPasteWordBreak(pasteWordBreak);
                if (blockPaste) {
                    client.getPS().pasteRectangular(text, cursorRow, cursorCol);
                } else {
                    client.getPS().pasteString(text, cursorRow, cursorCol);
                }
            } else {
                for (char c : text.toCharArray()) {
                    if (c != '\n' && c != '\r' && c >= 32 && c != 0x7F) {
                        client.typeCharacter(c);
                    }
                }
            }

            // The selection is dropped after a paste unless the remain-after-edit setting is on.
            if (!haus.nightmare.j3270.config.Settings.getTrimRectRemainAfterEdit() && hasSelection()) {
                clearSelection();
            }

            refreshScreen();
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts from the buffer's own cursor address, not the display snapshot's.
     */
    public void pasteLineWrap(String text, int wrapColumn, boolean useWordBreak) {
        if (client == null || text == null || text.isEmpty()) return;

        int addr = client.getScreenBuffer().getCursorAddress();
        client.getPS().pasteLineWrap(text, addr, wrapColumn, useWordBreak);
        refreshScreen();
    }

    public void setSearchHighlight(int address, int length) {
        this.searchHighlightAddr = address;
        this.searchHighlightLen = length;
        repaint();
    }

    public void clearSearchHighlight() {
        this.searchHighlightAddr = -1;
        this.searchHighlightLen = 0;
        repaint();
    }

    /**
     * The highlighted range is half-open. Example: address 160 with length 5 covers 160..164 on
     * the linear display grid.
     */
    private boolean isCellSearchHighlighted(int row, int col) {
        if (searchHighlightAddr < 0 || searchHighlightLen <= 0 || client == null) return false;
        int cols = client.getScreenBuffer().getDisplayCols();
        int addr = row * cols + col;
        return addr >= searchHighlightAddr && addr < searchHighlightAddr + searchHighlightLen;
    }

    /**
     * The menu is rebuilt on every right click, so the enabled states reflect the selection and
     * connection at that moment.
     */
    private void showContextMenu(MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();
        ThemeManager.stylePopupMenu(menu);

        JMenuItem cutItem = new JMenuItem("Cut");
        ThemeManager.styleMenuItem(cutItem);
        cutItem.setEnabled(hasSelection() && client != null && client.getConnectionState().isFullSession());
        cutItem.addActionListener(a -> cutSelection());
        menu.add(cutItem);

        JMenuItem copyItem = new JMenuItem("Copy");
        ThemeManager.styleMenuItem(copyItem);
        copyItem.setEnabled(hasSelection());
        copyItem.addActionListener(a -> copySelection());
        menu.add(copyItem);

        JMenuItem pasteItem = new JMenuItem("Paste");
        ThemeManager.styleMenuItem(pasteItem);
        pasteItem.setEnabled(client != null && client.getConnectionState().isFullSession());
        pasteItem.addActionListener(a -> pasteClipboard());
        menu.add(pasteItem);

        JMenuItem selectAllItem = new JMenuItem("Select All");
        ThemeManager.styleMenuItem(selectAllItem);
        selectAllItem.addActionListener(a -> selectAll());
        menu.add(selectAllItem);

        menu.addSeparator();

        JCheckBoxMenuItem blockItem = new JCheckBoxMenuItem("Block Select Mode", blockSelectMode);
        ThemeManager.styleMenuItem(blockItem);
        // The block-select choice is stored in Settings as well as on this panel.
        blockItem.addActionListener(a -> {
            blockSelectMode = blockItem.isSelected();
            haus.nightmare.j3270.config.Settings.setBlockSelectMode(blockSelectMode);
        });
        menu.add(blockItem);

        JCheckBoxMenuItem blockPasteItem = new JCheckBoxMenuItem("Block Paste", haus.nightmare.j3270.config.Settings.getBlockPaste());
        ThemeManager.styleMenuItem(blockPasteItem);
        // Block paste lives only in Settings, so applyModeSettings is called to push it into the
        // input processor and presentation space.
        blockPasteItem.addActionListener(a -> {
            haus.nightmare.j3270.config.Settings.setBlockPaste(blockPasteItem.isSelected());
            applyModeSettings();
        });
        menu.add(blockPasteItem);

        JCheckBoxMenuItem trimHandlesItem = new JCheckBoxMenuItem("Trim Sizing Handles", trimRectSizingHandles);
        ThemeManager.styleMenuItem(trimHandlesItem);
        trimHandlesItem.addActionListener(a -> {
            trimRectSizingHandles = trimHandlesItem.isSelected();
            haus.nightmare.j3270.config.Settings.setTrimRectSizingHandles(trimRectSizingHandles);
            repaint();
        });
        menu.add(trimHandlesItem);

        menu.show(this, e.getX(), e.getY());
    }

    /**
     * Same rectangle-versus-stream rules as precomputeSelectionScratch, for a single cell; in
     * stream mode both endpoints are included.
     */
    public boolean isCellSelected(int row, int col) {
        if (!hasSelection()) return false;
        int startRow = Math.min(selectionStartRow, selectionEndRow);
        int endRow = Math.max(selectionStartRow, selectionEndRow);

        if (blockSelectMode || trimRectSizingHandles) {
            int startCol = Math.min(selectionStartCol, selectionEndCol);
            int endCol = Math.max(selectionStartCol, selectionEndCol);
            return row >= startRow && row <= endRow && col >= startCol && col <= endCol;
        } else {
            int cols = 80;
            if (client != null && client.getScreenBuffer() != null) {
                cols = client.getScreenBuffer().getDisplayCols();
            }
            int addr = row * cols + col;
            boolean isForward = (selectionStartRow < selectionEndRow)
                    || (selectionStartRow == selectionEndRow && selectionStartCol <= selectionEndCol);
            int absStart, absEnd;
            if (isForward) {
                absStart = selectionStartRow * cols + selectionStartCol;
                absEnd = selectionEndRow * cols + selectionEndCol;
            } else {
                absStart = selectionEndRow * cols + selectionEndCol;
                absEnd = selectionStartRow * cols + selectionStartCol;
            }
            return addr >= absStart && addr <= absEnd;
        }
    }

    /**
     * Builds the per-cell selection flags for a rows × cols grid, clearing only the first rows ×
     * cols entries; it must run before the paint loop reads the array.
     */
    public void precomputeSelectionScratch(int dispRows, int dispCols) {
        int size = dispRows * dispCols;
        if (selectedCellsScratch == null || selectedCellsScratch.length < size) {
            selectedCellsScratch = new boolean[size];
        }
        java.util.Arrays.fill(selectedCellsScratch, 0, size, false);

        if (!hasSelection()) return;

        int startRow = Math.min(selectionStartRow, selectionEndRow);
        int endRow = Math.max(selectionStartRow, selectionEndRow);

        // Rectangular bounds are clamped to the grid, so a selection left over from a larger
        // screen model still marks only cells that exist.
        if (blockSelectMode || trimRectSizingHandles) {
            int startCol = Math.min(selectionStartCol, selectionEndCol);
            int endCol = Math.max(selectionStartCol, selectionEndCol);
            startRow = Math.max(0, startRow);
            endRow = Math.min(dispRows - 1, endRow);
            startCol = Math.max(0, startCol);
            endCol = Math.min(dispCols - 1, endCol);
            if (startCol > endCol) return;
            for (int r = startRow; r <= endRow; r++) {
                int base = r * dispCols;
                java.util.Arrays.fill(selectedCellsScratch, base + startCol, base + endCol + 1, true);
            }
        } else {
            boolean isForward = (selectionStartRow < selectionEndRow)
                    || (selectionStartRow == selectionEndRow && selectionStartCol <= selectionEndCol);
            int absStart, absEnd;
            if (isForward) {
                absStart = selectionStartRow * dispCols + selectionStartCol;
                absEnd = selectionEndRow * dispCols + selectionEndCol;
            } else {
                absStart = selectionEndRow * dispCols + selectionEndCol;
                absEnd = selectionStartRow * dispCols + selectionStartCol;
            }
            // The stream range is clamped to the grid and filled in one call, end inclusive.
            absStart = Math.max(0, absStart);
            absEnd = Math.min(size - 1, absEnd);
            if (absStart <= absEnd) {
                java.util.Arrays.fill(selectedCellsScratch, absStart, absEnd + 1, true);
            }
        }
    }

    /**
     * Returns the live array, which the next paint overwrites.
     */
    public boolean[] getSelectedCellsScratch() {
        return selectedCellsScratch;
    }

    /**
     * Called off the event thread it reschedules itself, except when the panel is not displayable
     * and can be sized directly.
     */
    public void packForModel(int rows, int cols) {
        if (isDisplayable() && !javax.swing.SwingUtilities.isEventDispatchThread()) {
            javax.swing.SwingUtilities.invokeLater(() -> packForModel(rows, cols));
            return;
        }
        // While the guard is set the preferred size follows the requested model, and pack() sizes
        // the window to it; a maximized frame is not packed.
        resizeGuard = true;
        updateCellSize();
        targetModelRows = rows;
        targetModelCols = cols;
        revalidate();

        Container top = getTopLevelAncestor();
        if (top instanceof Window) {
            Window w = (Window) top;
            if (w instanceof Frame) {
                int state = ((Frame) w).getExtendedState();
                // a maximized frame keeps its size
                if ((state & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) == 0) {
                    w.pack();
                }
            } else {
                w.pack();
            }
        }
        // The target size is cleared once pack() has run, so later layouts go back to the buffer's
        // display size.
        targetModelRows = null;
        targetModelCols = null;
        repaint();
        // Cleared on a later event turn so resize events queued by pack() are still guarded.
        javax.swing.SwingUtilities.invokeLater(() -> resizeGuard = false);
    }

    /**
     * Like packForModel but uses the current model and, for a visible window, only repaints
     * without packing when the window is smaller than its preferred size or the panel is smaller
     * than the cell grid.
     */
    public void guardedPack() {
        if (isDisplayable() && !SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::guardedPack);
            return;
        }
        resizeGuard = true;
        revalidate();
        Container top = getTopLevelAncestor();
        if (top instanceof Window) {
            Window window = (Window) top;
            if (window.isShowing()) {
                int rows = 24;
                int cols = 80;
                if (client != null && client.getScreenBuffer() != null) {
                    cols = client.getScreenBuffer().getDisplayCols();
                    rows = client.getScreenBuffer().getDisplayRows();
                }
                int modelW = cols * cellWidth;
                int modelH = rows * cellHeight;
                Dimension curSize = window.getSize();
                Dimension prefSize = window.getPreferredSize();
                boolean windowTooSmall = curSize.width < prefSize.width
                        || curSize.height < prefSize.height;
                boolean panelBelowModel = (getWidth() > 0 && getWidth() < modelW)
                        || (getHeight() > 0 && getHeight() < modelH);
                if (windowTooSmall || panelBelowModel) {
                    repaint();
                    SwingUtilities.invokeLater(() -> resizeGuard = false);
                    return;
                }
            }
            if (window instanceof Frame) {
                int state = ((Frame) window).getExtendedState();
                // a maximized frame keeps its size
                if ((state & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) == 0) {
                    window.pack();
                }
            } else {
                window.pack();
            }
        }
        SwingUtilities.invokeLater(() -> resizeGuard = false);
    }

    /**
     * Parses a comma-separated list of KeyStroke strings and maps each one to this action's name
     * under a "j3270-" prefix that matches the action-map keys. Blank parts, "UNBOUND" and strings
     * KeyStroke cannot parse are skipped. Example: "ctrl X, shift DELETE" adds two strokes.
     */
    private void bindKeyToMap(InputMap inputMap, String actionName, String bindings) {
        if ("UNBOUND".equals(bindings) || bindings == null || bindings.isEmpty()) return;
        String[] parts = bindings.split(",");
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.isEmpty() || "UNBOUND".equals(trimmed)) continue;
            KeyStroke keyStroke = KeyStroke.getKeyStroke(trimmed);
            if (keyStroke != null) {
                inputMap.put(keyStroke, "j3270-" + actionName);
            }
        }
    }

    /**
     * Both maps are cleared first so calling this again from reloadSettings leaves no strokes from
     * earlier bindings.
     */
    private void setupKeyBindings() {
        InputMap inputMap = getInputMap(WHEN_FOCUSED);
        ActionMap actionMap = getActionMap();

        inputMap.clear();
        actionMap.clear();

        // These names serve as the action names and as keys for the default bindings in Settings.
        String[] allActions = {
                "TAB", "shift TAB", "UP", "DOWN", "LEFT", "RIGHT",
                "PAGE_UP", "PAGE_DOWN", "HOME", "END",
                "ENTER", "ESCAPE",
                "INSERT", "DELETE", "BACK_SPACE"
        };
        for (String action : allActions) {
            String def = Settings.getDefaultBinding(action);
            String customBinding = Settings.getKeyBinding(action, def);
            bindKeyToMap(inputMap, action, customBinding);
        }

        // Default PF bindings: PF1–PF12 on F1–F12 and PF13–PF24 on shift F1–F12; example: PF15
        // defaults to "shift F3".
        for (int i = 1; i <= 24; i++) {
            String def = i <= 12 ? "F" + i : "shift F" + (i - 12);
            String customBinding = Settings.getKeyBinding("PF" + i, def);
            bindKeyToMap(inputMap, "PF" + i, customBinding);
        }

        bindKeyToMap(inputMap, "PA1", Settings.getKeyBinding("PA1", "alt 1"));
        bindKeyToMap(inputMap, "PA2", Settings.getKeyBinding("PA2", "alt 2"));
        bindKeyToMap(inputMap, "PA3", Settings.getKeyBinding("PA3", "alt 3"));

        String clearDef = "alt C";
        String resetDef = "alt E";
        String newlineDef = "shift ENTER";
        String dupDef = "alt D";
        String fmDef = "alt M";
        String attnDef = "alt A";
        String sysreqDef = "alt S";
        String curselDef = "alt Q";
        String docModeDef = "alt F1";
        String wordWrapDef = "alt F2";
        String aplDef = "alt F3";
        // Cut defaults depend on the platform; the other clipboard defaults come from Settings.
        String cutDef = haus.nightmare.j3270.config.Settings.isMac() ? "meta X, ctrl X" : "ctrl X, shift DELETE";
        String copyDef = Settings.getDefaultBinding("COPY");
        String pasteDef = Settings.getDefaultBinding("PASTE");
        String selectAllDef = Settings.getDefaultBinding("SELECTALL");

        bindKeyToMap(inputMap, "CLEAR", Settings.getKeyBinding("CLEAR", clearDef));
        bindKeyToMap(inputMap, "ERASE_INPUT", Settings.getKeyBinding("ERASE_INPUT", resetDef));
        bindKeyToMap(inputMap, "NEWLINE", Settings.getKeyBinding("NEWLINE", newlineDef));
        bindKeyToMap(inputMap, "DUP", Settings.getKeyBinding("DUP", dupDef));
        bindKeyToMap(inputMap, "FIELD_MARK", Settings.getKeyBinding("FIELD_MARK", fmDef));
        bindKeyToMap(inputMap, "ATTN", Settings.getKeyBinding("ATTN", attnDef));
        bindKeyToMap(inputMap, "SYSREQ", Settings.getKeyBinding("SYSREQ", sysreqDef));
        bindKeyToMap(inputMap, "CURSEL", Settings.getKeyBinding("CURSEL", curselDef));
        bindKeyToMap(inputMap, "DOCMODE", Settings.getKeyBinding("DOCMODE", docModeDef));
        bindKeyToMap(inputMap, "WORDWRAP", Settings.getKeyBinding("WORDWRAP", wordWrapDef));
        bindKeyToMap(inputMap, "APL", Settings.getKeyBinding("APL", aplDef));
        bindKeyToMap(inputMap, "CUT", Settings.getKeyBinding("CUT", cutDef));
        bindKeyToMap(inputMap, "COPY", Settings.getKeyBinding("COPY", copyDef));
        bindKeyToMap(inputMap, "PASTE", Settings.getKeyBinding("PASTE", pasteDef));
        bindKeyToMap(inputMap, "SELECTALL", Settings.getKeyBinding("SELECTALL", selectAllDef));
        bindKeyToMap(inputMap, "LIGHTPEN", Settings.getKeyBinding("LIGHTPEN", "alt L"));
        String statusBarDef = Settings.getDefaultBinding("STATUS_BAR");
        bindKeyToMap(inputMap, "STATUS_BAR", Settings.getKeyBinding("STATUS_BAR", statusBarDef));

        actionMap.put("j3270-ENTER", createAction(this::handleEnter));
        actionMap.put("j3270-ESCAPE", createAction(this::handleReset));
        actionMap.put("j3270-TAB", createAction(() -> handleTab(false)));
        actionMap.put("j3270-shift TAB", createAction(() -> handleTab(true)));

        actionMap.put("j3270-DOCMODE", createAction(this::toggleDocMode));
        actionMap.put("j3270-WORDWRAP", createAction(this::toggleWordWrap));
        actionMap.put("j3270-APL", createAction(this::toggleAplMode));

        actionMap.put("j3270-UP", createAction(() -> handleCursor("up")));
        actionMap.put("j3270-DOWN", createAction(() -> handleCursor("down")));
        actionMap.put("j3270-LEFT", createAction(() -> handleCursor("left")));
        actionMap.put("j3270-RIGHT", createAction(() -> handleCursor("right")));
        actionMap.put("j3270-HOME", createAction(() -> handleCursor("home")));

        // Page Up and Page Down act as PF7 and PF8, and End runs erase-to-end-of-field rather than
        // moving the cursor.
        actionMap.put("j3270-PAGE_UP", createAction(() -> handlePF(7)));
        actionMap.put("j3270-PAGE_DOWN", createAction(() -> handlePF(8)));
        actionMap.put("j3270-END", createAction(this::handleEraseEOF));
        actionMap.put("j3270-DELETE", createAction(this::handleDelete));
        actionMap.put("j3270-BACK_SPACE", createAction(this::handleBackspace));
        actionMap.put("j3270-INSERT", createAction(this::toggleInsertMode));

        actionMap.put("j3270-CLEAR", createAction(this::handleClear));
        actionMap.put("j3270-ERASE_INPUT", createAction(this::handleEraseInput));
        actionMap.put("j3270-NEWLINE", createAction(this::handleNewline));
        actionMap.put("j3270-DUP", createAction(this::handleDup));
        actionMap.put("j3270-FIELD_MARK", createAction(this::handleFieldMark));
        actionMap.put("j3270-ATTN", createAction(this::handleAttn));
        actionMap.put("j3270-SYSREQ", createAction(this::handleSysReq));
        actionMap.put("j3270-CURSEL", createAction(this::handleCursorSelect));
        actionMap.put("j3270-CUT", createAction(this::cutSelection));
        actionMap.put("j3270-COPY", createAction(this::copySelection));
        actionMap.put("j3270-PASTE", createAction(this::pasteClipboard));
        actionMap.put("j3270-SELECTALL", createAction(this::selectAll));
        actionMap.put("j3270-LIGHTPEN", createAction(this::toggleLightPen));
        actionMap.put("j3270-STATUS_BAR", createAction(this::toggleStatusBar));

        for (int i = 1; i <= 24; i++) {
            final int pf = i;
            actionMap.put("j3270-PF" + i, createAction(() -> handlePF(pf)));
        }
        actionMap.put("j3270-PA1", createAction(() -> handlePA(1)));
        actionMap.put("j3270-PA2", createAction(() -> handlePA(2)));
        actionMap.put("j3270-PA3", createAction(() -> handlePA(3)));
        // Key events must be enabled for the processKeyEvent override to see them.
        enableEvents(java.awt.AWTEvent.KEY_EVENT_MASK);
    }

    /**
     * Runs before Swing's key bindings, which super.processKeyEvent dispatches; an event consumed
     * and returned here never reaches the bindings.
     */
    @Override
    protected void processKeyEvent(KeyEvent e) {
        if (client != null) {
            ConnectionState state = client.getConnectionState();

            if (state.isNvt()) {
                if (e.getID() == KeyEvent.KEY_TYPED) {
                    char c = e.getKeyChar();
                    // In NVT mode a printable character without Ctrl, Alt or Meta goes straight to
                    // the host.
                    if (c >= 32 && c != 127 && c != 0xFFFF && !e.isControlDown() && !e.isAltDown() && !e.isMetaDown()) {
                        try {
                            client.sendNVTChar(c);
                        } catch (Exception ignored) {
                        }
                        e.consume();
                        return;
                    }

                    // A Ctrl character already sent by the matching KEY_PRESSED is skipped here,
                    // then the marker is reset. Example: Ctrl+C sends 3 on press and the typed 3
                    // after it is dropped.
                    if (e.isControlDown() && !e.isAltDown() && !e.isMetaDown() && c > 0 && c < 32) {
                        try {
                            if (c != nvtControlSentOnPress) {
                                client.sendNVTChar(c);
                            }
                        } catch (Exception ignored) {
                        }
                        nvtControlSentOnPress = 0;
                        e.consume();
                        return;
                    }
                }
                else if (e.getID() == KeyEvent.KEY_PRESSED) {
                    // With application keypad mode on, keys the NVT processor maps are sent as its
                    // escape sequences before any other handling.
                    if (client.getNvtProcessor() != null && client.getNvtProcessor().isApplicationKeypad()) {
                        String keypadSeq = client.getNvtProcessor().mapKeypadKey(e.getKeyCode());
                        if (keypadSeq != null) {
                            try {
                                client.sendNVTString(keypadSeq);
                            } catch (Exception ignored) {
                            }
                            e.consume();
                            return;
                        }
                    }

                    if (e.isControlDown() && !e.isAltDown() && !e.isMetaDown()) {
                        int keyCode = e.getKeyCode();
                        char ctrlChar = 0;
                        // Ctrl plus a letter gives codes 1 to 26, and Ctrl with [, \ and ] gives
                        // 27, 28 and 29; other Ctrl keys fall through to the bindings.
                        if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z) {
                            ctrlChar = (char) (keyCode - KeyEvent.VK_A + 1);
                        } else if (keyCode == KeyEvent.VK_OPEN_BRACKET) {
                            ctrlChar = 27;
                        } else if (keyCode == KeyEvent.VK_BACK_SLASH) {
                            ctrlChar = 28;
                        } else if (keyCode == KeyEvent.VK_CLOSE_BRACKET) {
                            ctrlChar = 29;
                        }

                        if (ctrlChar > 0) {
                            try {
                                client.sendNVTChar(ctrlChar);
                            } catch (Exception ignored) {
                            }
                            nvtControlSentOnPress = ctrlChar;
                            e.consume();
                            return;
                        }
                    }
                }
            } else {
                if (e.getID() == KeyEvent.KEY_TYPED) {
                    char c = e.getKeyChar();
                    // In a 3270 session only unmodified printable characters are typed here; every
                    // other key goes on to the bindings.
                    if (c >= 32 && c != 127 && c != 0xFFFF
                            && !e.isControlDown() && !e.isAltDown() && !e.isMetaDown()
                            && state.isFullSession()) {
                        client.typeCharacter(c);
                        refreshScreen();
                        e.consume();
                        return;
                    }
                }
            }
        }
        super.processKeyEvent(e);
    }

    /**
     * Wraps a Runnable so it can be placed in the ActionMap.
     */
    private AbstractAction createAction(Runnable action) {
        return new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        };
    }

    /**
     * NVT mode sends CR LF; a 3270 session sends the Enter AID and then refreshes the screen,
     * listeners and status bar.
     */
    private void handleEnter() {
        if (client != null) {
            ConnectionState state = client.getConnectionState();
            if (state.isNvt()) {
                try {
                    client.sendNVTString("\r\n");
                } catch (Exception ignored) {
                }
            } else if (state.isFullSession()) {
                client.sendEnter();
                refreshScreen();
                fireModeChanged();
                if (statusBar != null) statusBar.updateStatus();
            }
        }
    }

    /**
     * In NVT mode sends ESC; otherwise clears the search highlight and selection before resetting
     * the client, with no full-session check.
     */
    private void handleReset() {
        if (client != null) {
            if (client.getConnectionState().isNvt()) {
                try {
                    client.sendNVTChar((char) 27);
                } catch (Exception ignored) {
                }
            } else {
                clearSearchHighlight();
                clearSelection();
                client.reset();
                refreshScreen();
                fireModeChanged();
                if (statusBar != null) statusBar.updateStatus();
            }
        }
    }

    private void handleTab(boolean shift) {
        if (client != null && client.getConnectionState().isFullSession()) {
            if (client.getConnectionState().isNvt()) {
                try {
                    if (shift) {
                        // Back tab is sent as the escape sequence ESC [ Z in NVT mode.
                        client.sendNVTString("\u001B[Z");
                    } else {
                        client.sendNVTChar('\t');
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            if (shift) {
                client.backTab();
            } else {
                client.tab();
            }
            refreshScreen();
        }
    }

    private void handleCursor(String direction) {
        if (client != null && client.getConnectionState().isFullSession()) {
            if (client.getConnectionState().isNvt()) {
                try {
                    int vkCode = java.awt.event.KeyEvent.VK_UP;
                    if ("down".equals(direction)) {
                        vkCode = java.awt.event.KeyEvent.VK_DOWN;
                    } else if ("left".equals(direction)) {
                        vkCode = java.awt.event.KeyEvent.VK_LEFT;
                    } else if ("right".equals(direction)) {
                        vkCode = java.awt.event.KeyEvent.VK_RIGHT;
                    } else if ("home".equals(direction)) {
                        vkCode = java.awt.event.KeyEvent.VK_HOME;
                    }

                    // The client's NVT key mapping is tried first; only if it reports nothing sent
                    // are the fixed escape sequences used.
                    boolean dispatched = client.sendNVTKey(vkCode, '\0', false, false, false);
                    if (!dispatched) {
                        switch (direction) {
                            case "up":    client.sendNVTString("\u001B[A"); break;
                            case "down":  client.sendNVTString("\u001B[B"); break;
                            case "right": client.sendNVTString("\u001B[C"); break;
                            case "left":  client.sendNVTString("\u001B[D"); break;
                            case "home":  client.sendNVTString("\u001B[H"); break;
                        }
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            switch (direction) {
                case "up": client.cursorUp(); break;
                case "down": client.cursorDown(); break;
                case "left": client.cursorLeft(); break;
                case "right": client.cursorRight(); break;
                case "home": client.cursorHome(); break;
            }
            refreshScreen();
        }
    }

    private void handlePF(int num) {
        if (client != null && client.getConnectionState().isFullSession()) {
            if (client.getConnectionState().isNvt()) {
                try {
                    if (client.getNvtProcessor() != null) {
                        // The NVT processor's function-key sequence is preferred; the local table
                        // is used only when there is no processor.
                        client.sendNVTString(client.getNvtProcessor().getFunctionKeySequence(num));
                    } else {
                        client.sendNVTString(getNvtFunctionKeySequence(num));
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            client.sendPF(num);
            refreshScreen();
            fireModeChanged();
            if (statusBar != null) statusBar.updateStatus();
        }
    }

    /**
     * Sequences for F1–F12; any other number returns an empty string.
     */
    private String getNvtFunctionKeySequence(int fn) {
        switch (fn) {
            case 1: return "\u001BOP";
            case 2: return "\u001BOQ";
            case 3: return "\u001BOR";
            case 4: return "\u001BOS";
            case 5: return "\u001B[15~";
            case 6: return "\u001B[17~";
            case 7: return "\u001B[18~";
            case 8: return "\u001B[19~";
            case 9: return "\u001B[20~";
            case 10: return "\u001B[21~";
            case 11: return "\u001B[23~";
            case 12: return "\u001B[24~";
            default: return "";
        }
    }

    /**
     * PA keys go to the host only in a full session, followed by the same refresh and
     * notifications as the other AID keys.
     */
    private void handlePA(int num) {
        if (client != null && client.getConnectionState().isFullSession()) {
            client.sendPA(num);
            refreshScreen();
            fireModeChanged();
            if (statusBar != null) statusBar.updateStatus();
        }
    }

    private void handleEraseEOF() {
        if (client != null && client.getConnectionState().isFullSession()) {
            if (client.getConnectionState().isNvt()) {
                try {
                    client.sendNVTString("\u001B[F");
                } catch (Exception ignored) {}
                return;
            }
            client.getInputProcessor().eraseEof();
            refreshScreen();
        }
    }

    private void handleDelete() {
        if (client != null && client.getConnectionState().isFullSession()) {
            if (client.getConnectionState().isNvt()) {
                try {
                    client.sendNVTString("\u001B[3~");
                } catch (Exception ignored) {}
                return;
            }
            client.getInputProcessor().deleteChar();
            refreshScreen();
        }
    }

    private void handleBackspace() {
        if (client != null) {
            ConnectionState state = client.getConnectionState();
            if (state.isNvt()) {
                try {
                    client.sendNVTChar('\b');
                } catch (Exception ignored) {}
            } else if (state.isFullSession()) {
                client.getInputProcessor().backspace();
                refreshScreen();
            }
        }
    }

    /**
     * The input processor holds the real insert state, and the local field mirrors it; without a
     * processor only the local field flips.
     */
    public void toggleInsertMode() {
        if (client != null && client.getInputProcessor() != null) {
            InputProcessor ip = client.getInputProcessor();
            ip.setInsertMode(!ip.isInsertMode());
            this.insertMode = ip.isInsertMode();
        } else {
            this.insertMode = !this.insertMode;
        }
        refreshScreen();
        if (statusBar != null) statusBar.updateStatus();
        fireModeChanged();
    }

    public boolean isInsertMode() {
        if (client != null && client.getInputProcessor() != null) {
            return client.getInputProcessor().isInsertMode();
        }
        return insertMode;
    }

    /**
     * The client's new DOC-mode state is saved to Settings so it persists.
     */
    public void toggleDocMode() {
        if (client != null) {
            client.toggleDocMode();
            haus.nightmare.j3270.config.Settings.setEntryAssistDocMode(client.isDocMode());
            refreshScreen();
            if (statusBar != null) statusBar.updateStatus();
            fireModeChanged();
        }
    }

    public void toggleWordWrap() {
        if (client != null) {
            client.toggleWordWrap();
            haus.nightmare.j3270.config.Settings.setEntryAssistWordWrap(client.isWordWrap());
            refreshScreen();
            if (statusBar != null) statusBar.updateStatus();
            fireModeChanged();
        }
    }

    /**
     * Unlike DOC mode and word wrap, the APL state is not saved to Settings.
     */
    public void toggleAplMode() {
        if (client != null) {
            client.toggleAplMode();
            refreshScreen();
            if (statusBar != null) statusBar.updateStatus();
            fireModeChanged();
        }
    }

    public boolean isDocMode() {
        return client != null && client.isDocMode();
    }

    public boolean isWordWrap() {
        return client != null && client.isWordWrap();
    }

    public boolean isAplMode() {
        return client != null && client.isAplMode();
    }

    private void handleClear() {
        if (client != null && client.getConnectionState().isFullSession()) {
            if (client.getConnectionState().isNvt()) {
                try {
                    client.sendNVTChar('\f');
                } catch (Exception ignored) {}
                return;
            }
            client.sendClear();
            refreshScreen();
            fireModeChanged();
            if (statusBar != null) statusBar.updateStatus();
        }
    }

    private void handleEraseInput() {
        if (client != null && client.getConnectionState().isFullSession()) {
            client.eraseInput();
            refreshScreen();
        }
    }

    private void handleNewline() {
        if (client != null && client.getConnectionState().isFullSession()) {
            client.newline();
            refreshScreen();
        }
    }

    private void handleDup() {
        if (client != null && client.getConnectionState().isFullSession()) {
            client.dup();
            refreshScreen();
        }
    }

    private void handleFieldMark() {
        if (client != null && client.getConnectionState().isFullSession()) {
            client.fieldMark();
            refreshScreen();
        }
    }

    /**
     * Requires only a connection, not a full session, and does not refresh the screen.
     */
    private void handleAttn() {
        if (client != null && client.isConnected()) {
            client.attn();
        }
    }

    private void handleSysReq() {
        if (client != null && client.isConnected()) {
            client.sysReq();
            refreshScreen();
        }
    }

    private void handleCursorSelect() {
        if (client != null && client.getConnectionState().isFullSession()) {
            // The screen is refreshed when the client accepts the cursor select; otherwise the
            // user hears a beep.
            if (client.cursorSelect()) {
                refreshScreen();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }

    public void setStatusBar(StatusBar statusBar) {
        this.statusBar = statusBar;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    private Runnable statusBarToggleCallback;
    public void setStatusBarToggleCallback(Runnable callback) { this.statusBarToggleCallback = callback; }

    /**
     * A registered callback takes over the toggle; otherwise the status bar's visibility is
     * flipped, saved to Settings and the window is repacked.
     */
    public void toggleStatusBar() {
        if (statusBarToggleCallback != null) {
            statusBarToggleCallback.run();
        } else if (statusBar != null) {
            boolean vis = !statusBar.isVisible();
            statusBar.setVisible(vis);
            haus.nightmare.j3270.config.Settings.setStatusBarVisible(vis);
            guardedPack();
        }
    }

    /**
     * Pushes saved entry-assist, bell, insert, field-lock, auto-skip and paste options into the
     * buffer, input processor and presentation space, then rescans hotspots on the next use.
     */
    public void applyModeSettings() {
        hotspotsDirty = true;
        if (client != null) {
            ScreenBuffer buffer = client.getScreenBuffer();
            if (buffer != null) {
                buffer.setEntryAssistDOCmode(haus.nightmare.j3270.config.Settings.getEntryAssistDocMode());
                buffer.setEntryAssistWordWrap(haus.nightmare.j3270.config.Settings.getEntryAssistWordWrap());

                // Settings columns are 1-based and the buffer's are 0-based, clamped at 0;
                // example: a start column of 1 becomes margin 0.
                int startCol = Math.max(0, haus.nightmare.j3270.config.Settings.getEntryAssistStartCol() - 1);
                int endCol = Math.max(0, haus.nightmare.j3270.config.Settings.getEntryAssistEndCol() - 1);
                buffer.setLeftMargin(startCol);
                buffer.setRightMargin(endCol);
                buffer.setWordTabPositions(haus.nightmare.j3270.config.Settings.getEntryAssistTabStopsArray());
            }

            InputProcessor ip = client.getInputProcessor();
            if (ip != null) {
                ip.setBellEnabled(haus.nightmare.j3270.config.Settings.getEntryAssistBell());
                ip.setBellColumn(Math.max(0, haus.nightmare.j3270.config.Settings.getEntryAssistBellCol() - 1));
                // A bell listener is added only when none is set, and it beeps on the event
                // thread.
                if (ip.getBellListener() == null) {
                    ip.setBellListener(() -> SwingUtilities.invokeLater(() -> Toolkit.getDefaultToolkit().beep()));
                }
                ip.setInsertOffOnAid(haus.nightmare.j3270.config.Settings.getInsertOffOnAid());
                ip.setNumericFieldLock(haus.nightmare.j3270.config.Settings.getNumericFieldLock());
                ip.setAutoSkipEnabled(haus.nightmare.j3270.config.Settings.getAutoSkipEnabled());
                ip.setBlockPaste(haus.nightmare.j3270.config.Settings.getBlockPaste());
            }

            if (client.getPS() != null) {
                client.getPS().setEnablePasteFromExcel(haus.nightmare.j3270.config.Settings.getEnablePasteFromExcel());
                client.getPS().setPasteStopAtProtectedLine(haus.nightmare.j3270.config.Settings.getPasteStopAtProtectedLine());
                client.getPS().setBlockPaste(haus.nightmare.j3270.config.Settings.getBlockPaste());
            }
        }

        if (statusBar != null) {
            statusBar.updateStatus();
        }
        repaint();
    }

    /**
     * Copies the live buffer into the display snapshot that painting reads, then repaints the
     * panel, the status bar and the enclosing JFrame.
     */
    public void refreshScreen() {
        hotspotsDirty = true;
        if (client != null) {
            client.getScreenBuffer().updateDisplaySnapshot();
        }
        repaint();
        if (statusBar != null) {
            statusBar.updateStatus();
        }

        Container w = getParent();
        while (w != null) {
            if (w instanceof JFrame) {
                w.repaint();
                break;
            }
            w = w.getParent();
        }
    }

    /**
     * Screen and size callbacks only mark the hotspots stale; painting picks up the change on its
     * own.
     */
    public void onScreenUpdated() {
        hotspotsDirty = true;
    }

    public void onScreenSizeChanged() {
        hotspotsDirty = true;
    }

    public void onScreenSizeChanged(int displayRows, int displayCols) {
        hotspotsDirty = true;
    }

    public boolean isHotspotsDirty() {
        return hotspotsDirty;
    }

    public void setHotspotsDirty(boolean hotspotsDirty) {
        this.hotspotsDirty = hotspotsDirty;
    }

    private void setupFont() {
        currentFontSize = Settings.getFontSize();
        String familyName = Settings.getFontFamily();
        this.terminalFont = new Font(familyName, Font.PLAIN, currentFontSize);
        // A Font built for an unavailable family reports "Dialog" as its family, which this check
        // uses to detect that the requested family could not be used.
        if (terminalFont.getFamily().equals("Dialog") && !familyName.equals("Dialog")) {
            // requested family is not installed
            this.terminalFont = new Font("Monospaced", Font.PLAIN, currentFontSize);
        }
        // Cell metrics must follow every font change because all mouse and paint math uses them.
        updateCellSize();
    }

    /**
     * Reloads the host and monochrome colours from Settings, each falling back to its default.
     */
    private void setupColors() {
        for (int i = 0; i < 16; i++) {
            hostColors[i] = Settings.getColorOverride(i, DEFAULT_HOST_COLORS[i]);
        }

        monoNormal = Settings.getMonoColorOverride("NORMAL", DEFAULT_MONO_NORMAL);
        monoIntensify = Settings.getMonoColorOverride("INTENSIFY", DEFAULT_MONO_INTENSIFY);
        monoProtected = Settings.getMonoColorOverride("PROTECTED", DEFAULT_MONO_PROTECTED);
        monoProtectedHigh = Settings.getMonoColorOverride("PROTECTED_HIGH", DEFAULT_MONO_PROTECTED_HIGH);
        bgColor = Settings.getMonoColorOverride("BACKGROUND", DEFAULT_BG_COLOR);

        setBackground(bgColor);
    }

    /**
     * Re-reads every setting this panel uses, rebuilding colours, key bindings and font before
     * pushing the mode settings into the client; the hotspot cache is invalidated so new hotspot
     * kinds take effect.
     */
    public void reloadSettings() {
        setupColors();
        setupKeyBindings();
        setupFont();
        applyModeSettings();
        blockSelectMode = Settings.getBlockSelectMode();
        trimRectSizingHandles = Settings.getTrimRectSizingHandles();
        crosshairRulerEnabled = Settings.getCrosshairRuler();
        inputMaskEnabled = Settings.getInputMask();
        inputMaskChar = Settings.getInputMaskChar();
        cursorStyle = "UNDERLINE".equalsIgnoreCase(Settings.getCursorStyle())
                ? CursorStyle.UNDERLINE : CursorStyle.BLOCK;
        hotspotsEnabled = Settings.getHotspotsEnabled();
        hotspotEngine.setUrlEnabled(Settings.getHotspotsUrlEnabled());
        hotspotEngine.setPfKeyEnabled(Settings.getHotspotsPfEnabled());
        hotspotEngine.setMenuChoiceEnabled(Settings.getHotspotsMenuChoicesEnabled());
        hotspotEngine.invalidateCache();
        mouseWheelEnabled = Settings.getMouseWheelEnabled();
        mouseWheelUpAction = Settings.getMouseWheelUpKey();
        mouseWheelDownAction = Settings.getMouseWheelDownKey();
        revalidate();
        repaint();
    }

    public boolean isInputMaskEnabled() {
        return inputMaskEnabled;
    }

    public void setInputMaskEnabled(boolean enabled) {
        this.inputMaskEnabled = enabled;
        repaint();
    }

    public String getInputMaskChar() {
        return inputMaskChar;
    }

    public void setInputMaskChar(String maskChar) {
        this.inputMaskChar = maskChar;
        repaint();
    }

    /**
     * Deriving from the current font keeps its family; the guard keeps componentResized from
     * repainting during the relayout.
     */
    public void setFontSize(int size) {
        this.currentFontSize = size;
        Settings.setFontSize(size);
        this.terminalFont = terminalFont.deriveFont((float) size);
        updateCellSize();
        resizeGuard = true;
        revalidate();
        repaint();
    }

    public int getFontSize() {
        return currentFontSize;
    }

    /**
     * The bold font is derived here so it always matches the current size.
     */
    private void updateCellSize() {
        FontMetrics fm = getFontMetrics(terminalFont);
        cellWidth = fm.charWidth('M');
        cellHeight = fm.getHeight();
        fontAscent = fm.getAscent();
        fontDescent = fm.getDescent();
        boldTerminalFont = terminalFont.deriveFont(Font.BOLD);
    }

    /**
     * Every 500 ms both blink phases flip. If any displayed cell, or the field it belongs to, has
     * the blink bit set the whole panel is repainted; otherwise only the cursor's cell is.
     */
    private void setupCursorBlink() {
        blinkTimer = new Timer(500, e -> {
            cursorVisible = !cursorVisible;
            textBlinkVisible = !textBlinkVisible;

            boolean hasBlinkFields = false;
            ScreenBuffer buf = client != null ? client.getScreenBuffer() : null;
            if (buf != null) {
                int total = buf.getDisplayRows() * buf.getDisplayCols();
                byte curFa = 0;
                for (int addr = 0; addr < total; addr++) {
                    ExtendedAttribute ea = buf.getDisplayCell(addr);
                    if (ea.isFieldAttribute()) {
                        // The field's highlighting carries over to the cells after each attribute
                        // in reading order, so a blinking field counts even if its cells have no
                        // highlighting of their own.
                        curFa = ea.gr;
                    }
                    byte eaGr = ea.gr;
                    // bit 1 of the highlighting attribute is blink
                    if ((eaGr & 1) != 0
                            || (curFa & 1) != 0) {
                        hasBlinkFields = true;
                        break;
                    }
                }
            }

            if (hasBlinkFields) {
                repaint();
            } else if (buf != null && client != null && client.getConnectionState() != null
                    && client.getConnectionState().isFullSession()) {
                int cols = buf.getDisplayCols();
                int offsetX = getRenderOffsetX();
                int offsetY = getRenderOffsetY();
                int cursorAddr = buf.getDisplayCursorAddress();
                int cursorRow = cursorAddr / cols;
                int cursorCol = cursorAddr % cols;
                // Example: cursor at 165 on 80 columns with 9 × 18 cells and offsets 10 and 9
                // repaints the 9 × 18 rectangle at (55, 45).
                repaint(offsetX + cursorCol * cellWidth,
                        offsetY + cursorRow * cellHeight,
                        cellWidth, cellHeight);
            } else {
                repaint();
            }
        });
        blinkTimer.start();
    }

    public Telnet3270Client getClient() {
        return client;
    }

    /**
     * Wires this panel into a new client: installs the graphics text renderer, refreshes metrics
     * and mode settings, passes on insert mode and the bell, and hooks NVT clipboard access and
     * window titles; listeners and the status bar are notified even for null.
     */
    public void setClient(Telnet3270Client client) {
        this.client = client;
        hotspotsDirty = true;
        if (client != null) {
            setupGraphicsPlaneRenderer();
            updateCellSize();
            applyModeSettings();
            if (client.getInputProcessor() != null) {
                client.getInputProcessor().setInsertMode(insertMode);
                client.getInputProcessor().setBellListener(() -> SwingUtilities.invokeLater(() -> Toolkit.getDefaultToolkit().beep()));
            }

            // NVT clipboard reads return an empty string on any failure, and writes ignore null
            // text and failures.
            client.setNvtClipboardHandler(new NvtProcessor.ClipboardHandler() {
                @Override
                public String getClipboardText() {
                    try {
                        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                    } catch (Exception e) {
                        return "";
                    }
                }

                @Override
                public void setClipboardText(String text) {
                    if (text != null) {
                        try {
                            StringSelection selection = new StringSelection(text);
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
                        } catch (Exception ignored) {
                        }
                    }
                }
            });

            client.addNvtTitleListener(title -> {
                // Title changes are applied on the event thread, and only when the top-level
                // container is a JFrame.
                SwingUtilities.invokeLater(() -> {
                    Container top = getTopLevelAncestor();
                    if (top instanceof JFrame) {
                        ((JFrame) top).setTitle(title != null && !title.isEmpty() ? "j3270 — " + title : "j3270 — Java TN3270 Terminal Emulator");
                    }
                });
            });
        }
        fireModeChanged();
        if (statusBar != null) statusBar.updateStatus();
    }

    /**
     * Draws GOCA text into the graphics plane by copying its RGB buffer into an image, drawing the
     * glyphs and copying the pixels back, so text joins the plane's other content.
     */
    private void setupGraphicsPlaneRenderer() {
        if (client == null || client.getGraphicsPlane() == null) return;
        client.getGraphicsPlane().setTextRenderer((plane, px, py, text, color, w, h, angle, csid) -> {
            int[] pix = plane.getRgbBuffer();
            int pw = plane.getCanvasWidth();
            int ph = plane.getCanvasHeight();
            if (pix == null || pw <= 0 || ph <= 0) return;
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(pw, ph, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            img.setRGB(0, 0, pw, ph, pix, 0, pw);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            // Glyph size is 82% of the character cell height, capped at 1.45 times its width, with
            // a floor of 9. Example: h 20, w 10 gives min(16, 15) = 15.
            int fontSize = (int) Math.round(h * 0.82);
            int maxByWidth = (int) Math.round(w * 1.45);
            fontSize = Math.min(fontSize, maxByWidth);
            if (fontSize < 9) fontSize = 9;
            Font f = boldTerminalFont != null ? boldTerminalFont : terminalFont;
            g.setFont(f.deriveFont((float) fontSize));
            FontMetrics fm = g.getFontMetrics();
            int baseline = fm.getAscent();
            g.setColor(new java.awt.Color(color, true));
            double cx = px;
            double cy = py;
            // angle 2 runs downward, 3 runs right-to-left, 4 runs upward
            if (angle == 2) {
                cy += h;
            } else if (angle == 3) {
                cx -= w;
            }
            for (int i = 0; i < text.length(); i++) {
                String ch = text.substring(i, i + 1);
                // Each character is centred within its cell width; characters wider than the cell
                // start at the cell's left edge.
                double cellPad = Math.max(0.0, (w - fm.stringWidth(ch)) / 2.0);
                g.drawString(ch,
                        (int) Math.round(cx + cellPad),
                        (int) Math.round(cy));
                // Angle 2 steps down, 3 steps left, 4 steps up, and any other angle steps right by
                // one character cell.
                switch (angle) {
                    case 2:  cy += h; break;
                    case 3:  cx -= w; break;
                    case 4:  cy -= h; break;
                    default: cx += w; break;
                }
            }
            g.dispose();
            img.getRGB(0, 0, pw, ph, pix, 0, pw);
        });
    }

    /**
     * Example: 80 × 24 cells of 9 × 18 px with padding 1 gives 722 × 434; targetModel values
     * override the buffer during packForModel.
     */
    @Override
    public Dimension getPreferredSize() {
        if (targetModelRows != null && targetModelCols != null) {
            return new Dimension(targetModelCols * cellWidth + padding * 2,
                    targetModelRows * cellHeight + padding * 2);
        }
        if (client != null && client.getScreenBuffer() != null) {
            ScreenBuffer buf = client.getScreenBuffer();
            int cols = buf.getDisplayCols();
            int rows = buf.getDisplayRows();
            return new Dimension(cols * cellWidth + padding * 2, rows * cellHeight + padding * 2);
        }

        return new Dimension(80 * cellWidth + padding * 2, 24 * cellHeight + padding * 2);
    }

    /**
     * Paints in layers so later ones cover earlier ones: background, wallpaper, graphics plane,
     * crosshair ruler, then each cell's background, glyph, underline, outline, search highlight
     * and selection, and finally handles, hotspot underline, graphics cursor and text cursor.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (client == null) return;

        Graphics2D g2d = (Graphics2D) g;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        g2d.setColor(bgColor);
        g2d.fillRect(0, 0, getWidth(), getHeight());

        int offX = getRenderOffsetX();
        int offY = getRenderOffsetY();

        ScreenBuffer buffer = client.getScreenBuffer();
        int rows = buffer.getDisplayRows();
        int cols = buffer.getDisplayCols();

        // Whether the terminal model is a colour model decides between extended-attribute colours
        // and the monochrome palette.
        boolean isColor = client.getConfig().getModel().isColor();

        if (hodWallpaper != null) {
            int gridW = cols * cellWidth;
            int gridH = rows * cellHeight;
            hodWallpaper.paint(this, g2d, offX, offY, gridW, gridH);
        } else if (wallpaperImage != null) {
            int gridW = cols * cellWidth;
            int gridH = rows * cellHeight;
            g2d.drawImage(wallpaperImage, offX, offY, gridW, gridH, null);
        }

        if (client.getGraphicsPlane() != null && client.getGraphicsPlane().hasContent()) {
            int gridW = cols * cellWidth;
            int gridH = rows * cellHeight;
            int bufW = client.getGraphicsPlane().getCanvasWidth();
            int bufH = client.getGraphicsPlane().getCanvasHeight();
            if (client.getGraphicsPlane().getRgbBuffer() != null && bufW > 0 && bufH > 0) {
                long updateCount = client.getGraphicsPlane().getUpdateCount();
                // The plane is converted to an image only when its update count or canvas size
                // changes; otherwise the cached image is reused.
                if (cachedGraphicsImage == null || updateCount != lastGraphicsUpdateCount
                        || cachedGraphicsImage.getWidth() != bufW
                        || cachedGraphicsImage.getHeight() != bufH) {
                    cachedGraphicsImage = AwtPixelBufferBridge.toBufferedImage(client.getGraphicsPlane());
                    lastGraphicsUpdateCount = updateCount;
                }
                // The image is drawn 1:1 when the canvas matches the grid and stretched to the
                // grid otherwise.
                if (bufW == gridW && bufH == gridH) {
                    g2d.drawImage(cachedGraphicsImage, offX, offY, null);
                } else {
                    g2d.drawImage(cachedGraphicsImage, offX, offY, gridW, gridH, null);
                }
            }
        }

        // Translucent bands across the cursor's row and down its column, drawn under the text.
        if (crosshairRulerEnabled && client.getConnectionState().isFullSession()) {
            int cursorAddr = buffer.getDisplayCursorAddress();
            int cursorRow = cursorAddr / cols;
            int cursorCol = cursorAddr % cols;

            int gridX = offX + cursorCol * cellWidth;
            int gridY = offY + cursorRow * cellHeight;
            int gridW = cols * cellWidth;
            int gridH = rows * cellHeight;

            g2d.setColor(CROSSHAIR_RULER_COLOR);
            g2d.fillRect(offX, gridY, gridW, cellHeight);

            g2d.fillRect(gridX, offY, cellWidth, gridH);
        }

        precomputeSelectionScratch(rows, cols);

        // Field state carried through the grid in reading order; it starts as 0 and null at the
        // top-left, so cells before the first attribute use defaults rather than the last field on
        // the screen.
        byte currentFa = 0;
        ExtendedAttribute lastFaCell = null;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int addr = r * cols + c;
                ExtendedAttribute ea = buffer.getDisplayCell(addr);
                int screenX = offX + c * cellWidth;
                int screenY = offY + r * cellHeight;

                boolean bold = false;
                boolean underline = false;
                boolean drawReverse = false;

                // Field attribute cells draw no glyph; only their selection tint is painted.
                if (ea.isFieldAttribute()) {
                    currentFa = ea.fa;
                    lastFaCell = ea;

                    if (selectedCellsScratch[addr]) {
                        g2d.setColor(SELECTION_COLOR);
                        g2d.fillRect(screenX, screenY, cellWidth, cellHeight);
                    }
                    continue;
                }

                Color fgColor;
                Color cellBg;
                if (isColor) {
                    fgColor = getColorForAttribute(ea, lastFaCell, currentFa);
                    cellBg = getBackgroundForAttribute(ea, lastFaCell);
                } else {
                    fgColor = getMonoColor(currentFa);
                    cellBg = bgColor;
                }

                // The cell's background index falls back to its field's; any index in the
                // 0xF0–0xFF range counts as custom and forces a background fill.
                int bgIdx = ea.bg != 0 ? ea.bg & 0xFF : (lastFaCell != null ? lastFaCell.bg & 0xFF : 0);
                boolean hasCustomBg = bgIdx >= 0xF0 && bgIdx <= 0xFF && bgIdx != 0 && bgIdx != 8;

                // The cell's own highlighting is used if set, otherwise its field's.
                byte gr = ea.gr != 0 ? ea.gr : (lastFaCell != null ? lastFaCell.gr : (byte) 0);
                if (gr != 0) {
                    // highlighting bits: 8 intensify, 4 underscore, 2 reverse, 1 blink
                    bold = (gr & 8) != 0;
                    underline = (gr & 4) != 0;
                    drawReverse = (gr & 2) != 0;
                }

                if (DS3270Constants.faIsHigh(currentFa & 0xFF)) {
                    bold = true;
                }

                // Non-display fields draw no text; with the input mask on, each non-blank cell
                // shows the mask character, defaulting to "*" when the mask is empty.
                if (DS3270Constants.faIsZero(currentFa & 0xFF)) {
                    if (inputMaskEnabled) {
                        char ch = ea.ucs4;
                        if (ch > ' ' && ch != 0xFF) {
                            g2d.setFont(bold ? boldTerminalFont : terminalFont);
                            g2d.setColor(fgColor);
                            String maskStr = (inputMaskChar != null && !inputMaskChar.isEmpty()) ? inputMaskChar : "*";
                            g2d.drawString(maskStr, screenX, screenY + fontAscent);
                        }
                    }

                    drawOutlining(g2d, ea, lastFaCell, addr, r, c, screenX, screenY, cellWidth, cellHeight, rows, cols, buffer, fgColor);

                    if (selectedCellsScratch[addr]) {
                        g2d.setColor(SELECTION_COLOR);
                        g2d.fillRect(screenX, screenY, cellWidth, cellHeight);
                    }
                    continue;
                }

                // A transparency value of 0xFF forces the cell background to be painted.
                int tr = (ea.tr != 0 ? ea.tr : (lastFaCell != null ? lastFaCell.tr : (byte) 0)) & 0xFF;
                boolean hasTransparency = (tr == 0xFF);

                // Reverse video swaps the colours; with no explicit background index the text
                // takes the panel background, and the cell is filled with the old text colour.
                if (drawReverse) {
                    Color tmp = fgColor;
                    fgColor = bgIdx == 0 ? bgColor : cellBg;
                    cellBg = tmp;
                    g2d.setColor(cellBg);
                    g2d.fillRect(screenX, screenY, cellWidth, cellHeight);
                } else if (hasTransparency || hasCustomBg || !cellBg.equals(bgColor)) {
                    g2d.setColor(cellBg);
                    g2d.fillRect(screenX, screenY, cellWidth, cellHeight);
                }

                // The text is hidden during the blink off phase when the cell or its field has the
                // blink bit.
                boolean hidden = ((gr & 1) != 0 || (lastFaCell != null && (lastFaCell.gr & 1) != 0))
                        && !textBlinkVisible;

                // A character set of 0x40 or above draws the loaded program symbol for the cell's
                // ec byte, scaled to the cell; its background is transparent unless reverse,
                // custom background or transparency applies.
                int cs = ea.cs != 0 ? ea.cs & 0xFF : (lastFaCell != null ? lastFaCell.cs & 0xFF : 0);
                boolean symbolDrawn = false;
                if (cs >= 0x40 && client.getProgramSymbolManager() != null && !hidden) {
                    ProgramSymbolSet.SymbolSlot symSlot = client.getProgramSymbolManager().getSymbol(cs, ea.ec & 0xFF);
                    if (symSlot != null) {
                        int symBg = (hasCustomBg || drawReverse || hasTransparency) ? cellBg.getRGB() : 0;
                        BufferedImage symImg = AwtPixelBufferBridge.toBufferedImage(
                                symSlot.getScaledPixelBuffer(cellWidth, cellHeight, fgColor.getRGB(), symBg));
                        if (symImg != null) {
                            g2d.drawImage(symImg, screenX, screenY, null);
                            symbolDrawn = true;
                        }
                    }
                }

                // Right-hand and other continuation cells of double-byte characters are skipped so
                // the wide glyph drawn from its first cell is not overwritten.
                if (!symbolDrawn && !hidden && ea.db != 2
                        && ea.db != 4
                        && ea.db != 3) {
                    char ch = ea.ucs4;
                    if (ch > ' ' && ch != 0xFF) {
                        g2d.setFont(bold ? boldTerminalFont : terminalFont);
                        g2d.setColor(fgColor);
                        // Centres the font's ascent-plus-descent in the cell. Example: cellHeight
                        // 20, ascent 14, descent 4 leaves 2, so the baseline is 1 + 14 = 15 px
                        // below the cell top.
                        int cellTextY = screenY + fontAscent
                                + Math.max(0, (cellHeight - (fontAscent + fontDescent)) / 2);
                        if (ch < 128) {
                            g2d.drawString(CHAR_STRINGS[ch], screenX, cellTextY);
                        } else {
                            charScratch[0] = ch;
                            g2d.drawChars(charScratch, 0, 1, screenX, cellTextY);
                        }
                    }
                }

                if (underline && !hidden) {
                    g2d.setColor(fgColor);
                    int ulY = screenY + fontAscent
                            + Math.max(0, (cellHeight - (fontAscent + fontDescent)) / 2) + 2;
                    // The underline sits 2 px below the baseline but never below the cell's last
                    // pixel row.
                    ulY = Math.min(screenY + cellHeight - 1, ulY);
                    g2d.drawLine(screenX, ulY, screenX + cellWidth - 1, ulY);
                }

                drawOutlining(g2d, ea, lastFaCell, addr, r, c, screenX, screenY, cellWidth, cellHeight, rows, cols, buffer, fgColor);

                if (isCellSearchHighlighted(r, c)) {
                    g2d.setColor(SEARCH_HIGHLIGHT_COLOR);
                    g2d.fillRect(screenX, screenY, cellWidth, cellHeight);
                }

                // The selection tint goes on last, so it covers the search highlight.
                if (selectedCellsScratch[addr]) {
                    g2d.setColor(SELECTION_COLOR);
                    g2d.fillRect(screenX, screenY, cellWidth, cellHeight);
                }
            }
        }

        // Draws the yellow box around the outer border of the selection with a handle at each of
        // the eight points getDragHandleAt tests.
        if (trimRectSizingHandles && hasSelection() && client != null && client.getConnectionState().isFullSession()) {
            int minRow = Math.min(selectionStartRow, selectionEndRow);
            int maxRow = Math.max(selectionStartRow, selectionEndRow);
            int minCol = Math.min(selectionStartCol, selectionEndCol);
            int maxCol = Math.max(selectionStartCol, selectionEndCol);

            int x1 = offX + minCol * cellWidth;
            int y1 = offY + minRow * cellHeight;
            int x2 = offX + (maxCol + 1) * cellWidth;
            int y2 = offY + (maxRow + 1) * cellHeight;
            int w = x2 - x1;
            int h = y2 - y1;
            int midX = (x1 + x2) / 2;
            int midY = (y1 + y2) / 2;

            java.awt.Color oldColor = g2d.getColor();
            java.awt.Stroke oldStroke = g2d.getStroke();

            g2d.setColor(java.awt.Color.YELLOW);
            g2d.drawRect(x1, y1, w, h);

            drawSizingHandle(g2d, x1, y1);
            drawSizingHandle(g2d, midX, y1);
            drawSizingHandle(g2d, x2, y1);
            drawSizingHandle(g2d, x2, midY);
            drawSizingHandle(g2d, x2, y2);
            drawSizingHandle(g2d, midX, y2);
            drawSizingHandle(g2d, x1, y2);
            drawSizingHandle(g2d, x1, midY);

            g2d.setStroke(oldStroke);
            g2d.setColor(oldColor);
        }

        // Underlines the hovered hotspot row by row, running to the last column on every row
        // except its final one.
        if (hotspotsEnabled && hoveredHotspot != null) {
            java.awt.Color oldColor = g2d.getColor();
            java.awt.Stroke oldStroke = g2d.getStroke();
            g2d.setColor(HOTSPOT_HOVER_COLOR);
            g2d.setStroke(HOTSPOT_HOVER_STROKE);

            int sRow = hoveredHotspot.getStartRow();
            int eRow = hoveredHotspot.getEndRow();
            for (int r = sRow; r <= eRow; r++) {
                int sCol = (r == sRow) ? hoveredHotspot.getStartCol() : 0;
                int eCol = (r == eRow) ? hoveredHotspot.getEndCol() : (cols - 1);

                int startX = offX + sCol * cellWidth;
                int endX = offX + (eCol + 1) * cellWidth;

                int baselineY = offY + r * cellHeight + fontAscent + Math.max(0, (cellHeight - (fontAscent + fontDescent)) / 2) + 2;
                int underlineY = Math.min(offY + (r + 1) * cellHeight - 1, baselineY);

                g2d.drawLine(startX, underlineY, endX - 1, underlineY);
            }

            g2d.setStroke(oldStroke);
            g2d.setColor(oldColor);
        }

        // The graphics cursor is drawn while the decoder's cursor is active or the plane has one
        // attached, taking coordinates from the decoder when active and from the plane otherwise.
        boolean isGraphicsMode = (client.getGocaDecoder() != null && client.getGocaDecoder().isGraphicsCursorActive())
                || (client.getGraphicsPlane() != null && client.getGraphicsPlane().isGraphicCursorAttached());
        if (isGraphicsMode && client.getGraphicsPlane() != null) {
            int gx = client.getGocaDecoder() != null && client.getGocaDecoder().isGraphicsCursorActive() ? client.getGocaDecoder().getGraphicCursorX() : client.getGraphicsPlane().getGraphicCursorX();
            int gy = client.getGocaDecoder() != null && client.getGocaDecoder().isGraphicsCursorActive() ? client.getGocaDecoder().getGraphicCursorY() : client.getGraphicsPlane().getGraphicCursorY();
            // Plane coordinates go through the plane's mapX and mapY and are then scaled from
            // canvas pixels to grid pixels.
            gx = client.getGraphicsPlane().mapX(gx);
            gy = client.getGraphicsPlane().mapY(gy);
            int gridW = cols * cellWidth;
            int gridH = rows * cellHeight;
            int bufW = client.getGraphicsPlane().getCanvasWidth();
            int bufH = client.getGraphicsPlane().getCanvasHeight();
            int cx, cy;
            if (bufW > 0) {
                cx = offX + (int) Math.round((double) gx * gridW / bufW);
            } else {
                cx = offX + gx;
            }
            if (bufH > 0) {
                cy = offY + (int) Math.round((double) gy * gridH / bufH);
            } else {
                cy = offY + gy;
            }
            g2d.setColor(java.awt.Color.WHITE);
            // XOR drawing keeps the cursor visible over any colour and is turned off again
            // immediately afterwards.
            g2d.setXORMode(java.awt.Color.BLACK);
            // Shape 2 is a small square; any other shape is a crosshair with 8 px arms.
            if (client.getGraphicsPlane().getHodCursorShape() == 2) {
                g2d.drawRect(cx - 3, cy - 3, 6, 6);
            } else {
                g2d.drawLine(cx - 8, cy, cx + 8, cy);
                g2d.drawLine(cx, cy - 8, cx, cy + 8);
            }
            g2d.setPaintMode();
        }

        if (cursorVisible && client.getConnectionState().isFullSession()) {
            int cursorAddr = buffer.getDisplayCursorAddress();
            int cRow = cursorAddr / cols;
            int cCol = cursorAddr % cols;
            int cX = offX + cCol * cellWidth;
            int cY = offY + cRow * cellHeight;

            // An underline cursor shows when that style is chosen or the input processor is in
            // insert mode; this local variable shadows the field of the same name.
            boolean insertMode = cursorStyle == CursorStyle.UNDERLINE
                    || (client.getInputProcessor() != null && client.getInputProcessor().isInsertMode());
            g2d.setColor(CURSOR_COLOR);
            ExtendedAttribute cursorCell = (cursorAddr >= 0 && cursorAddr < buffer.getSize())
                    ? buffer.getDisplayCell(cursorAddr) : null;
            // double-byte characters occupy two cells; db 2 is the right-hand cell
            boolean onDbcsChar = cursorCell != null && (cursorCell.db == 1
                    || cursorCell.db == 2);
            // On a double-byte character the cursor spans two cells, and on its right half it
            // shifts one cell left to cover the whole character.
            int charCellW = onDbcsChar ? cellWidth * 2 : cellWidth;
            if (onDbcsChar && cursorCell.db == 2 && cCol > 0) {
                cX -= cellWidth;
            }
            if (insertMode) {
                // The underline is a sixth of the cell height, at least 2 px; example: 18 px cells
                // give 3 px.
                int ulThick = Math.max(2, cellHeight / 6);
                g2d.fillRect(cX, cY + cellHeight - ulThick, charCellW, ulThick);
            } else {
                g2d.fillRect(cX, cY, charCellW, cellHeight);
            }
        }
    }

    public boolean isCrosshairRulerEnabled() {
        return crosshairRulerEnabled;
    }

    public void setCrosshairRulerEnabled(boolean enabled) {
        this.crosshairRulerEnabled = enabled;
        repaint();
    }

    public void toggleCrosshairRuler() {
        setCrosshairRulerEnabled(!crosshairRulerEnabled);
    }

    public CursorStyle getCursorStyle() {
        return cursorStyle;
    }

    public void setCursorStyle(CursorStyle style) {
        this.cursorStyle = style != null ? style : CursorStyle.BLOCK;
        repaint();
    }

    public Image getWallpaperImage() {
        return wallpaperImage;
    }

    /**
     * The image is also wrapped in an HODWallpaper, created with mode 2 the first time, so
     * paintComponent can use it; a null image removes both.
     */
    public void setWallpaperImage(Image img) {
        this.wallpaperImage = img;
        if (img != null) {
            if (hodWallpaper == null) {
                hodWallpaper = new HODWallpaper(img, 2);
            } else {
                hodWallpaper.setImage(img);
            }
        } else {
            hodWallpaper = null;
        }
        repaint();
    }

    public HODWallpaper getHodWallpaper() {
        return hodWallpaper;
    }

    /**
     * The plain image is derived from the HODWallpaper, converting a PixelBuffer to a
     * BufferedImage; with null, wallpaperImage keeps its previous value.
     */
    public void setHodWallpaper(HODWallpaper hod) {
        this.hodWallpaper = hod;
        if (hod != null) {
            Object img = hod.getHODImage();
            if (img instanceof Image) {
                this.wallpaperImage = (Image) img;
            } else if (img instanceof PixelBuffer) {
                this.wallpaperImage = AwtPixelBufferBridge.toBufferedImage((PixelBuffer) img);
            }
        }
        repaint();
    }

    /**
     * Creates an HODWallpaper for an existing plain image if needed, otherwise changes the mode of
     * the current one; with no wallpaper at all it only repaints.
     */
    public void setWallpaperMode(int mode) {
        if (hodWallpaper == null && wallpaperImage != null) {
            hodWallpaper = new HODWallpaper(wallpaperImage, mode);
        } else if (hodWallpaper != null) {
            hodWallpaper.setDisplay(mode);
        }
        repaint();
    }

    /**
     * An explicit foreground in the colour range, from the cell or its field, wins unless the
     * four-colour override setting is on; otherwise the colour follows the field's protected and
     * intensified bits.
     */
    private java.awt.Color getColorForAttribute(ExtendedAttribute ea, ExtendedAttribute fa, byte faByte) {
        if (!Settings.getFourColorOverride()) {
            int fgIdx = ea.fg != 0 ? ea.fg & 0xFF : (fa != null && fa.fg != 0 ? fa.fg & 0xFF : 0);
            if (fgIdx >= 0xF0 && fgIdx <= 0xFF) {
                return hostColors[fgIdx - 0xF0];
            }
        }

        // base four-color mapping: white, turquoise, red, green
        if (DS3270Constants.faIsProtected(faByte & 0xFF)) {
            return DS3270Constants.faIsHigh(faByte & 0xFF)
                    ? hostColors[15]
                    : hostColors[5];
        }

        return DS3270Constants.faIsHigh(faByte & 0xFF)
                ? hostColors[2]
                : hostColors[4];
    }

    /**
     * Uses the cell's, then the field's, background index; indexes 0 and 8 of the range, and
     * anything outside it, give the panel background.
     */
    private java.awt.Color getBackgroundForAttribute(ExtendedAttribute ea, ExtendedAttribute fa) {
        int bgIdx = ea.bg != 0 ? ea.bg & 0xFF : (fa != null && fa.bg != 0 ? fa.bg & 0xFF : 0);
        if (bgIdx >= 0xF0 && bgIdx <= 0xFF) {
            int cIdx = bgIdx - 0xF0;
            if (cIdx == 0 || cIdx == 8) {
                return bgColor;
            }
            return hostColors[cIdx];
        }
        return bgColor;
    }

    /**
     * Monochrome colour from the field attribute's protected and intensified bits, using the
     * configurable mono palette.
     */
    private java.awt.Color getMonoColor(byte faByte) {
        if (DS3270Constants.faIsProtected(faByte & 0xFF)) {
            return DS3270Constants.faIsHigh(faByte & 0xFF)
                    ? monoProtectedHigh : monoProtected;
        }
        return DS3270Constants.faIsHigh(faByte & 0xFF)
                ? monoIntensify : monoNormal;
    }

    // outline bits: 1 bottom, 2 right, 4 top, 8 left
    private void drawOutlining(Graphics2D g2d, ExtendedAttribute ea, ExtendedAttribute fa, int addr, int r, int c, int screenX, int screenY, int cellW, int cellH, int rows, int cols, ScreenBuffer buffer, java.awt.Color fgColor) {
        // A cell's own outline wins; only when it has none is the field's outline inherited.
        int ol = ea.ol & 0xFF;
        if (ol == 0 && fa != null && fa.ol != 0) {
            int faOl = fa.ol & 0xFF;

            // Inherited top and bottom lines are drawn on every cell of the field so they join
            // into continuous lines.
            if ((faOl & 1) != 0) ol |= 1;
            if ((faOl & 4) != 0) ol |= 4;

            // side lines only at the field edges
            int totalCells = rows * cols;
            // Addresses wrap across the screen ends; a left line is drawn where the previous cell
            // is an attribute or at column 0, and a right line where the next cell is an attribute
            // or at the last column.
            int prevAddr = (addr - 1 + totalCells) % totalCells;
            ExtendedAttribute prevEa = buffer.getDisplayCell(prevAddr);
            if ((prevEa.isFieldAttribute() || c == 0) && (faOl & 8) != 0) {
                ol |= 8;
            }

            int nextAddr = (addr + 1) % totalCells;
            ExtendedAttribute nextEa = buffer.getDisplayCell(nextAddr);
            if ((nextEa.isFieldAttribute() || c == cols - 1) && (faOl & 2) != 0) {
                ol |= 2;
            }
        }

        if (ol != 0) {
            g2d.setColor(fgColor);
            if ((ol & 1) != 0) {
                g2d.drawLine(screenX, screenY + cellH - 1, screenX + cellW - 1, screenY + cellH - 1);
            }
            if ((ol & 2) != 0) {
                g2d.drawLine(screenX + cellW - 1, screenY, screenX + cellW - 1, screenY + cellH - 1);
            }
            if ((ol & 4) != 0) {
                g2d.drawLine(screenX, screenY, screenX + cellW - 1, screenY);
            }
            if ((ol & 8) != 0) {
                g2d.drawLine(screenX, screenY, screenX, screenY + cellH - 1);
            }
        }
    }

    /**
     * A 5 × 5 yellow square with a black border centred on the given point.
     */
    private void drawSizingHandle(Graphics2D g2d, int x, int y) {
        g2d.setColor(java.awt.Color.YELLOW);
        g2d.fillRect(x - 2, y - 2, 5, 5);
        g2d.setColor(java.awt.Color.BLACK);
        g2d.drawRect(x - 2, y - 2, 5, 5);
    }

    /**
     * Stops the blink timer; the panel itself stays usable.
     */
    public void dispose() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    public void toggleLightPen() {
        this.lightPenMode = !lightPenMode;
        repaint();
    }

    public boolean isLightPenMode() {
        return lightPenMode;
    }

    /**
     * Prints only page 0, scaling the panel uniformly to fit the imageable area. Example: a 722 ×
     * 434 panel on a 468 × 648 area uses min(0.648, 1.49) = 0.648.
     */
    @Override
    public int print(Graphics g, java.awt.print.PageFormat pf, int pageIndex) {
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2d = (Graphics2D) g;
        g2d.translate(pf.getImageableX(), pf.getImageableY());
        double printableW = pf.getImageableWidth();
        double printableH = pf.getImageableHeight();
        int panelW = Math.max(1, getWidth());
        int panelH = Math.max(1, getHeight());
        double scaleX = printableW / panelW;
        double scaleY = printableH / panelH;
        double scale = Math.min(scaleX, scaleY);
        g2d.scale(scale, scale);
        paint(g2d);
        return PAGE_EXISTS;
    }

    @Override
    public InputMethodRequests getInputMethodRequests() {
        return this;
    }

    @Override
    public void inputMethodTextChanged(InputMethodEvent event) {
        if (client == null || !client.getConnectionState().isFullSession()) {
            event.consume();
            return;
        }
        AttributedCharacterIterator text = event.getText();
        if (text != null) {
            int committed = event.getCommittedCharacterCount();
            char ch = text.first();
            for (int i = 0; i < committed && ch != AttributedCharacterIterator.DONE; i++) {
                client.typeCharacter(ch);
                ch = text.next();
            }
            refreshScreen();
        }
        event.consume();
    }

    @Override
    public void caretPositionChanged(InputMethodEvent event) {
    }

    /**
     * Returns the cursor cell's screen rectangle so the IME can place its candidate window there;
     * if the panel is not on screen, the panel offset is treated as (0, 0).
     */
    @Override
    public Rectangle getTextLocation(TextHitInfo offset) {
        Point screenLoc;
        try {
            screenLoc = getLocationOnScreen();
        } catch (java.awt.IllegalComponentStateException ex) {
            screenLoc = new Point(0, 0);
        }
        int cursorRow = 0;
        int cursorCol = 0;
        if (client != null && client.getScreenBuffer() != null) {
            ScreenBuffer buf = client.getScreenBuffer();
            int cols = buf.getCols();
            int addr = buf.getDisplayCursorAddress();
            if (cols > 0) {
                cursorRow = addr / cols;
                cursorCol = addr % cols;
            }
        }
        int offX = getRenderOffsetX();
        int offY = getRenderOffsetY();
        int cursorX = screenLoc.x + offX + cursorCol * cellWidth;
        int cursorY = screenLoc.y + offY + cursorRow * cellHeight;
        return new Rectangle(cursorX, cursorY, cellWidth, cellHeight);
    }

    /**
     * The remaining requests report no committed text, no selection and a zero insert offset,
     * which is all the IME needs from this panel.
     */
    @Override
    public TextHitInfo getLocationOffset(int x, int y) {
        return TextHitInfo.leading(0);
    }

    @Override
    public int getInsertPositionOffset() {
        return 0;
    }

    @Override
    public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex, AttributedCharacterIterator.Attribute[] attributes) {
        return null;
    }

    @Override
    public int getCommittedTextLength() {
        return 0;
    }

    @Override
    public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes) {
        return null;
    }

    @Override
    public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
        return null;
    }
}

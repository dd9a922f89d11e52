/*
 * Shows a scrollable terminal-style text grid of fixed-width cells, in which each buffer position
 * is row*columns + column. print writes output at the cursor, grows the buffer and the panel
 * height, and collapses an empty selection onto the cursor row. Keyboard and mouse handlers move
 * the caret and selection (anchor, caret, selStart, selEnd), and other typed characters go to the
 * console sink instead of the buffer. A timer flips blink phases while focused, and paintComponent
 * redraws only the clipped rows from the buffer, with copy turning the selection into clipboard
 * text.
 */
package hal8999.terminal;

import hal8999.core.EmulatorConsole;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.Timer;

public final class TerminalPanel
  extends JPanel
  implements
    ActionListener,
    FocusListener,
    KeyListener,
    MouseListener,
    MouseMotionListener,
    Scrollable
{
  private EmulatorConsole sink;

  private static final Font font = new Font("DialogInput", Font.PLAIN, 14);
  /**
   * Every pixel-to-position conversion divides by this cell size, and glyphs are drawn on a
   * baseline 4 pixels above the cell bottom.
   */
  private static final int fontH = 15;
  private static final int fontW = 8;

  private int width;                            // Pixel width of all columns
  private int columns;

  /**
   * Position p lives at chunks[p / CHUNK][p % CHUNK], and 0 marks an empty cell. With 80 columns a
   * chunk holds 20480 / 80 = 256 whole rows, so no row straddles two chunks, which paintComponent
   * and appendRange both rely on.
   */
  private int[][] chunks;                       // Text buffer in CHUNK-sized blocks
  /**
   * Highest row index reached; the panel is fontH * (rowCount + 1) pixels tall.
   */
  private int rowCount;
  private Timer timer;
  /**
   * Row span of the last selection, recorded by markDirty before the selection collapses, so
   * repaintRows also clears the old highlight.
   */
  private int dirtyFirstRow, dirtyLastRow;

  /**
   * Bit 1 hides the caret and bit 0 hides the cursor, so over phases 0 to 3 the caret shows in 0
   * and 1 and the cursor in 0 and 2.
   */
  private int blinkPhase;                       // Cycles through 4 timer ticks

  private int cursor;                           // Output cursor position
  /**
   * anchor is the fixed end and caret the moving end of the selection; selStart <= selEnd always
   * holds, and they are equal when nothing is selected.
   */
  private int anchor, selStart, caret, selEnd;
  /**
   * Caret movement, clicks and select-all are clamped to this.
   */
  private int end;                              // Highest cursor position

  private int tabSize;

//------------------------------------------------------------------------------

  private static final int FG = 0;
  private static final int BG = 1;
  private static final int SELECTION = 2;
  private static final int CURSOR = 3;
  private static final int CARET = 4;
  private Color[] palette;

//------------------------------------------------------------------------------

  private static final int CHUNK = 20480;

  private TerminalPanel(EmulatorConsole sink) {
    super();
    this.sink = sink;

    // Init cursor position
    tabSize = 8; columns = 80;
    width = fontW * columns;
    // Only the first chunk exists at start; print fills null slots and grows the array by four
    // slots when needed.
    chunks = new int[4][];
    chunks[0] = new int[CHUNK];
    // Set console window width and rowCount
    rowCount = 24;

    setPreferredSize(new Dimension(width, fontH * (rowCount + 1)));
    setSize(getPreferredSize());

    setBackground(Color.black);

    anchor = selStart = caret = selEnd = 0;

    palette = new Color[5];
    palette[FG] = Color.white;
    palette[BG] = Color.black;
    palette[SELECTION] = Color.gray;
    palette[CURSOR] = Color.white;
    palette[CARET] = Color.white;

    // Initialize action bindings
    ActionMap actionMap = getActionMap();
    InputMap keyMap = getInputMap(WHEN_FOCUSED);

    // Setup copy action bindings
    Action action = new CopyAction(this);
    String name      = "copy";
    action.putValue(Action.NAME, "Copy");
    actionMap.put(name, action);
    keyMap.put(KeyStroke.getKeyStroke("control C"), name);
    keyMap.put(KeyStroke.getKeyStroke("COPY"), name);
    keyMap.put(KeyStroke.getKeyStroke("control INSERT"), name);

    // Setup select-all action bindings
    action = new SelectAllAction(this);
    name   = "selectAll";
    action.putValue(Action.NAME, "Select All");
    actionMap.put(name, action);
    keyMap.put(KeyStroke.getKeyStroke("control A"), name);
    keyMap.put(KeyStroke.getKeyStroke("control SLASH"), name);

    // Cursor blink timer, one tick every 250 ms
    timer   = new Timer(250, this);

    this.getInputMap(WHEN_IN_FOCUSED_WINDOW);

    setAutoscrolls(true);

    // Setup mouse and text editing
    addKeyListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);
    addFocusListener(this);

    enableInputMethods(false);                  // Disable input methods
  }

  public final static JScrollPane create(EmulatorConsole sink) {
    TerminalPanel panel = new TerminalPanel(sink);
    return new JScrollPane(panel, 
      JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
      JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
    );
  }

  /**
   * Backspace moves back without erasing. Tab prints spaces up to the next multiple of tabSize,
   * for example 8 - 83 % 8 = 5 spaces from position 83 to 88. Newline moves down one row in the
   * same column, and '\r' returns to the row start. A write past the last column continues on the
   * next row, because positions are linear.
   */
  public final void print(int ch) {
    switch (ch) {
    case '\003':        // Ignore (ctrl-c)
      return;
    case '\b':                                // Backspace
      if (cursor == 0) return;
      --cursor;
      break;
    case '\t':                                // Tab
      for (int i = tabSize - cursor % tabSize; i > 0; --i)
        print(' ');
      break;
    case '\n':                                // Newline
      cursor += this.columns;
      // A run of newlines can reach a chunk that no write has allocated.
      if (cursor / CHUNK >= chunks.length) chunks = java.util.Arrays.copyOf(chunks, chunks.length + 4);
      if (chunks[cursor / CHUNK] == null) chunks[cursor / CHUNK] = new int[CHUNK];
      followCursor();
      break;
    case '\r':                                // Reset X
      cursor = (cursor / this.columns) * this.columns;
      break;
    default:                                  // Write char
      int a = cursor / CHUNK;
      // The chunk holding the following row is prepared ahead of time, so paintComponent can read
      // row rowCount after followCursor raises it.
      int b = (cursor + this.columns) / CHUNK;
      if (b >= chunks.length) {
        int[][] list = new int[chunks.length+4][];
        for (int i = 0; i < chunks.length; ++i) list[i] = chunks[i];
        chunks = list;
      }
      if (chunks[b] == null) chunks[b] = new int[CHUNK];
      chunks[a][cursor % CHUNK] = ch;
      ++cursor;
      followCursor();
    }

    // Track highest written position
    if (end < cursor) end = cursor;
    repaint();
  }

  /**
   * With no selection, the caret is moved to the start of the cursor row; a new row beyond
   * rowCount enlarges the panel and scrolls to it.
   */
  private void followCursor() {
    int row = cursor / this.columns;
    if (selEnd == selStart)                     // Without selection, follow output
      anchor = selStart = caret = selEnd = row * this.columns;
    if (row > rowCount) {
      rowCount = row;
      setPreferredSize(new Dimension(width, fontH * (rowCount + 1)));
      setSize(getPreferredSize());
      scrollTo(cursor);
    }
  }

  /**
   * Each row ending before selEnd is appended up to its last cell, followed by a newline. Example
   * with 80 columns, selStart 75 and selEnd 165: cells 75-79, then 80-159, each followed by '\n',
   * then 160-164 with no newline.
   */
  final void copy() {
    if (selEnd == selStart) return;            // Ignore zero-length selection
    StringBuffer sb = new StringBuffer();
    int pos = selStart;
    // Append each line except final
    int limit;
    while ( ( limit = (pos / this.columns + 1) * this.columns - 1) < selEnd) {
      appendRange(sb, pos, limit);
      sb.append('\n');
      pos = limit + 1;
    }
    // Append final (possibly only) line
    appendRange(sb, pos, selEnd - 1);
    SwingUtil.setClipboardText(sb.toString());
  }

  /**
   * Empty cells are counted and written as spaces only when a character follows, so trailing empty
   * cells of a row are dropped. from and to must lie in one row, since only from's chunk is read.
   */
  private void appendRange(StringBuffer buffer, int from, int to) {
    int[] buf = chunks[from / CHUNK];
    int length = 0;
    for (int i = from % CHUNK, r = to % CHUNK; i <= r; ++i) {
      int ch = buf[i];
      if (ch == 0) ++length;
      else {
        while (length > 0) {
          buffer.append(' ');
          --length;
        }
        buffer.append((char)ch);
      }
    }
  }

  final void selectAll() {
    selStart = anchor = 0;
    caret = selEnd = end;
    repaint();
  }

  /**
   * The column is clamped to columns, which maps to the start of the next row; the position is
   * then clamped to [0, end].
   */
  private void select(int x, int y) {
    int prevCaret = caret;

    // Translate mouse position to text model position
    if ( (x/=fontW) > this.columns ) x = this.columns;
    if ( ( x = (y/fontH)*this.columns + x ) < 0 ) x = 0;
    else if (x > end) x = end;

    // Direction for last movement (or 0 if single char)
    int lookahead;
    // lookahead is one row ahead or back, so scrollToCaret keeps a row of context.
    if (x == caret) lookahead = 0;
    else if (x > caret) lookahead = this.columns;
    else lookahead = -this.columns;

    // Reset selStart and selEnd after anchor, caret after
    if (x >= anchor) {
      caret = selEnd = x;
      selStart = anchor;
    } else {
      caret = selStart = x;
      selEnd = anchor;
    }

    repaintRange(prevCaret, caret);

    // View adjustment
    if (lookahead == 0) return;
    scrollToCaret(caret, lookahead);
  }

  private void select(int delta) {
    int prevCaret = caret;

    if (caret + delta < 0) caret = 0;
    else if (caret + delta > end) caret = end;
    else caret += delta;
    // Reset selStart and selEnd after anchor, caret after
    if (caret >= anchor) {
      selEnd = caret;
      selStart = anchor;
    } else {
      selStart = caret;
      selEnd = anchor;
    }

    repaintRange(prevCaret, caret);

    // Direction for last horizontal movement
    scrollToCaret(caret, (delta<0)? -this.columns : this.columns);
  }

  /**
   * A left step starts from selStart and any other step from selEnd, so an arrow key collapses a
   * selection from the side it moves toward. markDirty runs before the collapse, so repaintRows
   * erases the old selection; nothing changes when the new position equals anchor.
   */
  private void moveBy(int delta) {
    int position;

    if ( (position = delta == -1 ? selStart : selEnd) + delta < 0)
      position = 0;
    else if (position + delta > end) position = end;
    else position += delta;

    if ((delta = position - anchor) == 0) return;
    markDirty();

    anchor = caret = selStart = selEnd = position;
    repaintRows(caret);

    // Direction for last horizontal movement
    scrollToCaret(caret, (delta<0)? -this.columns : this.columns);
  }

  private void jumpTo(int position) {
    if (position < 0) position = 0;
    else if (position > end) position = end;
    markDirty();
    anchor = caret = selStart = selEnd = position;
    repaintRows(caret);
    scrollTo(caret);
  }

  // On page up or page down
  private int pageStep(boolean up) {
    int stepSize;
    if ( (stepSize =
      this.getVisibleRect().height / fontH) < 4) stepSize = 1;
    return stepSize * ((up)? -this.columns : this.columns);
  }

  // On page up +ctrl or page down +ctrl
  private int halfPageStep(boolean up) {
    int stepSize;
    if ( (stepSize =
      this.getVisibleRect().height / fontH / 2) < 4) stepSize = 1;
    return stepSize * ((up)? -this.columns : this.columns);
  }

  // Position and make the caret visible
  private void scrollToCaret(int pos, int lookahead) {
    // Pixel tops of the caret row and of the row reached by lookahead. If both lie above or both
    // below the view, lookahead is pointed that way. The target stays in [0, end).
    int min = (pos / this.columns) * fontH;
    int newMin = ((pos + lookahead) / this.columns) * fontH;
    Rectangle r = getVisibleRect();
    int max = r.y + r.height;
    if (min < r.y && newMin < r.y) lookahead = - this.columns;          // All upward
    else if (min > max && newMin > max)  lookahead = this.columns;      // All downward

    if (pos + lookahead >= 0 && pos + lookahead < end) pos = pos + lookahead;
    scrollRectToVisible(new Rectangle(
      (pos % this.columns) * fontW, (pos / this.columns) * fontH,
      fontW, fontH));
  }

  // Simple view adjustment
  private void scrollTo(int position) {
    Rectangle r = getVisibleRect();
    // Scroll within display window in row increments
    scrollRectToVisible(new Rectangle(
      (position % this.columns) * fontW, (position / this.columns) * fontH,
      fontW, r.height));
  }

//------------------------------------------------------------------------------

  public final Dimension getPreferredScrollableViewportSize() {
    return new Dimension(width,25*fontH);
  }

  // Default page size
  public final int getScrollableBlockIncrement(
    Rectangle visibleRect,
    int orientation,
    int direction
  ) {
    return 25 * fontH;
  }

  // Default scroll size
  public final int getScrollableUnitIncrement(
    Rectangle visibleRect,
    int orientation,
    int direction
  ) {
    return fontH;
  }

  public final boolean getScrollableTracksViewportHeight() {
    return false;
  }

  public final boolean getScrollableTracksViewportWidth() {
    return true;
  }

//------------------------------------------------------------------------------

  public final void keyPressed(KeyEvent event) {
    switch (event.getKeyCode()) {
      case KeyEvent.VK_HOME:
        if (event.isShiftDown()) select(-caret);
        else jumpTo(0);
        event.consume(); break;
      case KeyEvent.VK_END:
        if (event.isShiftDown()) select(end - caret);
        else jumpTo(end);
        event.consume(); break;
      case KeyEvent.VK_LEFT:
        if (event.isShiftDown()) select(-1);
        else moveBy(-1);
        event.consume(); break;
      case KeyEvent.VK_RIGHT:
        if (event.isShiftDown()) select(1);
        else moveBy(1);
        event.consume(); break;

      case KeyEvent.VK_UP:
        if (event.isShiftDown()) select(-this.columns);
        else moveBy(-this.columns);
        event.consume(); break;
      case KeyEvent.VK_DOWN:
        if (event.isShiftDown()) select(this.columns);
        else moveBy(this.columns);
        event.consume(); break;
      case KeyEvent.VK_PAGE_UP:
        if (event.isShiftDown()) {
          if (event.isControlDown()) select(halfPageStep(true));
          else select(pageStep(true));
        } else {
          if (event.isControlDown()) moveBy(halfPageStep(true));
          else moveBy(pageStep(true));
        }
        event.consume(); break;
      case KeyEvent.VK_PAGE_DOWN:
        if (event.isShiftDown()) {
          if (event.isControlDown()) select(halfPageStep(false));
          else select(pageStep(false));
        } else {
          if (event.isControlDown()) moveBy(halfPageStep(false));
          else moveBy(pageStep(false));
        }
        event.consume(); break;

      case KeyEvent.VK_KP_UP:
        if (event.isShiftDown()) select(-this.columns);
        else moveBy(-this.columns);
        event.consume(); break;
      case KeyEvent.VK_KP_DOWN:
        if (event.isShiftDown()) select(this.columns);
        else moveBy( this.columns);
        event.consume(); break;
      case KeyEvent.VK_KP_LEFT:
        if (event.isShiftDown()) select(-1);
        else moveBy(-1);
        event.consume(); break;
      case KeyEvent.VK_KP_RIGHT:
        if (event.isShiftDown()) select(1);
        else moveBy(1);
        event.consume(); break;

      default:
        if (SwingUtil.isKeyBound(this, event)) return;
        char c = event.getKeyChar();                    // Default for text
        if (c == KeyEvent.CHAR_UNDEFINED) return;
        this.sink.typeChar(c);
    }
  }

  public final void keyReleased(KeyEvent e) {}
  public final void keyTyped(KeyEvent e) {}

//------------------------------------------------------------------------------

  public final void actionPerformed(ActionEvent e) {
    // Key-bound actions never reach this method, since the copy and select-all actions are
    // registered in the action map and not as listeners here.
    if (e.getActionCommand() != null) return;   // Timer ticks carry no command
    // Counts 0 to 3 and wraps, because only the low two bits are kept.
    blinkPhase = ++blinkPhase & 3;
    repaintRows(caret);
    repaintRows(cursor);
  }

//------------------------------------------------------------------------------

  public final void mouseExited(MouseEvent e) {}
  public final void mouseEntered(MouseEvent e) {}
  public final void mouseReleased(MouseEvent e) {}
  /**
   * Shift-click extends from the current anchor, while a plain click sets a new anchor and empties
   * the selection. markDirty records the old selection first, so repaintRows clears it.
   */
  public final void mousePressed(MouseEvent e) {
    this.requestFocus();
    int mod = e.getModifiers();
    if ( (mod & InputEvent.BUTTON1_MASK) <= 0) return;
    if ( (mod & InputEvent.SHIFT_MASK) > 0) {
      select(e.getX(), e.getY());
    } else {
      int x = e.getX(), y = e.getY();            // Position in pixel coordinates

      // Translate mouse position to text model position
      if ( (x/=fontW) > this.columns ) x = this.columns;
      markDirty();
      if ( ( anchor = (y/fontH)*this.columns + x ) < 0 ) anchor = 0;
      else if (anchor > end) anchor = end;
      caret = selStart = selEnd = anchor;

      repaintRows(caret);
      return;
    }
  }
  public final void mouseClicked(MouseEvent e) {}

  public final void mouseMoved(MouseEvent e) {}
  public final void mouseDragged(MouseEvent e) {
    this.requestFocus();
    if (  ( e.getModifiers() & InputEvent.BUTTON1_MASK ) == 0  ) return;
    select(e.getX(), e.getY());
  }

//------------------------------------------------------------------------------

  public final void focusGained(FocusEvent e) {
    // The timer runs only while the panel is focused.
    timer.start();
    repaintRange(caret, caret);
    repaintRows(cursor);
  }

  public final void focusLost(FocusEvent e) {
    timer.stop();
    // Resetting the phase to 0 means the unfocused drawing is never caught in a hidden state.
    blinkPhase = 0;
    repaintRange(caret, caret);
    repaintRows(cursor);
  }

//------------------------------------------------------------------------------

  private void markDirty() {
    if (anchor < caret) {
      dirtyFirstRow = anchor / this.columns;
      dirtyLastRow  = caret / this.columns;
    } else {
      dirtyFirstRow = caret / this.columns;
      dirtyLastRow  = anchor / this.columns;
    }
  }

  // Repaint row for buffer position pos plus any dirty rows
  private void repaintRows(int pos) {
    int row = pos / this.columns;
    int min, max;
    if (row <= dirtyFirstRow) {
      min = row;
      max = dirtyLastRow;
    } else if (row >= dirtyLastRow) {
      min = dirtyFirstRow;
      max = row;
    } else {
      min = dirtyFirstRow;
      max = dirtyLastRow;
    }
    repaint(new Rectangle(0, min * fontH, width, (max - min + 1) * fontH));
  }

  // Rows between positions a and b, in either order
  private void repaintRange(int a, int b) {
    int aTop =  (a / this.columns) * fontH;
    int bTop = (b / this.columns) * fontH;
    if (aTop < bTop) repaint(new Rectangle(0, aTop, width, (bTop - aTop + fontH)));
    else repaint(new Rectangle(0, bTop, width, (aTop - bTop + fontH)));
  }

  /**
   * Only rows touching the clip are drawn, and the last one is capped at rowCount. A cell gets the
   * selection background only when it is inside the selection and non-empty. A focused panel draws
   * the caret as a vertical line and the cursor as a solid bar, each gated by blinkPhase; an
   * unfocused panel draws the caret steadily and the cursor as an outline.
   */
  protected final void paintComponent(Graphics g) {
    super.paintComponent(g);

    Rectangle clip = g.getClipBounds();
    int min = clip.y / fontH;
    int max = (clip.y + clip.height) / fontH;
    if (max >= rowCount) max = rowCount;
    Insets i = getInsets();
    int x = i.left;
    int y = i.top + fontH * min;
    int position = min * this.columns;
    g.setFont(font);
    for (int r = min; r <= max; ++r) {
      int chunk[] = chunks[position / CHUNK];
      int index = position % CHUNK;
      int baseline = y + fontH - 4;
      for (int c = 0; c < this.columns; ++c, ++position, ++index) {
        int ch = chunk[index];
        g.setColor(palette[(ch != 0 && position >= selStart && position < selEnd)? SELECTION : BG]);
        g.fillRect(x, y, fontW, fontH);
        if (hasFocus()) {
          if ((blinkPhase & 2) == 0 && position == caret) {
            g.setColor(palette[CARET]);
            g.drawLine(x, y, x, y + fontH - 1);
          }
          if ((blinkPhase & 1) == 0 && position == cursor) {
            g.setColor(palette[CURSOR]);
            g.fillRect(x, baseline, fontW, 3);
          }
        } else {
          if (position == caret) {
            g.setColor(palette[CARET]);
            g.drawLine(x, y, x, y + fontH - 1);
          }
          if (position == cursor) {
            g.setColor(palette[CURSOR]);
            g.drawRect(x, baseline, fontW-1, 2);
          }
        }
        g.setColor(palette[FG]);
        g.drawString(String.valueOf((char)ch), x, baseline);
        x += fontW;
      }
      x = i.left;
      y += fontH;
    }
  }
}

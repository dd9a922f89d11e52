/*
 * Holds a fixed list of selectable integer values, each with a label and an enabled flag, plus the
 * current value. The value-list constructors build padded numeric labels. The label-list
 * constructors number positions from a base and treat null labels as absent. The explicit
 * constructors take values directly. In indexed mode setValue snaps to an enabled, labelled value
 * or falls back to the default, while explicit mode stores any value; the isInvalid checks parse
 * text and test it against the same arrays.
 */
package hal8999.terminal;

public final class ChoiceSet {
  private boolean explicit = false;

  int[] value;
  public String[] labels;
  boolean[] enabled;

  private int defaultIndex;
  int index;
  public int current;
  public int length;

  /**
   * choices must be non-empty, since choices[0] is read before the loop. The default is matched by
   * absolute value, but current keeps the signed defaultValue, and with several matches the last
   * one wins. The pad width comes from the largest choice, counted up from 0, so negative choices
   * never widen it.
   */
  public ChoiceSet(int[] choices, String prefix, String postfix, int defaultValue) {
    value   = new int[choices.length];
    labels  = new String[choices.length];
    enabled = new boolean[choices.length];

    int absDefault = Math.abs(defaultValue);

    index = defaultIndex = 0;
    current = choices[index];
    length = labels.length;
    int digits = 0;
    for (int i = 0; i < labels.length; ++i) {
      if (choices[i] > digits) digits = choices[i];
    }
    digits = AppUtil.digitsFor(digits);
    for (int i = 0; i < labels.length; ++i) {
      value[i] = choices[i];
      // Each number is padded with U+200B (zero-width space) to the digit count of the largest
      // choice, so labels share one character count without visible padding.
      labels[i] = prefix + AppUtil.formatPadded(value[i], '\u200B', digits) + postfix;
      enabled[i] = true;
      if (choices[i] == absDefault) {
        current = defaultValue;
        index = defaultIndex = i;
      }
    }
  }

  public ChoiceSet(int[] choices) {
    this(choices, "", "", 0);
  }

//------------------------------------------------------------------------------

  private ChoiceSet(String[] labels, int base, boolean reversed, int defaultValue) {
    this.labels  = new String[labels.length];
    this.value   = new int[labels.length];
    this.enabled = new boolean[labels.length];

    int step = 1;
    // Reversed counts down from base+length. For 3 labels and base 0, base becomes 3, giving
    // values 2,1,0. Otherwise it starts at base-1, giving 0,1,2, or -2,-1,0 from base -2.
    if (reversed) {
      base += this.labels.length;
      step = -1;
    } else {
      base -= 1;
    }

    index = defaultIndex = 0;
    // length counts only labelled positions, so it can be smaller than labels.length.
    length = 0;
    for (int i = 0; i < this.labels.length; ++i) {
      base += step;
      value[i] = base;
      this.labels[i] = labels[i];
      if (labels[i] != null) {
        enabled[i] = true;
        ++length;
        // Last labelled item matching default value is default
        if (base == defaultValue) index = defaultIndex = i;
      }
    }
    current = value[index];
  }

  // Labels valued by position, starting from 0
  public ChoiceSet(String[] labels, int defaultValue) {
    this(labels, 0, false, defaultValue);
  }

  // Labels valued in reverse order, down to 0
  public ChoiceSet(String[] labels) {
    // The default 3 matches only with at least four labels, at position length-4, and only if that
    // label is non-null; otherwise index stays 0, whose value is length-1.
    this(labels, 0, true, 3);
  }

  // Labels valued by position, starting from -2
  public ChoiceSet(String[] labels, byte dummy) {
    // With labels {a,b,c} the values are -2,-1,0, and the default 0 selects c.
    this(labels, -2, false, 0);
  }

//------------------------------------------------------------------------------

  public ChoiceSet(String[] labels, int[] values, int current) {
    explicit = true;
    // There is no default position here, and setValue never reads defaultIndex in explicit mode.
    defaultIndex = -1;

    this.labels  = new String[labels.length];
    this.value   = new int[labels.length];
    this.enabled = new boolean[labels.length];

    length = 0;
    for (int i = 0; i < this.labels.length; ++i) {
      this.labels[i] = labels[i];
      value[i] = (values != null) ? values[i] : i;      // Default to index
      if (labels[i] != null) {
        enabled[i] = true;                      // Labelled positions are active
        ++length;
      }
    }
    // current is stored as given and is not checked against values.
    this.current = current;
  }

  // Create for 4 dummy positions without labels
  public ChoiceSet() {
    // Values 0 to 3 are all unlabelled, so isInvalid accepts exactly 0 to 3 and rejects everything
    // else.
    explicit = true;
    labels = new String[4];
    value  = new int[4];

    length = 4;
    for (int i = 0; i < 4; ++i) {
      value[i] = i;
    }
  }

  /**
   * Example for an indexed set with values 0,1,2, label 1 null and default 2: setValue(1) finds no
   * labelled match, so index returns to 2 and 2 is returned.
   */
  public final int setValue(int newValue) {
    if (explicit) return current = newValue;

    if (!explicit) {
      for (int i = 0; i < labels.length; ++i)
        if ((labels[i] != null)  && enabled[i] && (value[i] == newValue)) {
          index   = i;
          return current = newValue;
      }
      index = defaultIndex;
      return current = value[defaultIndex];
    } else {
      return current;
    }
  }

  /**
   * Any NumberFormatException from the AppUtil parser counts as invalid; the two checks differ
   * only in which parser they call.
   */
  public final boolean isInvalidString(String newValue) {
    try {
      return isInvalid(AppUtil.parseInt(newValue));
    } catch (NumberFormatException e) {
      return true;
    }
  }

  public final boolean isInvalidNumber(String newValue) {
    try {
      return isInvalid(AppUtil.getInt(newValue));
    } catch (NumberFormatException e) {
      return true;
    }
  }

  /**
   * Explicit mode rejects negatives; otherwise the first position with a matching value decides,
   * and it fails only when labelled but disabled, so unlabelled positions pass. Indexed mode skips
   * unlabelled positions, and the first labelled match fails only if disabled. No match fails in
   * both modes.
   */
  private boolean isInvalid(int newValue) {
    if (explicit) {
      if (newValue<0) return true;
      for (int i = 0; i < labels.length; ++i)
        if (value[i] == newValue) {
          if (labels[i] != null && !enabled[i]) return true;
          else return false;
      }
      return true;
    } else {                                    // Select by position value
      for (int i = 0; i < labels.length; ++i)
        if ( (labels[i] != null)  && (value[i] == newValue) )
          if (!enabled[i]) return true;
          else return false;
      return true;
    }
  }

  protected final boolean isIndexed() {
    return !explicit;
  }
}

package hal8999.terminal;

/**
 * Rectangles with a label and a long datum, bucketed into a 10 x 5 grid over width x height, so a
 * point lookup scans only one cell's list.
 */
public class RegionIndex {
  private String[] labels;                      // Descriptive labels
  private long[] data;                          // Additional datum
  private int[] minX;                           // NW-most horizontal coordinate
  private int[] maxX;                           //  SE-most horizontal coordinate
  private int[] minY;                           // NW-most vertical coordinate
  private int[] maxY;                           //  SE-most vertical coordinate

  private int lastId;             // Domain index, indexes labels[], minX[] etc

  private int[][] cells;          // Region ids per grid cell (10 x 5 grid)
  private int[] cellLengths;      // Number of region ids per grid cell
  private int width;     // Width (horizontal coordinate domain) of layout
  private int height;   // Height (vertical coordinate domain) of layout

  public RegionIndex(int width, int height) {
    this.width = width;
    this.height = height;
    clear();
  }

  public final void clear() {
    lastId = -1;
    // Nothing is allocated before the first add. Clearing keeps the arrays, so ids restart at 0
    // and overwrite old entries.
    if (cellLengths == null) return ;
    for (int i = 0; i < 50; ++i)
      cellLengths[i] = 0;
  }

  public int add(int x, int y, int width, int height, long datum, String label) {
    // Create labels[] and reference lists
    ++lastId;
    if (cells == null) {                        // Initialization
      cells = new int[50][];
      cellLengths = new int[50];
      for (int i = 0; i < 50; ++i)
        cellLengths[i] = 0;
      // Starts at 100 entries, then grows by 10 each time lastId reaches capacity.
      allocate(100);                            // Initial dynamic size
    } else if (lastId == labels.length) {       // Capacity expansion by 10
      String[] labelList = labels;
      long[] dataList = data;
      int[] minXList = minX;
      int[] minYList = minY;
      int[] maxXList = maxX;
      int[] maxYList = maxY;

      allocate(lastId + 10);
      for (int i = 0; i < lastId; ++i) {
        labels[i] = labelList[i];
        data[i] = dataList[i];
        minX[i] = minXList[i];
        maxX[i] = maxXList[i];
        minY[i] = minYList[i];
        maxY[i] = maxYList[i];
      }
    }
    labels[lastId] = label;
    data[lastId] = datum;
    minX[lastId] = x;
    minY[lastId] = y;
    maxX[lastId] = (x + width);                   // SE-most visible (excluded)
    maxY[lastId] = (y + height);                  // SE-most visible (excluded)

    // Map into index
    int cellMinX = 0, cellMaxX = 0, cellMinY = 0, cellMaxY = 0; 
    int cell = 0;
    for (int py = 0; py < 5; ++py) {
      cellMinY = cellMaxY;
      // Cell bounds come from integer division. With width 800, column px spans [80*px,
      // 80*(px+1)).
      cellMaxY = this.height * (py + 1) / 5;
      cellMaxX = 0;
      for (int px = 0; px < 10; ++px) {
        cellMinX = cellMaxX;
        cellMaxX = this.width * (px + 1) / 10;
        // Half-open overlap test. A region lying wholly outside the layout lands in no cell and
        // can never be found.
        if (x < cellMaxX && y < cellMaxY && x + width > cellMinX && y + height > cellMinY) {
          // The post-increment returns the free slot and counts it in the same step.
          int slot = cellLengths[cell]++;
          if (cells[cell] == null) {
            // A cell list starts with 6 slots and grows by 4.
            cells[cell] = new int[1+5];
          } else if (slot == cells[cell].length) {
            int[] list = cells[cell];
            cells[cell] = new int[slot+4];
            System.arraycopy(list, 0, cells[cell], 0, slot);
          }
          cells[cell][slot] = lastId;
        }
        ++cell;
      }
    }
    return lastId;
  }

  private void allocate(int size) {
    labels = new String[size];
    data = new long[size];
    minX = new int[size];
    minY = new int[size];
    maxX = new int[size];
    maxY = new int[size];
  }

//------------------------------------------------------------------------------

  public final int length() {
    return lastId + 1;
  }

  public final int indexAt(int x, int y) {
    if ( (cellLengths == null) || x<0 || x>=width || y<0 || y>=height )
      return -1;
    // Same numbering and cell bounds as add (row*10 + column): column c holds x from
    // width*c/10 (rounded down). With width 800 and height 100, point (85,30) is column 1, row 1,
    // cell 11.
    int index = (x*10+9)/width + ((y*5+4)/height)*10;
    int count;
    if ((count = cellLengths[index]) == 0) return -1;
    int[] list = cells[index];
    // Ids sit in insertion order, so for overlapping regions the earliest added wins.
    for (int i = 0; i < count; ++i) {
      int j = list[i];
      if (x >= minX[j] && y >= minY[j] && x < maxX[j] && y < maxY[j])
        return j;
    }
    return -1;
  }

  public final String textAt(int x, int y) {
    int index;
    if ((index = indexAt(x, y)) == -1) return null;
    return labels[index];
  }

  public final long getData(int labelIndex) {
    return data[labelIndex];
  }
}

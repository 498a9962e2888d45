package unnamed;

/**
 * Simple indexed point class.
 */
public class IntPoint
{

    // The column number.
    public int column;
     
    // The row number.
    public int row;


    /**
     * Creates a new instance.
     */
    public IntPoint(int col, int row)
    {
        // Stored as given; negative values are accepted.
        this.column = col;
        this.row = row;
    }


    /**
     * Check whether two IntPoints are equal.
     */
    public boolean equals(Object other)
    {
        // Assume the objects aren't equal
        boolean result = false;

        // Make sure the object was actually assigned and is really
        // of the expected type.
        if (other != null && other instanceof IntPoint)
        {
            // Typecast the object and compare the coordinates.
            IntPoint point = (IntPoint)other;
            // Points are equal only when both column and row match: (3, 4) equals (3, 4) but not
            // (4, 3).
            if (point.column == this.column && point.row == this.row) result = true;
        }

        return result;
    }


}

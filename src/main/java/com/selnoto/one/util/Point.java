package com.selnoto.one.util;

/**
 * Extends the Codename One point with matching equals and hashCode.
 */
public class Point extends com.codename1.ui.geom.Point
{
    /**
     * Copy constructor.
     */
    public Point(final Point equival)
    {
        super(equival.getX(), equival.getY());
    }

    /**
     * Constructor to create x-y pos of (0, 0).
     */
    public Point()
    {
        super(0, 0);
    }

    /**
     * Standard constructor.
     *
     * @param x The point X.
     * @param y The point Y.
     */
    public Point(final int x, final int y)
    {
        super(x, y);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object other)
    {
        // Two Points are equal when X and Y match. Other types fall back to the superclass
        // comparison.
        if (other instanceof Point)
        {
            final Point on = (Point) other;
            return this.getX() == on.getX() && this.getY() == on.getY();
        }
        return super.equals(other);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Mixes the bit patterns of both coordinates, so equal points always hash alike. For
        // example, (0, 0) has all-zero bits and hashes to 0.
        long bits = Double.doubleToLongBits(this.getX());
        bits = bits
                ^ (Double.doubleToLongBits(this.getY()) * 31);
        // Folds the high 32 bits into the low 32.
        return (((int) bits) ^ ((int) (bits >> 32)));
    }
}

// Stands in for the phone's GPS (JSR-179): a point in degrees.
package javax.microedition.location;

public class Coordinates
{
    public static final int DD_MM = 2;

    private double latitude;
    private double longitude;

    Coordinates(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    // DD_MM: whole degrees, ':', then the minutes with their decimals (55.75 gives 55:45.0)
    public static String convert(double coordinate, int outputType)
    {
        // outputType and the range are not checked here; JSR-179 throws IllegalArgumentException
        // for an unknown type or an out-of-range coordinate.
        int degrees = (int) coordinate;
        double minutes = Math.abs(coordinate - degrees) * 60;
        return (coordinate < 0 && degrees == 0 ? "-" : "") + degrees + ":" + minutes;
    }
}

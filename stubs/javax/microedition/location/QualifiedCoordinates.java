// Stands in for the phone's GPS (JSR-179).
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates
{
    QualifiedCoordinates(double latitude, double longitude)
    {
        super(latitude, longitude);
    }
}

// Stands in for the phone's GPS (JSR-179): one fix; without coordinates it is not valid.
package javax.microedition.location;

public class Location
{
    private QualifiedCoordinates coordinates;
    private float speed;

    Location(QualifiedCoordinates coordinates, float speed)
    {
        this.coordinates = coordinates;
        this.speed = speed;
    }

    public boolean isValid()
    {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates()
    {
        return coordinates;
    }

    public float getSpeed()
    {
        return speed;
    }
}

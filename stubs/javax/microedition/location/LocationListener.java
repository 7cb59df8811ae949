// Stands in for the phone's GPS (JSR-179).
package javax.microedition.location;

public interface LocationListener
{
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}

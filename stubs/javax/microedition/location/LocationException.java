// Stands in for the phone's GPS (JSR-179).
package javax.microedition.location;

public class LocationException extends Exception
{
}

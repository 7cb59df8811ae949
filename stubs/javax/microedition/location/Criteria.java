// Stands in for the phone's GPS (JSR-179): Tracker passes no criteria, so none are kept.
package javax.microedition.location;

public class Criteria
{
}

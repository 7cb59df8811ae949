// Stands in for the phone's GPS (JSR-179): replays the file named by the system property
// location.fixes, one "latitude longitude speed" a line, one fix an interval. A line that is
// not three numbers is a fix that is not valid, as a GPS without a fix gives.
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

public class LocationProvider
{
    public static LocationProvider getInstance(Criteria criteria) throws LocationException
    {
        return new LocationProvider();
    }

    public void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge)
    {
        final String fixes = System.getProperty("location.fixes");
        // In JSR-179, -1 means the provider's default interval; here it is 1 second, and timeout
        // and maxAge are ignored.
        final long period = (interval == -1 ? 1 : interval) * 1000L;
        if (fixes == null)
        {
            return;
        }
        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    BufferedReader in = new BufferedReader(new FileReader(fixes));
                    String line;
                    while ((line = in.readLine()) != null)
                    {
                        Thread.sleep(period);
                        listener.locationUpdated(LocationProvider.this, fix(line));
                    }
                    in.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    static Location fix(String line)
    {
        StringTokenizer st = new StringTokenizer(line);
        try
        {
            if (st.countTokens() == 3)
            {
                return new Location(new QualifiedCoordinates(Double.parseDouble(st.nextToken()),
                        Double.parseDouble(st.nextToken())), Float.parseFloat(st.nextToken()));
            }
        }
        catch (NumberFormatException e) {}
        return new Location(null, Float.NaN);
    }
}

package mo.gov.dsi.idcardreader.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Wraps the system location service; the enabled state of the providers is read only once, in the
 * constructor.
 */
public class LocationTrack {
    private final Context context;

    boolean hasGps = false;
    boolean hasNetwork = false;
    protected LocationManager locationManager;
    boolean available = false;

    public LocationTrack(Context context) {

        this.context = context;

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        hasGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        hasNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With neither provider enabled, the user sees a toast and available stays false.
        if (!hasGps && !hasNetwork) {
            Toast.makeText(context, "No Service Provider is available",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        available = true;
    }

    /**
     * Returns the first geocoded address for the location, or null when there is no match or the
     * lookup throws an IOException.
     */
    public Address getAddress(Location location) {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(context, Locale.getDefault());

        try {
            // Asks for at most one result.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            return addresses.get(0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Registers the same listener with each enabled provider, so it can receive updates from both
     * GPS and network.
     */
    public void requestUpdates(LocationListener locationListener) {
        if (!hasGps && !hasNetwork) {
            Toast.makeText(context, "No Service Provider is available",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Recorded again here, since this method re-checks the provider flags captured at
        // construction.
        available = true;
        // Without either location permission nothing is requested, as the location manager would
        // throw a SecurityException.
        if (hasGps) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Consider calling
                    //    ActivityCompat#requestPermissions
                    // here to request the missing permissions, and then overriding
                    //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                    //                                          int[] grantResults)
                    // to handle the case where the user grants the permission. See the documentation
                    // for ActivityCompat#requestPermissions for more details.
                    return;
                }
            }
            // Asks for updates at most every 60 000 ms (one minute) or every 10 metres of
            // movement.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000 * 60,
                    10, locationListener);
        }
        if (hasNetwork) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Consider calling
                    //    ActivityCompat#requestPermissions
                    // here to request the missing permissions, and then overriding
                    //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                    //                                          int[] grantResults)
                    // to handle the case where the user grants the permission. See the documentation
                    // for ActivityCompat#requestPermissions for more details.
                    return;
                }
            }
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    1000 * 60,
                    10, locationListener);
        }
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Shows a yes or no dialog; choosing yes opens the system location settings screen.
     */
    public void showGpsDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        // Setting Dialog Title
        builder.setTitle("GPS is not Enabled!");

        // Setting Dialog Message
        builder.setMessage("Do you want to turn on GPS?");

        // On pressing Settings button
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Starts the activity from the stored context.
                context.startActivity(intent);
            }
        });

        // On pressing cancel button
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        builder.show();

    }

    /**
     * Guards against a null manager before unregistering the listener.
     */
    public void removeUpdates(LocationListener locationListener) {
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
    }
}

/*
 * Keeps one process-wide cached device location. The cache starts from the newest last-known GPS
 * or network fix and is then replaced by live updates. getInstance lazily builds the single
 * instance. The constructor seeds lastLocation and registers this object for updates from GPS when
 * fine location is granted, otherwise from the network provider. getLocation returns the cache
 * only while some location permission is held. LocationProvider maps each provider to the
 * permission it needs and to the name LocationManager expects.
 */
package app.location;

import app.net.request.Logger;

import app.sdk.core.AppUtils;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;

import java.math.BigDecimal;

public class LocationApiWrapper implements  LocationListener {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    public volatile static LocationApiWrapper instance = null;
    public Location lastLocation;

    /**
     * Only the first call's context is used; later contexts are ignored once the instance exists.
     */
    public static LocationApiWrapper getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (LocationApiWrapper.class) {
                if (instance == null) {
                    instance = new LocationApiWrapper(context);
                }
            }
        }
        return instance;
    }

    public LocationApiWrapper(@NonNull Context context) {
        // The constructor always asks for NORMAL precision, so the cache starts unrounded.
        lastLocation = createInitialLastLocation(context, LocationPrecision.NORMAL);

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (LocationProvider.isProviderAvailable(LocationProvider.GPS, context)) {
            // Updates come at most every 1000 ms and after 100 m of movement. This overload
            // delivers callbacks on the calling thread's Looper, so the first getInstance call
            // needs such a thread.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, this);

        }else if (LocationProvider.isProviderAvailable(LocationProvider.NETWORK, context)) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, this);
        } else {
            Logger.debug("LocationApiWrapper", "GPS or Network permission does not granted");
        }
    }

    @Nullable
    private static Location createInitialLastLocation(@NonNull Context context,
                                                      @NonNull LocationPrecision locationPrecision) {
        // checkNotNull throws NullPointerException on a null argument.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(locationPrecision);

        if (locationPrecision == LocationPrecision.DISABLED) {
            return null;
        }

        final Location locationFromGps = getLastKnownLocation(context, LocationProvider.GPS);

        final Location locationFromNetwork = getLastKnownLocation(context, LocationProvider.NETWORK);

        final Location location;
        if (locationFromGps == null && locationFromNetwork == null) {
            return null;
        } else if (locationFromGps == null) {
            location = locationFromNetwork;
        } else if (locationFromNetwork == null) {
            location = locationFromGps;
        } else {
            // The newer fix wins. On equal times the network fix wins: with both at 1000 ms, the
            // network fix is returned.
            location = (locationFromGps.getTime() <= locationFromNetwork.getTime()) ? locationFromNetwork : locationFromGps;
        }

        if (locationPrecision == LocationPrecision.TRUNCATED && location != null) {
            // Rounds to whole degrees, with halves going toward zero: 52.5 becomes 52.0, 52.51
            // becomes 53.0 and -13.5 becomes -13.0. The fix returned by LocationManager is changed
            // in place.
            location.setLatitude(BigDecimal.valueOf(location.getLatitude()).setScale(0, BigDecimal.ROUND_HALF_DOWN).doubleValue());
            location.setLongitude(BigDecimal.valueOf(location.getLongitude()).setScale(0, BigDecimal.ROUND_HALF_DOWN).doubleValue());
        }

        return location;
    }

    @Nullable
    public static Location getLastKnownLocation(@NonNull Context context,
                                                @NonNull LocationProvider provider) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(provider);

        Location result = null;

        // This checks the permission only, not whether the provider is switched on; the catches
        // below cover the other failures.
        if (LocationProvider.isProviderAvailable(provider, context)) {
            LocationManager locationManager;
            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            // Every failure is logged and leaves result null, so the caller gets null instead of
            // an exception.
            try {
                result = locationManager.getLastKnownLocation(provider.toString());
            } catch (SecurityException e) {
                Logger.debug("LocationApiWrapper","Failed to retrieve location from " + provider.toString() + " provider: access appears to be disabled.");
            } catch (IllegalArgumentException | NullPointerException e) {
                Logger.debug("LocationApiWrapper", "Failed to retrieve location: device has no " + provider.toString() + " location provider.");
            } catch (Exception e) {
                Logger.debug("LocationApiWrapper", "Unknown error occurred when getLocationFromProvider, " + (e.getMessage() != null ? e.getMessage() : ""));
            }
        } else {
            Logger.debug("LocationApiWrapper", "GPS or Network permission does not granted");
        }
        return result;
    }

    public Location getLocation(@NonNull Context context) {
        // Returns null whenever neither permission is held, even if a location is cached.
        if (!LocationProvider.isProviderAvailable(LocationProvider.GPS, context)
        && !LocationProvider.isProviderAvailable(LocationProvider.NETWORK, context)) {
            Logger.debug("LocationApiWrapper", "GPS or Network permission does not granted");
            return null;
        }
        // This can still be null if no fix was known at start and no update has arrived.
        return this.lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Live fixes replace the cache as delivered, with no rounding.
        this.lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.debug("LocationApiWrapper","Location status changed, " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.info("LocationApiWrapper","Location provider enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.debug("LocationApiWrapper","Location provide disabled");
    }

    public enum LocationProvider {
        NETWORK(LocationManager.NETWORK_PROVIDER), GPS(LocationManager.GPS_PROVIDER);

        @NonNull
        public final String providerName;
        LocationProvider(@NonNull String locationProviderName) {
            this.providerName = locationProviderName;
        }

        /**
         * Network accepts either fine or coarse permission; GPS needs fine. Whether the provider
         * is enabled is not checked.
         */
        public static boolean isProviderAvailable(LocationProvider locationProvider, Context context) {
            boolean result = false;
            switch(locationProvider) {
                case NETWORK:
                    result = AppUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            || AppUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                    break;
                case GPS:
                    result = AppUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                    break;
            }
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            // Returns LocationManager's provider name, which getLastKnownLocation passes straight
            // to LocationManager.
            return providerName;
        }
    }
}

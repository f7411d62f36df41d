/*
 * Checks that the address-lookup service answers through the ResultReceiver passed in its intent.
 * A known coordinate gives code 0 with the address lines joined by the platform line separator.
 * Any other coordinate gives code 1 and the text "no_address_found". For the whole class, Geocoder
 * is shadowed by one that knows exactly one point, so the outcome depends only on the latitude and
 * longitude sent.
 */
package com.melnovio.netmaster.app.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FetchAddressIntentServiceTest.KnownPlaceGeocoder.class)
public class FetchAddressIntentServiceTest {
    /**
     * The receiver extra, the location extra and the result key are all full names under this
     * prefix. The service must use the same names, or the receiver gets null text.
     */
    private static final String PREFIX = "com.google.android.gms.location.sample.locationaddress.";

    /** A geocoder that knows one place. */
    @Implements(Geocoder.class)
    public static class KnownPlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The doubles are compared exactly, so only these literals match. Any other pair, such
            // as 0.5, 0.5, gets an empty list, which drives the no-address branch.
            if (latitude == 48.8584 && longitude == 2.2945) {
                Address address = new Address(Locale.US);
                address.setAddressLine(0, "Champ de Mars");
                address.setAddressLine(1, "75007 Paris");
                return Collections.singletonList(address);
            }
            return new ArrayList<>();
        }
    }

    /**
     * Keeps the last result sent. The code starts at -1, so a request that is never answered fails
     * both assertions instead of passing for success.
     */
    private static class Answer extends ResultReceiver {
        int code = -1;
        String text;

        Answer() {
            // With a null Handler, send runs onReceiveResult directly on the sending thread, so
            // the fields are set before onHandleIntent returns.
            super((Handler) null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            code = resultCode;
            text = resultData.getString(PREFIX + "RESULT_DATA_KEY");
        }
    }

    private Answer ask(double latitude, double longitude) {
        Answer answer = new Answer();
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .putExtra(PREFIX + "RECEIVER", answer)
                .putExtra(PREFIX + "LOCATION_DATA_EXTRA", new LatLng(latitude, longitude));
        // create() runs onCreate only; onHandleIntent is then called directly on this thread
        // rather than on the service's worker, so the answer is filled when ask returns.
        FetchAddressIntentService service = Robolectric.buildService(FetchAddressIntentService.class, intent).create().get();
        service.onHandleIntent(intent);
        return answer;
    }

    @Test
    public void answersWithTheAddressOrNoAddressFound() {
        Answer known = ask(48.8584, 2.2945);
        assertEquals(0, known.code);
        assertEquals("Champ de Mars" + System.getProperty("line.separator") + "75007 Paris", known.text);

        Answer unknown = ask(0.5, 0.5);
        assertEquals(1, unknown.code);
        assertEquals("no_address_found", unknown.text);
    }
}

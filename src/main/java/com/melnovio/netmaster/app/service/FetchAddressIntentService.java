/*
 * Turns a LatLng passed in the start intent into a postal address and hands the outcome to a
 * ResultReceiver from the same intent. IntentService runs onHandleIntent on a worker thread, one
 * intent at a time, so the blocking Geocoder call stays off the main thread. The receiver gets
 * result code 0 with the address lines joined by the line separator, or 1 with an error key as the
 * message.
 */
package com.melnovio.netmaster.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    public FetchAddressIntentService() {
        super("FetchAddressIS");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER");
        Log.d("morgan", "on handle address translate!");
        // Without a receiver there is no way to report, so the intent is dropped before any
        // geocoding.
        if (receiver == null) {
            Log.wtf("FetchAddressIS", "No receiver received. There is nowhere to send the results.");
            return;
        }

        // Construct a Geocoder object to translate latitude/longitude values to an address.
        // Pass in the Locale of the application.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        String resultMessage = "";
        List<Address> addresses = null;
        int resultCode;

        LatLng location = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA");

        try {
            // Asks for at most one result. An IOException sets "service_not_available", and
            // out-of-range coordinates make Geocoder throw IllegalArgumentException, giving
            // "invalid_lat_long_used".
            addresses = geocoder.getFromLocation(location.latitude,
                    location.longitude, 1);
        } catch (IOException ioException) {
            resultMessage = "service_not_available";
            Log.e("FetchAddressIS", resultMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            resultMessage = "invalid_lat_long_used";
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size()  == 0) {
            // An earlier error message takes precedence, so "no_address_found" is set only when
            // the lookup returned without error but found nothing.
            if (resultMessage.isEmpty()) {
                resultMessage = "no_address_found";
                Log.e("FetchAddressIS", resultMessage);
            }

            resultCode = 1;
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // Fetch the address lines using getAddressLine,
            // join them, and send them to the receiver.
            for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }

            resultMessage = TextUtils.join(System.getProperty("line.separator"),
                    addressFragments);
            resultCode = 0;
        }

        Bundle bundle = new Bundle();
        bundle.putString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY", resultMessage);
        receiver.send(resultCode, bundle);
    }
}

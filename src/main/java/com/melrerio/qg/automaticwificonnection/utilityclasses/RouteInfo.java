package com.melrerio.qg.automaticwificonnection.utilityclasses;

import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds target and current coordinates and asks the Directions web service for the travel time in
 * seconds, returned as a String.
 */
public class RouteInfo {

    /*
    The coordinates of the "to location"
    The null indicates that no target location was given.
     */
    private final Double toLat; // Nullable
    /**
     * The target coordinates are fixed by the constructor. Only the FROM pair changes later.
     */
    private final Double toLng; // Nullable

    private Double fromLat; // Nullable
    private Double fromLng; // Nullable

    /**
     * Stores the latitude and longitude of the target location.
     * @param targetLocation is the target location.
     */
    public RouteInfo(MyLocationPoints targetLocation)
    {
        log("Constructor");
        if(targetLocation == null)
        {
            toLat = null;
            toLng = null;
        }
        else
        {
            toLat = targetLocation.getLatitude();
            toLng = targetLocation.getLongitude();
        }
    }

    /**
     * Stores the latitude and the longitude of the FROM location, aka the current location.
     * @param fromLocation is the current location (aka starting location).
     */
    public void setFROMLocation(MyLocationPoints fromLocation)
    {
        log("setFROMLocation");
        // A null location clears both FROM values, so the next getTravelTimeToTargetLocation
        // returns null without any network access.
        if(fromLocation == null)
        {
            fromLat = null;
            fromLng = null;

            log("FROM - lat: null, lng: null");
        }
        else
        {
            fromLat = fromLocation.getLatitude();
            fromLng = fromLocation.getLongitude();

            log("FROM - lat:" + fromLat + ", lng:" + fromLng);
        }
    }

    /**
     * Retrieves the travel time from the current location to the target location. If there was a problem returns null.
     * If one of the values is null the connection is not performed, and the method returns null.
     * @return the travel time from the current location to the target location.
     */
    public String getTravelTimeToTargetLocation()
    {
        log("getTravelTimeToTargetLocation");
        // The HTTP request runs on the calling thread, so this must not be called on the Android
        // main thread.
        return getTravelTime(fromLat, fromLng, toLat, toLng);
    }


    /**
     * Attempts to get the travel time from the current location to the target location.
     * The travel time is displayed in the Json string in the tag: ["routes"]["legs"]["duration"]["value"].
     * @param fromLat is the latitude of the current position.
     * @param fromLng is the longitude of the current position.
     * @param toLat is the latitude of the target position.
     * @param toLng is the longitude of the target position.
     * @return the seconds needed to travel from fromLat,fromLng to toLat,toLng.
     *          In case of <b>any error</b>, the method returns null.
     */
    private String getTravelTime(Double fromLat, Double fromLng, Double toLat, Double toLng)
    {
        log("getTravelTime");
        String returnVal;
        if(fromLat != null && fromLng != null && toLat != null && toLng != null)
        {
            // Coordinates go in through Double.toString, for example 45.5 becomes "45.5". Values
            // below 0.001 in magnitude use exponent form, such as 1.0E-4.
            String strRequest = "http://maps.google.com/maps/api/directions/json?origin=" + fromLat + "," + fromLng +
                    "&destination=" + toLat + "," + toLng + "&sensor=false&units=metric";

            log("URL: " + strRequest);
            // The response is null after any network failure, and getTravelTimeTag maps null input
            // to null.
            String jsonString = getHttpResponse(strRequest);
            returnVal = getTravelTimeTag(jsonString);
        }
        else {
            log("Coordinates val null found. Return.");
            returnVal = null;
        }
        return returnVal;
    }

    /**
     * Sums the values of the tags ["routes"]["legs"]["duration"]["value"] from the Json string.
     * @param jsonString is the json string downloaded from Google Maps Web Service 'Direction API'.
     * @return the travel time as a string from the starting location to the target location. <b>In case of error
     * or when a route has no legs the method returns null</b>.
     */
    @Nullable
    private String getTravelTimeTag(String jsonString)
    {
        log("getTravelTimeTag");
        // Adds every leg of every route. For example, legs of 600 s and 900 s give "1500".
        // Alternative routes are added together as well.
        Long totalDuration = 0L;
        String durationVal = null;
        try {
            if (jsonString != null) {
                JSONObject jObjGoogleMapsResponse = new JSONObject(jsonString);
                JSONArray jArrayRoutes = jObjGoogleMapsResponse.getJSONArray("routes");

                int jArrayRoutesLength = jArrayRoutes.length();
                // An empty "routes" array leaves durationVal null.
                if (jArrayRoutesLength != 0) {
                    for (int i = 0; i < jArrayRoutesLength; ++i) {
                        JSONObject jRoutesItem = jArrayRoutes.getJSONObject(i);

                        JSONArray jArrayLegs = jRoutesItem.getJSONArray("legs");

                        int jArrayLegsLength = jArrayLegs.length();
                        // One route with no legs makes the whole result null, even if earlier
                        // routes had durations.
                        if (jArrayLegsLength == 0) {
                            return null;
                        }
                        for (int j = 0; j < jArrayLegsLength; ++j) {
                            JSONObject jDuration = jArrayLegs.getJSONObject(j).getJSONObject("duration");
                            // A missing or non-numeric "value" throws a JSONException. Because
                            // durationVal is set only after both loops, any such failure returns
                            // null, not a partial sum.
                            totalDuration += jDuration.getLong("value");
                        }
                    }
                    durationVal = Long.toString(totalDuration);
                }
            }
        }
        catch (JSONException e)
        {
            log("JsonException: " + e.getMessage());
        }
        return durationVal;
    }

    /**
     * Request an URL (by an HTTPURLConnection) with the GET method and 6000 ms connect and read timeouts, and return the
     * response as a String.
     * @param strRequest is the URL to fetch the data.
     * @return the response to the URL in string form, or null in case of error.
     */
    private String getHttpResponse(String strRequest)
    {
        log("getHttpResponse");
        String response = null;

        if(strRequest != null) {
            HttpURLConnection httpURLConnection = null;
            InputStream is = null;
            // Every failure below, checked or runtime, is logged and leaves response null. An HTTP
            // error status makes getInputStream throw IOException, so error bodies are never
            // returned. Connecting and reading each time out after 6000 ms.
            try {
                URL url = new URL(strRequest);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // The method below makes the request URL as a "GET" request
                httpURLConnection.setRequestMethod("GET");
                // Set the timeout in milliseconds to be used when opening a communications link to the resource referenced by this URLConnection.
                httpURLConnection.setConnectTimeout(6000);
                httpURLConnection.setReadTimeout(6000);
                // Get the data of the URL (the response)
                is = new BufferedInputStream(httpURLConnection.getInputStream());

                // Read the response and convert it to a String
                response = convertStreamToString(is);
            } catch (MalformedURLException e) {
                log("MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e) {
                log("ProtocolException: " + e.getMessage());
            } catch (SocketTimeoutException e) {
                log("SocketTimeoutException: " + e.getMessage());
            } catch (IOException e) {
                log("IOException: " + e.getMessage());
            } catch (NullPointerException e) {
                log("NullPointerException: " + e.getMessage());
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            } finally {
                // convertStreamToString has already closed this stream. Closing a Closeable a
                // second time has no effect.
                if (is != null) {
                    try {
                        is.close();
                        log("inputStream closed");
                    } catch (IOException e) {
                        log("IOException in.close(): " + e.getMessage());
                    }
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                    log("httpURLConnection disconnected");
                }
            }
        }

        return response;
    }

    /**
     * Read the response (the input stream) of HttpURLConnection to a String variable.
     * @param is is the InputStream (from the HttpURLConnection).
     * @return the string converted.
     */
    private String convertStreamToString(InputStream is)
    {
        // No charset is given, so the platform default is used, which is UTF-8 on Android.
        BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();
        String line;

        try {
            while ((line = bReader.readLine()) != null) {
                // readLine strips "\n" or "\r\n", and one "\n" is appended per line. Non-empty
                // output therefore always ends with "\n".
                stringBuilder.append(line).append('\n');
            }
        } catch (IOException e) {
            // A read error partway through returns the partial text. It then usually fails JSON
            // parsing, and the travel time becomes null.
            log("IOException: " + e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                log("convertStreamToString exception: " + e.getMessage());
            }
        }
        return stringBuilder.toString();
    }

    private void log(String val)
    {
    }
}

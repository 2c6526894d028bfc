/*
 * Shows the sunset time for the device's location, the place name and a weekly meditation over a
 * background image. onCreate loads any cached background, then downloads a JSON list and, when its
 * back.jpg entry has a newer version than the stored one, downloads and saves that image with its
 * version. onStart connects the Play services client and writes the collapsed meditation, and
 * onConnected, once permission is held, asks for the last known location. A missing or unaccepted
 * fix starts high-accuracy updates until ValidateLocation accepts one, which fills the time, label
 * and place and adjusts the notification. The opened flag switches between the collapsed and
 * expanded meditation views.
 */
package org.lanroria.pordosol;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

import org.lanroria.pordosol.managers.MeditationManager;
import org.lanroria.pordosol.managers.SunsetNotificationManager;
import org.lanroria.pordosol.model.MeditationModel;
import org.lanroria.pordosol.tools.DownloadManager;
import org.lanroria.pordosol.tools.GetAddressTool;
import org.lanroria.pordosol.tools.SunsetCalculator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code handed to the Play services error dialog; onActivityResult handles no result.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9123;
    GoogleApiClient googleClient;

    ScrollView svContent;
    ImageButton ibSettings;
    TextView tvWhen, tvTime, tvPlace;
    ImageView ivBack;
    MeditationManager mm;

    /**
     * True while the meditation is expanded; ShowMeditation sets it and onBackPressed clears it,
     * so each of them acts only once per state.
     */
    Boolean opened;

    FusedLocationProviderClient fusedLocation;
    LocationCallback mLocationCallback;
    /**
     * Holds the last non-null fix from getLastLocation.
     */
    Location mCurrentLocation;

    /**
     * Reassigned in ValidateBack for the image download, so it refers to whichever task started
     * last.
     */
    DownloadManager dm;
    GetAddressTool addressTool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        svContent = (ScrollView) findViewById(R.id.svContent);
        ibSettings = (ImageButton) findViewById(R.id.ibSettings);
        tvWhen = (TextView) findViewById(R.id.tvWhen);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvPlace = (TextView) findViewById(R.id.tvPlace);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        opened = false;

        // The background is read only here, so an image saved by SaveBack shows up on the next
        // onCreate.
        File file = new File(getFilesDir(), "back.jpg");
        if (file.exists()) {
            Drawable d = BitmapDrawable.createFromPath(file.getAbsolutePath());
            ivBack.setImageDrawable(d);
        }

        NotificationManager mNotificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any posted notification with this id whenever the screen is created.
        mNotificationManager.cancel(565467);

        // onPostExecute ignores its String argument and reads the downloaded bytes through
        // getData; new String(byte[]) decodes them with the platform default charset.
        dm = new DownloadManager() {
            @Override
            protected void onPostExecute(String s) {
                if (getData() != null) {
                    String json = new String(getData());
                    ValidateBack(json);
                }
            }
        };
        dm.execute("https://resources.example/sunsets.res");

        // Create a GoogleApiClient instance
        if(googleClient == null)
            googleClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

    }

    /**
     * Expects a JSON array of objects with name, version and url. Each entry named back.jpg whose
     * version beats the stored backversion (0 when unset) starts a download: stored 2 and entry 3
     * downloads, entry 2 is skipped. A missing key or non-object entry throws, and the catch ends
     * the whole loop.
     */
    private void ValidateBack(String json) {
        try {
            JSONArray arr = new JSONArray(json);
            for(int i = 0; i < arr.length(); i++){
                JSONObject entry = (JSONObject) arr.get(i);
                if(entry.get("name").equals("back.jpg")) {
                    //Get Version
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    // Final so the anonymous task below can capture it and pass it to SaveBack.
                    final int v = entry.getInt("version");
                    if(sp.getInt("backversion",0) < v) {
                        dm = new DownloadManager() {
                            @Override
                            protected void onPostExecute(String s) {
                                if (getData() != null) {
                                    SaveBack(getData(),v);
                                }
                            } };
                        dm.execute(entry.getString("url"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any existing back.jpg with the bytes, then records the version. The version is
     * written only after the file write returns, so a failed write leaves the old version and the
     * next launch tries the download again.
     */
    private void SaveBack(byte[] body, int v) {
        File file = new File(getFilesDir(), "back.jpg");
        file.mkdirs();
        if (file.exists())
            file.delete();
        try {
            file.createNewFile();
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(file));
            bos.write(body);
            bos.flush();
            bos.close();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("backversion", v);
            // commit writes synchronously before returning.
            spe.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if Google Play services is available
        int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // Shows the Play services error dialog on every resume while services are unavailable.
        if (availability != ConnectionResult.SUCCESS)
            // Not available, show error dialog
            GooglePlayServicesUtil.getErrorDialog(availability, this, CONNECTION_FAILURE_RESOLUTION_REQUEST).show();
    }


    @Override
    protected void onStop() {
        // Disconnect the client and stop any live updates; onStart asks again
        googleClient.disconnect();
        // The callback is null until RequestLocationUpdate has run, and that only happens after
        // fusedLocation has been set.
        if (mLocationCallback != null)
            fusedLocation.removeLocationUpdates(mLocationCallback);
        super.onStop();
    }

    @Override
    public void onStart(){
        // connect returns at once; onConnected follows when the client is ready.
        googleClient.connect();
        super.onStart();
        // A new MeditationManager is made on each start, before WriteMeditation reads from it.
        mm = new MeditationManager(this);

        WriteMeditation(true);
    }

    /**
     * Picks the entry by week of year minus one, so week 1 reads entry 0. The list needs an entry
     * for every week the calendar can return, up to 53. In the collapsed view the body is left
     * empty.
     */
    private void WriteMeditation(Boolean collapsed){
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        MeditationModel mdm = mm.getMeditations().get(week-1);

        ((TextView) findViewById(R.id.tvMedTitle)).setText(mdm.getTitle());
        ((TextView) findViewById(R.id.tvMedQuote)).setText(mdm.getQuote());
        if (!collapsed)
            ((TextView)findViewById(R.id.tvMedContent)).setText(mdm.getContent()+"\r\n"+mdm.getAuthor());
        else
            ((TextView)findViewById(R.id.tvMedContent)).setText("");
    }


    /**
     * Opens a store page through any app that handles ACTION_VIEW.
     */
    public void toSevenMe(View view){
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
        startActivity(marketIntent);
    }

    /**
     * Hides the banner and its close button; nothing in this class shows them again.
     */
    public void CloseBanner(View view) {
        findViewById(R.id.seven_banner).setVisibility(View.GONE);
        findViewById(R.id.ibCloseBanner).setVisibility(View.GONE);
    }

    public void ShowSettings(View view) {
        Intent i = new Intent(this,Settings.class);
        startActivity(i);
    }

    /**
     * Expands: full meditation text, the scroll view fills its parent, header views become
     * invisible (they keep their space) and the background alpha drops to 120 of 255.
     */
    public void ShowMeditation(View view) {
        if(!opened) {
            //Set New Text
            WriteMeditation(false);
            //Increase Scroll View Size
            ViewGroup.LayoutParams params = svContent.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            svContent.setLayoutParams(params);
            //Hide little bits
            ibSettings.setVisibility(View.INVISIBLE);
            tvWhen.setVisibility(View.INVISIBLE);
            tvTime.setVisibility(View.INVISIBLE);
            tvPlace.setVisibility(View.INVISIBLE);
            //Make background semitransparent
            ivBack.setAlpha(120);
            //Open Resource
            opened = true;
        }
    }

    /**
     * Back first collapses an expanded meditation; only a back press in the collapsed state leaves
     * the activity.
     */
    public void onBackPressed() {
        if (opened) {
            //Set New Text
            WriteMeditation(true);
            //Restore Scroll View Size
            ViewGroup.LayoutParams params = svContent.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            svContent.setLayoutParams(params);
            //Show little bits
            ibSettings.setVisibility(View.VISIBLE);
            tvWhen.setVisibility(View.VISIBLE);
            tvTime.setVisibility(View.VISIBLE);
            tvPlace.setVisibility(View.VISIBLE);
            //Make background opaque
            ivBack.setAlpha(255);
            //Close Resource
            opened = false;
        }else
            super.onBackPressed();
    }

    /**
     * Accepts a fix younger than 50,000,000 ms (about 13.9 hours) with an accuracy radius of at
     * most 10,000 m and returns true. A null fix returns false, and a stale or inaccurate one
     * starts location updates and returns false. Any exception is swallowed and gives false.
     */
    public boolean ValidateLocation(Location loc){

        if(loc == null)
            return false;

        try {
            long time = System.currentTimeMillis() - loc.getTime();
            if (time < 50000000L && loc.getAccuracy() <= 10000) {
                double sunsetTime = SunsetCalculator.SunsetTimeAt(loc.getLatitude(), loc.getLongitude(), new Date());
                // sunsetTime counts minutes since midnight; the cast binds before the division, so
                // 1097.6 gives 1097/60 = 18 and 17.6 cast to 17, shown as "18:17".
                tvTime.setText(String.format("%02d:%02d", (int) sunsetTime / 60, (int) (sunsetTime % 60)));
                int nowMinutes = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)*60) + Calendar.getInstance().get(Calendar.MINUTE);
                // "Today" holds until an hour after sunset: with sunset at 1097, 19:00 (1140)
                // gives 1080 < 1097, so today, while 19:20 (1160) gives 1100, so next sunset.
                if(nowMinutes-60<sunsetTime)
                    tvWhen.setText(R.string.sunsettoday);
                else
                    tvWhen.setText(R.string.nextsunset);

                // The address lookup runs asynchronously and only where a Geocoder backend exists;
                // a null address leaves the place text unchanged.
                if (Geocoder.isPresent()) {
                    addressTool = new GetAddressTool(this){
                        @Override
                        protected void onPostExecute(String address) {
                            if(address != null)
                                tvPlace.setText("Em " + address);
                        }};
                    addressTool.execute(loc);
                }
                // Runs on every accepted fix, so the notification follows the latest location.
                new SunsetNotificationManager(this).AdjustNotification(loc);
                return true;
            }
            else
                RequestLocationUpdate();
        }
        catch (Exception ex){

        }
        return false;
    }

    @Override
    public void onConnected(Bundle arg0) {
        // From Android M on, at least one of fine or coarse location must be granted. If neither
        // is granted, both are requested and the flow continues in onRequestPermissionsResult
        // under code 4548.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 4548);
                return;
            }
        fusedLocation = LocationServices.getFusedLocationProviderClient(this);
        getLastLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resumes only when both permissions are granted; any other outcome stops here until the
        // client connects again.
        if(requestCode == 4548 && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            fusedLocation = LocationServices.getFusedLocationProviderClient(this);
            getLastLocation();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The last known location is asynchronous and may be null, in which case live updates are
     * requested instead.
     */
    void getLastLocation() {
        fusedLocation.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    mCurrentLocation = location;
                    ValidateLocation(location);
                } else {
                    RequestLocationUpdate();
                }
            }
        });
    }

    /**
     * High-accuracy updates every 10 s, and no faster than every 1 s. They stop at the first
     * location ValidateLocation accepts, and each new request replaces the earlier one.
     */
    void RequestLocationUpdate(){
        if (mLocationCallback != null)
            fusedLocation.removeLocationUpdates(mLocationCallback);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null)
                    return;

                for (Location location : locationResult.getLocations()) {
                    if(ValidateLocation(location)){
                        fusedLocation.removeLocationUpdates(mLocationCallback);
                        break;
                    }
                }
            }
        };

        LocationRequest request = LocationRequest.create(); //standard GMS LocationRequest
        request.setInterval(10000);
        request.setFastestInterval(1000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        fusedLocation.requestLocationUpdates(request, mLocationCallback, null);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


}

/*
 * Downloads large student photos in the background and stores them as files on the device. Three
 * broadcast receivers track the show-photos setting, the Wi-Fi-only setting and network
 * connectivity, and each change, like each start command, runs modifyThreadState, which starts or
 * stops a single ImageDownloader thread. The thread asks CacheDao which students lack images,
 * queues one asynchronous HTTP request per student, writes each returned image to the app's
 * external files directory, records it in CacheDao and broadcasts progress computed from the two
 * static counters. When the callback for the last listed student finishes, a final progress of 100
 * is broadcast and the service stops itself.
 */
package com.selravan.plus360admin.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.dao.CacheDao;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.util.PreferenceHelper;
import com.zalbenix.android.ioc.annotation.Autowired;
import com.zalbenix.android.ioc.util.InjectorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.openid.appauth.AuthState;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Service that downloads the student pictures in background
 *
 */
public class ImageCacheService extends Service {

    /**
     * Keeps a count for all students. This is set once the download of
     * images starts.
     */
    public static final AtomicInteger totalStudents = new AtomicInteger(0);

    /**
     * Keeps a count of all images in students to load
     */
    public static final AtomicInteger totalImagesToLoad = new AtomicInteger(0);

    /**
     * Specifies the name of the intent that is broadcasted
     * when a single image has been downloaded
     */
    public static String INTENT_IMAGE_DOWNLOADED = "INTENT_IMAGE_DOWNLOADED";

    /**
     * Extra containing progress
     */
    public static String EXTRA_IMAGE_DOWNLOAD_PROGRESS = "IMAGE_DOWNLOAD_PROGRESS";

    /**
     * Conditions read by modifyThreadState; set in onCreate from preferences and the current
     * network, then kept current by the receivers.
     */
    private boolean isWifiOnly;
    private boolean showPhotos;
    private boolean isWiFi;
    private boolean isDisconnected;
    /**
     * A fresh instance replaces this on every start, because a Thread object can be started only
     * once.
     */
    private ImageDownloader imageDownloader;

    /**
     * Filled by InjectorUtil.inject in onCreate, which has to happen before the downloader is
     * built with it.
     */
    @Autowired
    protected CacheDao cacheDao;

    /**
     * Used to listen to changes in photo download network preferences
     */
    private BroadcastReceiver wifiOnlyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast missing the extra counts as Wi-Fi only.
            isWifiOnly = intent.getBooleanExtra("com.selravan.plus360admin.activity.SettingsActivity_EXTRA_DOWNLOAD_PHOTOS_WIFI_ONLY", true);
            Log.v("ImageCacheService", "Wifi only flag has changed.");
            modifyThreadState();
        }
    };

    /**
     * Used to listen to changes in the show photos preference
     */
    private BroadcastReceiver showPhotosReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast missing the extra counts as photos shown.
            showPhotos = intent.getBooleanExtra("com.selravan.plus360admin.SettingsActivity_EXTRA_SHOW_PHOTOS", true);
            modifyThreadState();
        }
    };

    /**
     * Detects network state changes on the device
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When there is no active network, isWiFi keeps its previous value, but the
            // disconnected flag alone is enough to stop the download.
            isDisconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager.getActiveNetworkInfo() != null) {
                isWiFi = connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
            }
            Log.v("ImageCacheService", "Network state has changed.");
            modifyThreadState();
        }
    };

    @Override
	public void onCreate() {
		super.onCreate();
		InjectorUtil.inject(this);
        // The receivers registered here are unregistered in onDestroy; they only see changes made
        // after this point, so the initial values are read below.
        registerReceiver(wifiOnlyReceiver, new IntentFilter("com.selravan.plus360admin.activity.SettingsActivity_ACTION_TOGGLE_DOWNLOAD_PHOTOS_WIFI_ONLY"), Context.RECEIVER_EXPORTED);
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
        registerReceiver(showPhotosReceiver, new IntentFilter("com.selravan.plus360admin.SettingsActivity_ACTION_TOGGLE_SHOW_PHOTOS"), Context.RECEIVER_EXPORTED);
        PreferenceHelper preferencesManager = new PreferenceHelper(ImageCacheService.this);
        showPhotos = preferencesManager.getBoolean(R.string.pref_key_show_photos);
        isWifiOnly = preferencesManager.getBoolean(R.string.pref_key_cache_photos_wifi_only);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // With no active network, isWiFi stays false and the service counts as disconnected.
        if(connectivityManager.getActiveNetworkInfo() != null) {
            isWiFi = connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
            isDisconnected = connectivityManager.getActiveNetworkInfo().isConnected() == false;
        } else {
            // With no active network, isWiFi stays false and the service counts as disconnected.
            isDisconnected = true;
        }
        // A downloader that is not started, so startThread and stopThread always find a non-null
        // object to lock on and check.
        imageDownloader = new ImageDownloader(ImageCacheService.this, cacheDao);
	}



    /**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command re-checks the conditions; a download already running is left alone
        // by startThread.
        modifyThreadState();
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}	

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Receivers are removed before the stop so no later broadcast can start a new download.
        unregisterReceiver(wifiOnlyReceiver);
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(showPhotosReceiver);
        stopThread();
        Log.v("ImageCacheService", "Halting image download service.");
	}

    private void modifyThreadState() {
        // Downloads run only when connected, photos are shown, and Wi-Fi-only is off or the
        // network is Wi-Fi; for example, Wi-Fi-only on with mobile data stops the thread.
        if(isDisconnected == false && (isWifiOnly == false || isWiFi) && showPhotos) {
            startThread();
        }
        else {
            stopThread();
        }
    }

    private void startThread() {
        synchronized(imageDownloader) {
            // this thread is already running
            if(imageDownloader.isAlive()) {
                return;
            }
            imageDownloader = new ImageDownloader(ImageCacheService.this, cacheDao);
            imageDownloader.start();
        }
    }

    private void stopThread() {
        synchronized(imageDownloader) {
            // this thread is not running
            if(imageDownloader.isAlive() == false) {
                return;
            }
            // Stopping only raises a flag: the loop exits before queuing the next request, while
            // requests already queued still complete.
            imageDownloader.stopGracefully();
        }
    }

	/**
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    /**
     * Downloads images from internet and stores it on drive.
     */
    private static class ImageDownloader extends Thread {
        private Service service;
        private OkHttpClient client;
        private Request request;
        /**
         * Volatile because it is set from the main thread and from OkHttp callback threads while
         * the download loop reads it.
         */
        private volatile boolean shouldTerminateThread;
        private CacheDao cacheDao;

        public ImageDownloader(Service service, CacheDao cacheDao) {
            super();
            this.service = service;
            this.cacheDao = cacheDao;
            this.shouldTerminateThread = false;
        }

        public void stopGracefully() {
            shouldTerminateThread = true;
        }

        @Override
        public void run() {
            PreferenceHelper preferencesHelper = new PreferenceHelper(service);
            String serverUrl = preferencesHelper.getString(R.string.pref_key_config_server_url);
            String authToken = preferencesHelper.getString(R.string.pref_key_auth_token);
            String clientId = service.getString(R.string.config_client_id);
            // When an AuthState is stored, requests carry its bearer and id tokens plus the
            // district; otherwise only the older OAuth token header is sent.
            AuthState oldState = AccessControlUtil.getAuthState(preferencesHelper);

            try {
                // Both counters are reset on each run; broadcastDownloadStatus derives progress
                // from them.
                totalStudents.set(cacheDao.getStudentCount());
                List<String> guids = cacheDao.findStudentsWithoutImages();
                totalImagesToLoad.set(guids.size());
                // The last listed id is the one whose callback sends the final 100 broadcast and
                // stops the service; with an empty list it stays "", nothing is queued and no
                // final broadcast is sent.
                String lastStudentId = "";
                if(guids.size() > 0) {
                    lastStudentId = guids.get(guids.size() - 1);
                }
                client = new OkHttpClient();

                // enqueue returns at once, so this loop only queues requests; the downloads finish
                // on OkHttp threads in any order.
                for(String id : guids) {
                    if(shouldTerminateThread) {
                        return;
                    }
                    //check if the oldState object is not empty/ not null
                    if (oldState != null) {
                        String districtID = preferencesHelper.getString(R.string.pref_key_config_district_guid);
                        request = new Request.Builder()
                                .header("authorization", "Bearer " + oldState.getAccessToken())
                                .header("idToken", oldState.getIdToken())
                                .header("districtGuid", districtID)
                                .url(serverUrl + "/student/photo/" + id + "/L").build();
                    } else {
                        request = new Request.Builder()
                                .header("Authorization", "OAuth " + authToken)
                                .url(serverUrl + "/student/photo/" + id + "/L").build();
                    }

                    Log.v(this.getClass().getName(), "ImageCacheService:: id=" + id);

                    // The anonymous callback may only capture effectively final locals, hence this
                    // copy.
                    String finalLastStudentId = lastStudentId;

                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.v("ImageCacheService", "Error while retrieving image for student " + id, e);
                            if(finalLastStudentId.equals(id)) {
                                Intent intent = new Intent();
                                intent.setAction(INTENT_IMAGE_DOWNLOADED);
                                intent.putExtra(EXTRA_IMAGE_DOWNLOAD_PROGRESS, 100);
                                service.sendBroadcast(intent);
                                service.stopSelf();
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            int statusCode=response.code();
                            ResponseBody body = response.body();


                            // A 401 stops the queuing of requests not yet enqueued; the response
                            // then also falls into the non-200 branch below.
                            if (body != null && statusCode == 401) {
                                Log.v("ImageCacheService", "Client is no longer authorised. Halting image download");
                                body.byteStream().close();
                                shouldTerminateThread = true;
                            }

                            // Any non-200 status still calls the one-argument addImage and counts
                            // toward progress, so the remaining count keeps falling.
                            if (body != null && statusCode != 200) {
                                Log.v("ImageCacheService", "Error " + statusCode +" while retrieving low res image for " + id);
                                body.byteStream().close();
                                cacheDao.addImage(id);
                                broadcastDownloadStatus();
                            }

                            if (body != null && response.isSuccessful()) {
                                try {
                                    // open the stream and start downloading the image
                                    File file = new File(service.getExternalFilesDir(null), id + "L");
                                    // Any older file with this name is removed so the new download
                                    // replaces it.
                                    if (file.exists()) {
                                        //already exists the file, deleting it
                                        file.delete();
                                    }
                                    // Copies in 4 KB chunks; try-with-resources closes both
                                    // streams even if the copy fails.
                                    try (InputStream inputStream = body.byteStream();
                                            OutputStream outputStream = new FileOutputStream(file)) {
                                        byte data[] = new byte[4096];
                                        int count;
                                        while ((count = inputStream.read(data)) != -1) {
                                            outputStream.write(data, 0, count);
                                        }
                                    }
                                    // The stored canonical path is what later reads use; a failed
                                    // write is only logged, with no addImage call and no progress
                                    // broadcast.
                                    cacheDao.addImage(id, "L", file.getCanonicalPath());
                                    broadcastDownloadStatus();
                                } catch (Exception ex) {
                                    Log.e("ImageDownloader", "Error while writing image for " + id, ex);
                                }finally {
                                    body.close();
                                }
                            }
                            response.close();
                            // Whatever the outcome, the response for the last listed student ends
                            // the run with a 100 broadcast and stops the service.
                            if (finalLastStudentId.equals(id)) {
                                Intent intent = new Intent();
                                intent.setAction(INTENT_IMAGE_DOWNLOADED);
                                intent.putExtra(EXTRA_IMAGE_DOWNLOAD_PROGRESS, 100);
                                service.sendBroadcast(intent);
                                service.stopSelf();
                            }

                        }
                    });
                }
            }
            catch (Exception ex) {
                // A failure before or during queuing, for example from CacheDao, stops the
                // service.
                Log.i("ImageCacheService", "Error while retrieving bitmap for students", ex);
                service.stopSelf();
            }
        }

        /**
         * Progress is (total students - remaining) / total, rounded HALF_DOWN to two places, times
         * 100; students who already had images count as done, so with 200 students and 150
         * missing, the first broadcast has 149 remaining, 51/200 = 0.255, which rounds to 0.25 and
         * gives 25.
         */
        private void broadcastDownloadStatus() {
            // broadcast an intent that will inform any
            // activity working on it
            int remainingImagesCount = totalImagesToLoad.decrementAndGet();
            int totalStudentsCount = totalStudents.get();
            BigDecimal remainingImages = new BigDecimal(remainingImagesCount);
            // This local hides the static field of the same name for the rest of the method.
            BigDecimal totalStudents = new BigDecimal(totalStudentsCount);

            Intent intent = new Intent();
            intent.setAction(INTENT_IMAGE_DOWNLOADED);
            int progress = totalStudents
                    .subtract(remainingImages)
                    .divide(totalStudents, 2, RoundingMode.HALF_DOWN)
                    .multiply(new BigDecimal(100))
                    .intValue();

            // intValue rounds down to 0 when we are slightly more than 0
            progress = (progress == 0 && totalStudents
                    .subtract(remainingImages).intValue() > 0) ? 1 : progress;
            intent.putExtra(EXTRA_IMAGE_DOWNLOAD_PROGRESS, progress);
            service.sendBroadcast(intent);
        }
    }
}

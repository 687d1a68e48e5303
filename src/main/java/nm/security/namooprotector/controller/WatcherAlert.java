/*
 * Raises an alarm by flash or bell once a configured number of watch events has been counted. The
 * constructor reads watcherType and watcherTime from the "Security" prefs. For "bell" it prepares
 * a looping MediaPlayer and the AudioManager. For any other type it uses the camera torch, through
 * CameraManager on API 23 and above and the legacy Camera below that. Each onWatchEvent bumps a
 * counter; when the counter reaches watcherTime it resets and starts the chosen alert, which a
 * Handler switches off after 5 seconds. stopWatcher turns the alert off, releases the bell player
 * and cancels the pending switch-off.
 */
package nm.security.namooprotector.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;

import nm.security.namooprotector.R;

public class WatcherAlert {
    Context context;
    private String watcherType;
    private int watcherTime;
    /**
     * Counts the watch events seen since the last alert; it is reset to 0 each time an alert
     * fires.
     */
    private int counter;
    ActivationManager prefs;

    /**
     * The order matters: initFields creates prefs, which loadSettings reads, and loadSettings sets
     * watcherType, which initWatcherType needs.
     */
    public WatcherAlert(Context context) {
        this.context = context;
        initFields();
        loadSettings();
        initWatcherType();
    }

    //----------------------------Flash Torch ===============================================================
    private CameraManager cameraManager;
    /**
     * Toggles the torch on the first camera id listed. cameraManager is set by initWatcherType
     * only for the "flashM" type.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setTorch(boolean on) {
        try {
            String[] ids = cameraManager.getCameraIdList();
            cameraManager.setTorchMode(ids[0], on);
        } catch (CameraAccessException e) {
            Toast.makeText(context, context.getString(R.string.watcher_helper_java_exception_flash) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private  Camera camera;
    /**
     * Opening happens only while no camera is held, and closing only while one is, so repeated
     * calls with the same value do nothing.
     */
    private  void setFlashlight(boolean open){
        if(open && camera == null) {
            try {
                camera = Camera.open();
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            } catch (RuntimeException e) {
                Toast.makeText(context, context.getString(R.string.watcher_helper_java_exception_running_camera) + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }else if (!open && camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

//--------------------------------Bell Watcher===================================================================
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    /**
     * originalVolume is captured once in initWatcherType, so each bell stop restores the music
     * volume from construction time.
     */
    private int maxVolume, originalVolume;
    private  void initFields() {
        counter = 0;
        prefs = new ActivationManager(context);
    }

    /**
     * stop leaves the MediaPlayer in the stopped state, so prepare is called right away to allow a
     * later start.
     */
    private void setBell(boolean active) {
         if (active && (!mediaPlayer.isPlaying())){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
            mediaPlayer.start();
        }else if(!active && mediaPlayer.isPlaying()) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            mediaPlayer.stop();
            try {
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


//-----------------------------------------------------------------------------------------------------------
    private void loadSettings(){
        watcherType = prefs.getString("", "Security", "watcherType");
        watcherTime = prefs.getInt(0, "Security", "watcherTime");
        // An unset or zero watcherTime means an alert on every third event.
        if (watcherTime == 0)
            watcherTime = 3;
    }

    private void initWatcherType(){
            // Any value other than "bell", including the empty default, becomes a flash type
            // chosen by API level.
            if (watcherType.equals("bell")) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                mediaPlayer = MediaPlayer.create(context, R.raw.bell_watcher);
                mediaPlayer.setLooping(true);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            } else {
                if (Build.VERSION.SDK_INT>=23){
                    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                    watcherType = "flashM";
                }else
                    watcherType = "flash";
            }
    }
//--------------------------------------------------------------------------------------------------

    private Handler handler;
    private Runnable offRunnable;

    /**
     * Each start builds a new Handler on the calling thread's Looper and replaces handler and
     * offRunnable. As a result, stopWatcher can cancel only the most recent switch-off.
     */
    private void startTorchAlert() {
        setTorch(true);
        offRunnable = new Runnable() {
            @Override
            public void run() {
                setTorch(false);
            }
        };
        handler = new Handler();
        handler.postDelayed(offRunnable, 5000);
    }

    private void startFlashAlert() {
        setFlashlight(true);
        offRunnable = new Runnable() {
            @Override
            public void run() {
                setFlashlight(false);
            }
        };
        handler = new Handler();
        handler.postDelayed(offRunnable, 5000);
    }

    private void startBellAlert(){
        setBell(true);
        offRunnable = new Runnable() {
            @Override
            public void run() {
                setBell(false);
            }
        };
        handler = new Handler();
        handler.postDelayed(offRunnable, 5000);
    }

    /**
     * With watcherTime 3, calls one and two only count; call three resets the counter and starts
     * the alert.
     */
    public void onWatchEvent(){
        counter++;
        if (counter>=watcherTime) {
            counter = 0;
            if (watcherType.equals("flashM"))
                startTorchAlert();
            else if (watcherType.equals("flash"))
                startFlashAlert();
            else if (watcherType.equals("bell"))
                startBellAlert();
        }
    }

    public void stopWatcher(){
        if (watcherType.equals("flashM"))
            setTorch(false);
        else if (watcherType.equals("flash"))
            setFlashlight(false);
        else if (watcherType.equals("bell")) {
            // After release, mediaPlayer is null, so a bell watcher must not receive further
            // events.
            setBell(false);
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (handler!=null) {
            handler.removeCallbacks(offRunnable);
            handler = null;
        }
    }


}

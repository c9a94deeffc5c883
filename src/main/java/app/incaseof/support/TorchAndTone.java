/*
 * Drives the back camera's flash as a torch and plays a looping alarm tone, keeping all state in
 * static fields shared across the app. The camera is opened lazily from the first back-facing one
 * and held until releaseCamera, and torchOn tracks the flash mode last applied. Starting the tone
 * runs a thread that fills one second of samples, then posts to handler to build a static
 * AudioTrack on the alarm stream that loops with no end; stopping drops the thread reference and
 * releases the track. Every member is static, so callers never need an instance even though the
 * class extends Activity.
 */
package app.incaseof.support;

import android.app.Activity;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import java.util.List;

public class TorchAndTone extends Activity {

        /**
         * Set true only after torch mode is applied successfully in setTorch.
         */
        public static boolean torchOn = false;
        public static Camera camera;
        public static boolean tonePlaying = false;
        public static Thread toneThread;
        public static AudioTrack audioTrack;
        /**
         * One second of audio at 8000 Hz: 8000 samples become 16000 bytes, two per 16-bit sample.
         */
        public static final double[] toneSamples = new double[8000];
        public static final byte[] toneBytes = new byte[16000];
        /**
         * A no-argument Handler binds to the Looper of the thread that first loads this class, so
         * the posted track setup runs on that thread, and that thread must have a Looper.
         */
        public static Handler handler = new Handler();

        public TorchAndTone() {
        }

       /**
        * May open the back camera as a side effect and leaves it open; returns false when no
        * camera could be opened, when it lacks torch mode, or when reading its parameters throws.
        */
       public static boolean hasTorch() {
            if (camera == null) {
                openBackCamera();
            }
            boolean hastorch = false;
            if (camera!=null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters != null) {
                        List<String> flashModes = parameters.getSupportedFlashModes();
                        // Check if torch (flash) mode is supported
                        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            hastorch = true;
                        }
                    }
                } catch (Exception e) {
                    //ignore (hastorch declared false)
                }
            }
            return hastorch;
        }

        /**
         * The loop keeps scanning after a success, but the inner null check keeps only the first
         * back camera that opens; a camera that fails to open is printed and the next back-facing
         * one is tried.
         */
        public static void openBackCamera () {
            if (camera == null) {
                int numberOfCameras = Camera.getNumberOfCameras();
                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        if (camera == null) {
                            try {
                                camera = Camera.open(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        /**
         * The flash is switched off only when torchOn says it is lit, and an error in that step
         * still lets the camera be released and nulled, so the next call reopens it.
         */
        public static void releaseCamera() {
            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters != null) {
                        List<String> flashModes = parameters.getSupportedFlashModes();
                        // Check if torch (flash) mode is supported
                        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            if (torchOn) {
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                camera.setParameters(parameters);
                                camera.stopPreview();
                            }
                        }
                    }
                } catch (Exception e) {
                    //ignore
                }
                camera.release();
                camera = null;
            }
        }

        /**
         * The tone thread is never interrupted; only its reference is dropped, which makes a track
         * setup already posted by it see toneThread != worker and skip building a track.
         */
        public static void stopTone () {
            if (tonePlaying) {
                if (toneThread != null) {
                    if (toneThread.isAlive()) {
                    }
                    toneThread = null;
                }
                if (audioTrack != null) {
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.release();
                    audioTrack = null;
                }
            }
        }

        /**
         * Turning the torch on returns right after setting torchOn, and a flash-mode list without
         * torch returns with torchOn untouched; an exception also leaves it unchanged.
         */
        public static void setTorch(boolean torchstate) {

            if (camera==null)
                openBackCamera();

            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters != null) {
                        List<String> flashModes = parameters.getSupportedFlashModes();
                        // Check if camera flash exists
                        if (flashModes != null) {
                            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                if (torchstate) {
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    camera.setParameters(parameters);
                                    camera.startPreview();
                                    torchOn = true;
                                    return;
                                }
                                else {
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    camera.setParameters(parameters);
                                    camera.stopPreview();
                                }
                            }
                            else
                                return;
                        }
                    }
                    // Reached after switching the flash off, or when the parameters or the
                    // flash-mode list are null.
                    torchOn = false;
                } catch (Exception e) {
                    //ignore
                }
            }
            else
                torchOn = false;
        }

        /**
         * Stopping does the same teardown as stopTone but also clears tonePlaying, and it runs
         * even when no tone was playing.
         */
        public static void setTonePlaying(boolean playing) {
            if (!playing) {
                if (toneThread != null) {
                    if (toneThread.isAlive()) {
                    }
                    toneThread = null;
                }
                if (audioTrack != null) {
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.release();
                    audioTrack = null;
                }
                tonePlaying = false;
            }
            else {
                if (toneThread==null) {
                    toneThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // fill out the array
                            double freq = 440;
                            for (int i = 0; i < 8000; i++)
                            {
                                // freq grows by 0.01% per sample, so over 8000 samples it climbs
                                // from 440 Hz to about 440 × e^0.8 ≈ 979 Hz and never reaches the
                                // 1200 Hz reset within one buffer.
                                toneSamples[i] = Math.sin(2 * Math.PI * i * freq / 8000);
                                if (freq > 1200)
                                    freq = 440;
                                else
                                    freq = freq * 1.0001;

                            }
                            int idx = 0;
                            for (final double dVal : toneSamples) {
                                // scale to maximum amplitude
                                final short val = (short) ((dVal * 32767));
                                // in 16 bit wav PCM, first byte is the low order byte
                                toneBytes[idx++] = (byte) (val & 0x00ff);
                                toneBytes[idx++] = (byte) ((val & 0xff00) >>> 8);
                            }
                            final Thread worker = Thread.currentThread();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The null check keeps a second start from creating another
                                    // track while one exists; a stop since this start has dropped
                                    // the thread, and then no track is made.
                                    if (audioTrack == null && toneThread == worker) {
                                        audioTrack = new AudioTrack(AudioManager.STREAM_ALARM, 8000,
                                                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                                toneBytes.length, AudioTrack.MODE_STATIC);
                                        audioTrack.write(toneBytes, 0, toneBytes.length);
                                        // Loop points count frames, not bytes: 16000 bytes of
                                        // 16-bit mono give frames 0 to 8000, and a loop count of
                                        // -1 repeats without end.
                                        audioTrack.setLoopPoints(0, toneBytes.length / 2, -1);
                                        audioTrack.play();
                                    }
                                }
                            });
                        }
                    });
                    toneThread.start();
                }
                else {
                    // a thread starts only once; a finished one has already posted the track
                    if (toneThread.getState() == Thread.State.NEW)
                        toneThread.start();
                }
                // Set as soon as a thread is started, before the posted AudioTrack exists, so a
                // tone may be flagged as playing a moment before it is heard.
                tonePlaying = true;
            }

        }
    }

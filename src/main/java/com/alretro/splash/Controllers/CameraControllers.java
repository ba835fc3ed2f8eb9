/*
 * Drives the camera flash as a light, either held steadily on through a camera opened on the
 * calling thread or blinked in Morse timing by a background task that opens its own camera. One
 * shared instance is reached through getInstance. The pulse and pause lengths come from
 * MorseController. Starting a Morse run first stops any running one, and stopping waits until the
 * task has released its camera.
 */
package com.alretro.splash.Controllers;

import android.hardware.Camera;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class CameraControllers {

    /**
     * onPreExecute runs on the thread that calls execute, before doInBackground, so the task's
     * camera is open or marked failed by the time execute returns; the task owns it until
     * postExecute.
     */
    private class SOSTask extends AsyncTask<String, Void, Void>{

        /**
         * Volatile because it is set on the calling thread, cleared on the background thread and
         * polled from stopSOS through clear().
         */
        private volatile Camera _camera;
        private int _cameraID;
        /**
         * Checked between every step of doInBackground; set by terminate(), by a failed open, by
         * any exception and by postExecute.
         */
        private volatile boolean _terminate;
        /**
         * When true the text plays once; when false it repeats until terminated.
         */
        private boolean _isSimple;

        public SOSTask(int cameraID, boolean isSimple){
            super();
            _terminate = false;
            _isSimple = isSimple;
            _cameraID = cameraID;
        }

        public void terminate(){
            _terminate = true;
        }

        /**
         * True once the camera has been released, or if it never opened.
         */
        public boolean clear(){
            return _camera == null;
        }

        @Override
        protected void onPreExecute() {

            try {
                _camera = Camera.open(_cameraID);
                _camera.startPreview();
            }
            catch (Exception e){
                // With no camera and termination set, doInBackground skips the loop and
                // postExecute does nothing.
                _camera = null;
                _terminate = true;
            }
        }

        protected void on(){
            Camera.Parameters param = _camera.getParameters();
            param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            _camera.setParameters(param);
        }

        protected void off(){
            Camera.Parameters param = _camera.getParameters();
            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            _camera.setParameters(param);
        }

        /**
         * Without the "on" prefix AsyncTask never calls this; doInBackground calls it directly on
         * the background thread. Nulling the camera here is what lets clear() return true.
         */
        protected void postExecute(){
            if(_camera != null){
                off();
                _camera.release();
                _camera = null;
                _terminate = true;
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                if( params.length > 0 && !_terminate){
                    char[] buffer = params[0].toCharArray();
                    if(!_terminate) {
                        boolean infinity = true;
                        while (infinity && !_terminate){
                            // Reset on every pass, so simple mode leaves the loop after one pass
                            // of the text.
                            infinity = !_isSimple;
                            for (int i = 0; i < buffer.length && !_terminate; i++) {
                                // For 'S' this gives three 400 ms pulses, each followed by a 400
                                // ms gap. Characters other than a, o and s give an empty list, so
                                // they make neither light nor pause.
                                ArrayList<Integer> times = MorseController.getCharTimeOut(buffer[i]);
                                if(_terminate) break;
                                for (int j = 0; j < times.size() && !_terminate; j++) {
                                    on();
                                    if(_terminate) break;
                                    TimeUnit.MILLISECONDS.sleep(times.get(j));
                                    if(_terminate) break;
                                    off();
                                    if(_terminate) break;
                                    TimeUnit.MILLISECONDS.sleep(MorseController.betweenSignal());
                                    if(_terminate) break;
                                }
                                if(_terminate) break;
                            }
                            if(_terminate) break;
                            // A 1600 ms pause follows each full pass of the text, including the
                            // last one in simple mode.
                            TimeUnit.MILLISECONDS.sleep(MorseController.betweenTimeOut());
                        }
                    }

                }
            }
            catch (Exception e){
                // Any exception, including an interrupted sleep, ends the run, and postExecute
                // below still releases the camera.
                _terminate = true;
            }
            postExecute();
            return null;
        }

    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CameraControllers innerController = null;
    /**
     * Used only by the steady-light methods and kept separate from the task's camera.
     */
    private Camera innerCamera = null;
    private SOSTask _sosTask;

    public static CameraControllers getInstance(){
        if( innerController == null)
            innerController = new CameraControllers();
        return innerController;
    }

    /**
     * Returns the index of the first back-facing camera, or 0 when none is found.
     */
    public int cameraID(){
        int cameraId = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    private CameraControllers(){}

    public void stop(){
        stopSOS();
        hideSplash();
    }

    /**
     * Plays the text once and then releases the camera.
     */
    public void TorchMorse(String str){
        stopSOS();
        _sosTask = new SOSTask(cameraID(),true);
        _sosTask.execute(str);
    }

    public void showSplash(){
        initCamera();
        if( innerCamera != null) {
            Camera.Parameters params = innerCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            innerCamera.setParameters(params);
        }
    }

    public void hideSplash(){
        if( innerCamera != null) {
            Camera.Parameters params = innerCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            innerCamera.setParameters(params);
            // Releasing here means the next showSplash opens the camera again.
            releaseCamera();
        }
    }

    public void startSOS(){
        // A running task is stopped first, so its reference is never lost.
        stopSOS();
        _sosTask = new SOSTask(cameraID(),false);
        _sosTask.execute("SOS");
    }

    /**
     * Busy-waits on the calling thread until the task releases its camera. The task only notices
     * termination between steps, so a sleep in progress (up to 1600 ms) finishes first.
     */
    public void stopSOS(){
        if(_sosTask != null) {
            _sosTask.terminate();
            boolean status = _sosTask.clear();
            while (!status){
                status = _sosTask.clear();
            }
            _sosTask = null;
        }
    }

    /**
     * Opens only when no camera is held, so repeated calls reuse it; a failed open throws to the
     * caller.
     */
    public void initCamera(){
        if( innerCamera == null ){
            innerCamera = Camera.open(cameraID());
            innerCamera.startPreview();
        }
    }

    public void releaseCamera(){
        if(innerCamera != null){
            innerCamera.release();
            innerCamera = null;
        }
    }

}

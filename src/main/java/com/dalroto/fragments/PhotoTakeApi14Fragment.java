/*
 * Runs a capture screen for a diary photo on the android.hardware.Camera API. onViewCreated reads
 * the arguments and any preselected toe, and the toe button asks ToeSelectionActivity for a
 * choice, which onActivityResult records. The camera is opened and its preview attached in
 * onResume through setupCamera, then released in onPause, so it is held only while the fragment is
 * resumed. A capture is allowed only after a toe is chosen. SaveTempBitmap then writes the JPEG
 * bytes off the UI thread to a fixed temp file and passes the path and toe label to the
 * PhotoTakeListener.
 */
package com.dalroto.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.R;
import com.dalroto.activities.PhotoDiaryActivity;
import com.dalroto.activities.PhotoDiaryHCPActivity;
import com.dalroto.activities.PhotoDiaryTake;
import com.dalroto.activities.ToeSelectionActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PhotoTakeApi14Fragment extends Fragment {
    /**
     * Receives the absolute path of the saved temp JPEG, the mX and mY values, and the toe label
     * shown on the selection button.
     */
    public interface PhotoTakeListener {
        void onTake(String path, int mX, int mY, String toe_type);
    }

    private static final String TAG = "PhotoDiaryTake";

    private List<Camera.Size> mSupportedPreviewSizes;
    private List<Camera.Size> mSupportedPictureSizes;
    /**
     * Non-null only between a successful setupCamera and the next onPause.
     */
    private Camera mCamera;

    private ImageButton capture_btn;
    private TextView no_camera;
    private Button toe_select_btn;

    boolean isHCP;
    long content_id;

    String toe_type;
    /**
     * Gates the capture button; it becomes true from a preselected toe argument or from a
     * successful selection result.
     */
    boolean toe_selected;
    int mX, mY;

    ImageView ghost_iv;
    FrameLayout preview;

    /**
     * Holds the size chosen by getMaxPreviewSize and used as both preview and picture size; null
     * keeps the camera's current sizes.
     */
    private Camera.Size mPreviewSize;

    private CameraPreview mPreview;
    PhotoTakeApi14Fragment.PhotoTakeListener listener;

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_diary_take, null, false);
    }

    /**
     * Without a listener, a finished capture reaches the error toast instead of returning a path.
     */
    public void setListener(PhotoTakeApi14Fragment.PhotoTakeListener listener) {
        this.listener = listener;
    }

    @Override public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        toe_type = "";
        toe_selected = false;
        capture_btn = (ImageButton) view.findViewById(R.id.capture);
        no_camera = (TextView) view.findViewById(R.id.no_camera_tv);
        toe_select_btn = (Button) view.findViewById(R.id.toe_select_btn);
        ghost_iv = (ImageView) view.findViewById(R.id.ghost_iv);
        preview = (FrameLayout) view.findViewById(R.id.preview);
        // Only passed on to ToeSelectionActivity.
        isHCP = getArguments().getBoolean(PhotoDiaryHCPActivity.IS_HCP_EXTRA);
        content_id = getArguments().getLong(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID);
        toe_select_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ToeSelectionActivity.class);
                intent.putExtra(PhotoDiaryHCPActivity.IS_HCP_EXTRA, isHCP);
                // Started through the hosting activity, using TOE_SELECTION_REQUEST_CODE as the
                // request code.
                getActivity().startActivityForResult(intent, PhotoDiaryTake.TOE_SELECTION_REQUEST_CODE);
            }
        });

        // The argument must be present. An empty string means no toe is preselected and the button
        // keeps its default text.
        toe_type = getArguments().getString(PhotoDiaryTake.EXTRA_TOE_TYPE);
        if(!toe_type.equals("")){
            toe_selected = true;
            toe_select_btn.setText(toe_type);
            toe_select_btn.setTextSize(20);
        }
    }

    /**
     * Runs on every onResume, because onPause releases the camera and nulls mCamera.
     */
    private void setupCamera() {
        if(checkCameraHardware(getActivity())){
            mCamera = getCameraInstance();
        }
        if(mCamera != null) {
            mPreview = new CameraPreview(getActivity(), mCamera);
            mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            mSupportedPictureSizes = mCamera.getParameters().getSupportedPictureSizes();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // The preview view is added only when the camera reports preview sizes.
            if (mSupportedPreviewSizes != null) {
                mPreviewSize = getMaxPreviewSize(mSupportedPreviewSizes, mSupportedPictureSizes);
                preview.addView(mPreview);
            }

            // Re-enabled on each resume. The click disables it again before takePicture, so a
            // second tap cannot start another capture while one is in progress.
            capture_btn.setEnabled(true);
            capture_btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if(toe_selected) {
                        capture_btn.setEnabled(false);
                        // Only the JPEG callback is supplied; the shutter and raw callbacks are
                        // null.
                        mCamera.takePicture(null, null, mPicture);
                    }
                    else {
                        Toast.makeText(getActivity(), "Please Select a toe", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else {
            preview.setVisibility(View.INVISIBLE);
            no_camera.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only an OK result carrying the toe selection code updates the choice, so a cancelled
     * selection keeps the previous toe.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PhotoDiaryTake.TOE_SELECTION_REQUEST_CODE) {
                toe_type = data.getStringExtra(PhotoDiaryTake.EXTRA_TOE_TYPE);
                toe_select_btn.setText(toe_type);
                toe_select_btn.setTextSize(20);
                toe_selected = true;
            }
        }
    }

    /**
     * Opens camera id 0. Any failure yields null, which makes setupCamera show the no-camera text.
     */
    public Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(0);
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c;
    }

    @Override public void onResume() {
        super.onResume();
        setupCamera();
    }

    /**
     * Teardown order: drop the preview callback, detach the surface callback so the surface no
     * longer drives this camera, remove the view, then release. mCamera is nulled so the next
     * onResume opens a new instance.
     */
    @Override public void onPause() {
        super.onPause();
        if(mCamera != null){
            mCamera.setPreviewCallback(null);
            mPreview.getHolder().removeCallback(mPreview);
            preview.removeView(mPreview);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Builds a directory named after the content id inside the app's internal files dir, for
     * example id 42 gives 42-PhotoDiary/IMG_PhotoDiaryEntry_temp.jpg. Because the file name is
     * fixed, each capture overwrites the previous temp photo. Returns null if the directory cannot
     * be created.
     */
    private File getOutputMediaFile(){
        long content = getArguments().getLong(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID);
        File mediaStorageDir = new File(getActivity().getFilesDir(), String.valueOf(content) + "-PhotoDiary");
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_PhotoDiaryEntry_temp.jpg");
        return mediaFile;
    }

    /**
     * Hands the captured JPEG bytes to a background task instead of writing them inside the
     * callback.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            new SaveTempBitmap().execute(data);
        }
    };

    /**
     * Writes the bytes unchanged. The result is the file's absolute path, or null when the file
     * cannot be created or written.
     */
    public class SaveTempBitmap extends AsyncTask<byte[], Void, String> {
        ProgressDialog dialog;
        File pictureFile;

        /**
         * The indeterminate dialog covers the write and is dismissed in onPostExecute whatever the
         * outcome.
         */
        @Override protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Capturing Bitmap");
            dialog.setIndeterminate(true);
            dialog.show();
        }

        @Override protected String doInBackground(byte[]... params) {
            pictureFile = getOutputMediaFile();
            if (pictureFile == null){ return null; }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(pictureFile);
                fos.write(params[0]);
                fos.close();
            } catch (FileNotFoundException e) { Log.d(TAG, "File not found: " + e.getMessage());
                return null;
            }
            catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
                return null;
            }
            finally {
                if (fos != null) {
                    try { fos.close(); } catch (IOException e) { }
                }
            }
            return pictureFile.getAbsolutePath();
        }

        @Override protected void onPostExecute(String result) {
            dialog.dismiss();
            if(result != null && listener != null) {
                // The toe label is read from the button text, which was set to toe_type when the
                // toe was chosen.
                listener.onTake(result, mX, mY, toe_select_btn.getText().toString());
            }
            else {
                Toast.makeText(getActivity(), "File access error.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean checkCameraHardware(Context context) {
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Starts and restarts the camera preview in step with the lifecycle of its drawing surface.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;
        private Camera mCamera;

        public CameraPreview(Context context, Camera camera){
            super(context);
            mCamera = camera;
            // Rotates the preview by 90 degrees.
            mCamera.setDisplayOrientation(90);

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = getHolder();
            mHolder.addCallback(this);
            // Sets the legacy push-buffer surface type.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * Turns the torch on when the device reports a flash. Applies mPreviewSize to both preview
         * and picture so the capture matches what is shown.
         */
        @Override public void surfaceCreated(SurfaceHolder holder) {
            // The Surface has been created, now tell the camera where to draw the preview.
            try {
                Camera.Parameters params = mCamera.getParameters();
                if(getActivity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
                if (mPreviewSize != null) {
                    params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                    params.setPictureSize(mPreviewSize.width, mPreviewSize.height);
                }
                mCamera.setParameters(params);
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            }
            catch (IOException e) {
                Log.d(TAG, "Error setting camera preview: " + e.getMessage());
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {

        }

        /**
         * Preview size may only change while the preview is stopped, so the preview is stopped
         * first. Failures there are ignored, since no preview may be running yet.
         */
        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // start preview with new settings
            if (mHolder.getSurface() == null){ return; }
            try {
                mCamera.stopPreview();
            }
            catch (Exception e){ }

            try {
                Camera.Parameters params = mCamera.getParameters();
                if (mPreviewSize != null) {
                    params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                    params.setPictureSize(mPreviewSize.width, mPreviewSize.height);
                }
                mCamera.setParameters(params);
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception e){
                Log.d(TAG, "Error starting camera preview: " + e.getMessage());
            }
        }
    }

    /**
     * Orders the picture sizes so the larger height comes first, reversing the list in place if
     * needed. It then returns the first picture size that is also a preview size, comparing width
     * and height. For example, picture heights 480, 720 and 1080 are reversed to 1080, 720 and
     * 480. If preview sizes include 720 and 480 but not 1080, the 720 size is returned. Returns
     * null when nothing matches.
     */
    private Camera.Size getMaxPreviewSize(List<Camera.Size> previewSizes, List<Camera.Size> pictureSizes) {
        if (pictureSizes.get(0).height < pictureSizes.get(1).height) {
            Collections.reverse(pictureSizes);
        }
        for (Camera.Size option : pictureSizes) {
            for (Camera.Size option2 : previewSizes) {
                if (option.equals(option2)) {
                    return option;
                }
            }
        }
        return null;
    }
}

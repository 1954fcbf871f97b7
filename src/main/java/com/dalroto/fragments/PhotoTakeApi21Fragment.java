/*
 * Shows a live back-camera preview with the Camera2 API and saves a JPEG still when the capture
 * button is pressed. Each resume puts a new SurfaceView in the frame, and once its surface is
 * sized the holder callback picks a back-facing camera with a JPEG size that fits the screen,
 * builds a one-image ImageReader and opens the camera. The opened device gets a session over the
 * preview surface and the reader surface, and that session starts a repeating preview request. A
 * capture click sends a still request to the reader, whose listener hands the image to a
 * background task that writes it to a file and reports the path to the PhotoTakeListener. Pause
 * closes the session and the camera, and closes the reader when no save is running.
 */
package com.dalroto.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Size;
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
import android.widget.RelativeLayout;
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
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@TargetApi(21)
public class PhotoTakeApi21Fragment extends Fragment
{
    /**
     * Holds the SurfaceView that setupCamera swaps in on each resume.
     */
    FrameLayout frame;
    ImageView ghost_iv;
    /**
     * Progress dialog of the save in flight; while it shows, new images are ignored and onPause
     * leaves the reader open.
     */
    ProgressDialog dialog;
    boolean isHCP;
    /**
     * Read from the arguments; names the per-entry folder under the app's files directory where
     * each photo is written.
     */
    long content_id;

    /**
     * TOE requires a selected toe before capture; GENERIC hides the toe button and captures at
     * once; for any other value the capture button does nothing.
     */
    PhotoDiaryActivity.DiaryType diaryType;

    /** The identifier we use for this class when logging to the system console */
    static final String TAG = "PhotoTakeApi21";
    CameraManager mCameraManager;
    CameraDevice mCamera;
    SurfaceView mSurfaceView;
    /**
     * One-image JPEG reader made in surfaceChanged; its surface is the only target of still
     * captures.
     */
    ImageReader mCaptureBuffer;
    /**
     * Set when the session is configured and cleared on close or pause; while null, capture clicks
     * only log an error.
     */
    CameraCaptureSession mCaptureSession;
    PhotoTakeListener listener;
    /**
     * Read from the chosen camera's characteristics; when true the preview request turns the torch
     * on.
     */
    boolean flashAvailable = false;
    RelativeLayout captureBuffer;
    /**
     * Copied into each save task and passed on unchanged to onTake.
     */
    int mX;
    int mY;
    /**
     * Empty until a toe is chosen, either from the arguments or from the selection screen's
     * result; sent along with each photo.
     */
    String toe_type;
    Button toe_select_btn;
    /**
     * Gates capture for TOE diaries; set when toe_type arrives non-empty from the arguments or
     * from a successful selection result.
     */
    boolean toe_selected;

    /** Tracks the surface of our {@link #mSurfaceView} and opens the back camera once it is sized */
    final SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback()
    {
        // Null until a camera has been opened for the current surface; surfaceChanged checks it so
        // later size changes do not start a second camera search.
        private String mCameraId;

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            Log.i(TAG, "Surface created");

            /* We can't do all of our initialization until the preview resolution is set, so wait */
            mCameraId = null;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            Log.i(TAG, "Surface destroyed");

            // Drops the callback from this dead holder; setupCamera adds it to the next
            // SurfaceView's holder.
            holder.removeCallback(this);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            // Once mCameraId is set, later calls for the same surface skip the search entirely.
            if (mCameraId == null) {
                try {
                    // Walks the ids in the order the manager lists them and takes the first
                    // back-facing camera that yields a fitting JPEG size.
                    for (String id : mCameraManager.getCameraIdList()) {
                        CameraCharacteristics chars = mCameraManager.getCameraCharacteristics(id);
                        if (chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK)
                        {
                            Log.i(TAG, "Found a back-facing camera");
                            StreamConfigurationMap info = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            flashAvailable = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                            if (info != null) {
                                // Picks the first JPEG output size that fits the screen; as a side
                                // effect this also sets the capture area's bottom margin.
                                Size largestSize = getOptimalPreviewSize(Arrays.asList(info.getOutputSizes(ImageFormat.JPEG)));
                                if (largestSize != null) {
                                    Log.i(TAG, "Capture size: " + largestSize);
                                    // Holds at most one image, so a new still can only be read
                                    // once the save task closes the previous one.
                                    mCaptureBuffer = ImageReader.newInstance(largestSize.getWidth(), largestSize.getHeight(), ImageFormat.JPEG, /*maxImages*/1);
                                    // A null handler delivers images on the calling thread's
                                    // looper.
                                    mCaptureBuffer.setOnImageAvailableListener(mImageCaptureListener, null);
                                    // Width and height are exchanged for the surface, so a
                                    // 1920x1080 capture size gives a 1080x1920 surface, matching
                                    // the exchanged axes used when the size was fitted to the
                                    // display.
                                    mSurfaceView.getHolder().setFixedSize(largestSize.getHeight(), largestSize.getWidth());
                                    mCameraId = id;
                                    // Setup continues in mCameraStateCallback.onOpened; the null
                                    // handler again means the current thread's looper.
                                    mCameraManager.openCamera(mCameraId, mCameraStateCallback, null);
                                    // Returning here skips the not-found log below.
                                    return;
                                }
                            }
                        }
                    }
                } catch (CameraAccessException ex) {
                    Log.e(TAG, "Unable to list cameras", ex);
                }

                // Reached when no listed camera was back-facing with a fitting size, or when
                // listing failed.
                Log.e(TAG, "Didn't find any back-facing cameras");
            }
        }
    };

    /** Saves each captured {@link Image} in the background while showing a progress dialog */
    final ImageReader.OnImageAvailableListener mImageCaptureListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // The reader's one slot is held until the save before closes its image, so a shot
            // from a second quick tap is not taken.
            if (dialog != null && dialog.isShowing()) return;
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Capturing Bitmap");
            dialog.setIndeterminate(true);
            dialog.show();
            Image toSave = reader.acquireNextImage();

            // The activity goes in a WeakReference, and onPostExecute skips the listener call if
            // it has been collected.
            new CapturedImageSaverTask(dialog, listener, new WeakReference<Context>(getActivity()), mX, mY, toe_type, content_id).execute(toSave);
        }
    };

    /** Handles the resulting {@link CameraCaptureSession} state */
    final CameraCaptureSession.StateCallback mCaptureSessionListener = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session)
        {
            Log.i(TAG, "Finished configuring camera outputs");
            // Storing the session is what lets capture clicks go through.
            mCaptureSession = session;
            SurfaceHolder holder = mSurfaceView.getHolder();

            if (holder != null)
            {
                try {
                    // Build a request for preview footage
                    CaptureRequest.Builder requestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    if(flashAvailable){
                        // With flash present the torch stays lit for the whole preview.
                        requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                    }
                    // Only the preview surface is targeted here; the JPEG reader receives frames
                    // solely from capture().
                    requestBuilder.addTarget(holder.getSurface());
                    CaptureRequest previewRequest = requestBuilder.build();

                    try {
                        // Repeats until the session is closed or replaced; the null callback and
                        // handler mean no per-frame results are reported.
                        mCaptureSession.setRepeatingRequest(previewRequest, null, null);
                    } catch (CameraAccessException ex) {
                        Log.e(TAG, "Failed to make repeating preview request", ex);
                    }
                } catch (CameraAccessException ex) {
                    Log.e(TAG, "Failed to build preview request", ex);
                }
            }
            else {
                Log.e(TAG, "Holder didn't exist when trying to formulate preview request");
            }
        }

        @Override
        public void onClosed(CameraCaptureSession Session) {
            // Clearing it makes later capture clicks log an error instead of using a closed
            // session.
            mCaptureSession = null;
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            Log.e(TAG, "Configuration error on device '" + mCamera.getId());
        }
    };

    /** Receives the opened {@link CameraDevice}, and sets {@link #mCamera} accordingly */
    final CameraDevice.StateCallback mCameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera)
        {
            Log.i(TAG, "Successfully opened camera");
            // Kept so capture() can build still requests and onPause can close it.
            mCamera = camera;

            try {
                // Both surfaces are declared now because a request can only target surfaces
                // configured into its session.
                camera.createCaptureSession(
                        Arrays.asList(
                                // Render to our surface holder for previews
                                mSurfaceView.getHolder().getSurface(),
                                // Also render to our capture buffer for JPEG captures
                                mCaptureBuffer.getSurface()
                        ),
                        mCaptureSessionListener,
                        /*handler*/null
                );
            } catch (CameraAccessException ex) {
                Log.e(TAG, "Failed to create a capture session", ex);
            }
        }

        @Override
        public void onDisconnected(CameraDevice device)
        {
            Log.e(TAG, "Camera was disconnected");
        }

        @Override
        public void onError(CameraDevice device, int error)
        {
            Log.e(TAG, "State error on device '" + device.getId() + "': code " + error);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_diary_take, null, false);
    }

    public void setListener(PhotoTakeListener listener){
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        toe_selected = false;
        toe_type = "";
        frame = (FrameLayout) root.findViewById(R.id.preview);
        ghost_iv = (ImageView) root.findViewById(R.id.ghost_iv);
        content_id = getArguments().getLong(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID);
        isHCP = getArguments().getBoolean(PhotoDiaryHCPActivity.IS_HCP_EXTRA, false);
        captureBuffer = (RelativeLayout) root.findViewById(R.id.previewHolder);
        diaryType = (PhotoDiaryActivity.DiaryType) getArguments().getSerializable(PhotoDiaryActivity.EXTRA_DIARY_TYPE);
        ImageButton capture = (ImageButton) root.findViewById(R.id.capture);
        toe_select_btn = (Button)root.findViewById(R.id.toe_select_btn);
        toe_select_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ToeSelectionActivity.class);
                intent.putExtra(PhotoDiaryHCPActivity.IS_HCP_EXTRA, isHCP);
                // Started through the activity, so the result arrives at the activity's
                // onActivityResult; this fragment's onActivityResult sees it only if it is passed
                // on.
                getActivity().startActivityForResult(intent, PhotoDiaryTake.TOE_SELECTION_REQUEST_CODE);

            }
        });
        // The arguments must carry a toe string, possibly empty; a non-empty one counts as already
        // selected.
        toe_type = getArguments().getString(PhotoDiaryTake.EXTRA_TOE_TYPE);
        if (!toe_type.equals("")) {
            toe_selected = true;
            toe_select_btn.setText(toe_type);
            toe_select_btn.setTextSize(20);
        }

        // GENERIC diaries hide the toe button and its label; every other type shows them.
        int visibility = (diaryType == PhotoDiaryActivity.DiaryType.GENERIC)? View.GONE : View.VISIBLE;
        toe_select_btn.setVisibility(visibility);
        root.findViewById(R.id.textView8).setVisibility(visibility);

        capture.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // TOE needs a chosen toe and an open session; GENERIC needs only the
                        // session.
                        if(diaryType == PhotoDiaryActivity.DiaryType.TOE) {
                            if(toe_selected) {
                                if (mCaptureSession != null) {
                                    capture();
                                } else {
                                    Log.e(TAG, "User attempted to perform a capture outside our session");
                                }
                            }
                            else{
                                Toast.makeText(getActivity(), "Please Select a toe", Toast.LENGTH_SHORT).show();
                            }

                        }
                        else if(diaryType == PhotoDiaryActivity.DiaryType.GENERIC) {
                            if (mCaptureSession != null) {
                                capture();
                            } else {
                                Log.e(TAG, "User attempted to perform a capture outside our session");
                            }
                        }

                    }
                }
        );
    }

    /** Sends a {@link CaptureRequest} to take a still JPEG picture */
    private void capture()
    {
        // The still request targets only the reader, so its image arrives in mImageCaptureListener
        // while the repeating preview keeps running.
        try {
            // Build a request for a JPEG shot
            CaptureRequest.Builder requestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            requestBuilder.addTarget(mCaptureBuffer.getSurface());
            mCaptureSession.capture(requestBuilder.build(), null, null);
        } catch (CameraAccessException ex) {
            Log.e(TAG, "Failed to build actual capture request", ex);
        }
    }

    /** Sets up the pipeline to acquire a camera and open it */
    private void setupCamera()
    {
        // Runs on every resume and puts a fresh SurfaceView in the frame in place of the last
        // one. Its surface callbacks then open the camera.
        mCameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        frame.removeView(mSurfaceView);
        mSurfaceView = new SurfaceView(getActivity());
        mSurfaceView.getHolder().addCallback(mSurfaceHolderCallback);
        frame.addView(mSurfaceView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful toe selection updates the button and unlocks capture; a cancelled one
        // leaves the earlier choice.
        if (resultCode == Activity.RESULT_OK && requestCode == PhotoDiaryTake.TOE_SELECTION_REQUEST_CODE) {
            toe_type = data.getStringExtra(PhotoDiaryTake.EXTRA_TOE_TYPE);
            toe_select_btn.setText(toe_type);
            toe_select_btn.setTextSize(20);
            toe_selected = true;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilt on each resume because onPause closes the session and camera.
        setupCamera();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        try {
            mSurfaceView.getHolder().setFixedSize(0, 0);

            // The session is closed before the camera, and the finally block closes the camera
            // even if closing the session throws.
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
        }
        finally {
            if (mCamera != null) {
                mCamera.close();
                mCamera = null;
            }
        }

        if (mCaptureBuffer != null && (dialog == null || !dialog.isShowing())) {
            // The reader is closed but not cleared, unless a save still reads its image. The next
            // surfaceChanged builds a new one before the camera is reopened.
            mCaptureBuffer.close();
        }
    }
    @Override
    public void onDetach()
    {
        super.onDetach();

        // Closes the camera if onPause has not already done so.
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
    }

    /**
     * Picks the first size that fits on the display and sets the capture buffer's bottom margin to match.
     * @param sizes available output sizes
     * @return the chosen size, or null if none fits
     */
    private  Size getOptimalPreviewSize(List<Size> sizes) {


        // Screen size in pixels, as reported for the default display.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        if (sizes == null) return null;


        // Only the two ends are compared: if the last entry is taller than the first, the list is
        // reversed so the loop below meets the larger sizes first.
        if( sizes.get(0).getHeight() < sizes.get(sizes.size() - 1).getHeight() ) {
            Collections.reverse(sizes);
        }

        Size optimalSize = null;

        Iterator<Size> iterator = sizes.iterator();
        // Takes the first size, in list order, that fits the display with its axes exchanged, as
        // the surface shows it.
        while(iterator.hasNext()) {
            Size s = iterator.next();
            if( s.getHeight() <= size.x && s.getWidth() <= size.y ) {
                optimalSize = s;
                break;
            }
        }

        if (optimalSize == null) return null;

        // capturebuffer's margin bottom
        int bottom = size.y - optimalSize.getHeight();

        // calculate aspect ratio
        BigInteger u = BigInteger.valueOf(optimalSize.getHeight());
        BigInteger v = BigInteger.valueOf(optimalSize.getWidth());
        BigInteger gcd = v.gcd(u);
        v = v.divide(gcd);
        // m is the width term of the reduced aspect ratio; for 1920x1080 the gcd is 120, so m is
        // 16.
        int m = v.intValue();

        // set capturebuffer's margin bottom
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) captureBuffer.getLayoutParams();
        // The margin is the screen height left below the image, divided by m; a 1920-pixel-tall
        // screen with a 1920x1080 size gives bottom 840 and a margin of 840/16 = 52 after integer
        // division.
        layoutParams.setMargins(0, 0, 0, bottom / m);

        return optimalSize;
    }


    /**
     * Writes one captured JPEG to the entry's folder off the main thread, then reports the path
     * back on the main thread.
     */
    private static class CapturedImageSaverTask extends AsyncTask<Image, Void, String> {
            ProgressDialog dialog;
            PhotoTakeListener listener;
            WeakReference<Context> context;
            int mX;
            int mY;
            String toe_type;
            long content_id;
            public CapturedImageSaverTask(ProgressDialog dialog, PhotoTakeListener listener, WeakReference<Context> context, int mX, int mY, String toe_type, long content_id) {
                this.dialog = dialog;
                this.listener = listener;
                this.context = context;
                this.mX = mX;
                this.mY = mY;
                this.toe_type = toe_type;
                this.content_id = content_id;
            }


            @Override
            protected String doInBackground(Image... images) {
                // Only the first image passed in is used.
                Image toSave = images[0];
                File photo_output_file = null;
                try {

                    photo_output_file = getOutputMediaFile();

                    try(FileOutputStream slot = new FileOutputStream(photo_output_file)) {
                        Log.i(TAG, "Retrieved image is" + ((toSave.getFormat() == ImageFormat.JPEG) ? "" : "n't") + " a JPEG");

                        // A JPEG image has a single plane holding the compressed bytes, so they
                        // are copied out and written as they are.
                        ByteBuffer raw_data_buffer = toSave.getPlanes()[0].getBuffer();
                        Log.i(TAG, "Captured image size: " + toSave.getWidth() + "x" + toSave.getHeight());

                        byte[] copied = new byte[raw_data_buffer.remaining()];
                        raw_data_buffer.get(copied);
                        slot.write(copied);
                        // clear only resets position and limit; the image memory is released by
                        // close below.
                        raw_data_buffer.clear();
                    }
                    catch (FileNotFoundException error) {
                        Log.e(TAG, "Unable to open output file for writing", error);
                        return null;
                    } catch (IOException error) {
                        Log.e(TAG, "Failed to write the image to the output file", error);
                        return null;
                    }
                } finally {
                    // Closing the image on every path, failures included, frees the reader's only
                    // slot so the next capture can be delivered.
                    toSave.close();
                }

                // Reached only after a successful write, since both failure paths return null
                // above.
                return photo_output_file.getAbsolutePath();
            }

            @Override
            protected void onPostExecute(String s) {
                // The dialog is dismissed on every outcome, which lets the reader accept new
                // images again and lets onPause close it.
                dialog.dismiss();
                // A null path from a failed save, or a collected activity, skips the callback.
                if(listener != null && s != null && context.get() != null){
                    listener.onTake(s, mX, mY, toe_type);
                }

            }

            /**
             * The folder is named from the content id, e.g. 42-PhotoDiary under the app's private
             * files directory, and every save uses the same file name, so a new photo replaces the
             * last one for that entry; returns null if the folder cannot be made.
             */
            private File getOutputMediaFile() {
                File mediaStorageDir = new File(context.get().getFilesDir(),
                        String.valueOf(content_id)+"-PhotoDiary");

                if (!mediaStorageDir.exists()) {
                    if (!mediaStorageDir.mkdirs()) {
                        Log.d("MyCameraApp", "failed to create directory");
                        return null;
                    }
                }
                return new File(mediaStorageDir.getPath() + File.separator + "IMG_PhotoDiaryEntry_temp.jpg");

            }
    }

    /**
     * Called with the saved file's absolute path plus the position and toe values copied when the
     * shot was taken.
     */
    public interface PhotoTakeListener{
        void onTake(String path, int mX, int mY, String toe_type);
    }
}

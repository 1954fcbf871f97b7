/*
 * Shows a just-taken toe photo in a square, zoomable preview and turns its visible crop into an
 * encrypted photo-diary entry. For a regular user, one click on the save button overwrites the
 * photo with the crop, encrypts it in a background task and stores the entry with its diary. For
 * an HCP user, the same button walks four steps: save the crop and show four draggable handles,
 * hide them for painting, rate the painted area, then confirm the mark. Step flags, the mark field
 * and the saving task, which holds the built entry, carry state between these clicks.
 */
package com.dalroto.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.DrawingView;
import com.dalroto.KerydinAPINetworking;
import com.dalroto.R;
import com.dalroto.activities.PhotoDiaryActivity;
import com.dalroto.activities.PhotoDiaryHCPActivity;
import com.dalroto.activities.PhotoDiaryTake;
import com.dalroto.model.PhotoDiary;
import com.dalroto.model.PhotoDiaryEntry;
import com.dalroto.model.PhotoDiaryHCPPatient;
import com.dalroto.utils.EncryptionUtils;
import com.dalroto.utils.FileUtils;
import com.dalroto.utils.PhotoDiaryUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Reads all its inputs from the arguments bundle: the photo path, the HCP flag, the diary content
 * id, the toe type and, for HCP users, a patient id and an optional portal self link.
 * onViewCreated dereferences getArguments() directly, so the bundle must be set before the view is
 * created.
 */
public class PhotoDiaryToePreview extends Fragment {

    private static final String TAG = "PhotoDiaryToePreview";
    /**
     * True between onAttach and onDetach. savePhoto(File) shows its progress dialog only while
     * this is true, but it starts the save either way.
     */
    boolean inForeground;
    /**
     * Receives onKeep after a successful save and onRetake from the retake button. The save paths
     * check it for null before calling onKeep.
     */
    PhotoDiaryPreviewListener listener;
    ImageView preview_iv;
    /**
     * One button with two jobs, chosen by its current label. It reads retake_photo until the first
     * HCP save relabels it undo, after which a click clears the painted strokes.
     */
    Button retake_undo;
    /**
     * Drives every save step. For HCP users its label moves from keep to rate (second step) and
     * then to save (after rating).
     */
    Button save_rate;
    boolean isHCP;
    /**
     * Diary content id from the arguments; getLong yields 0 when the extra is missing. It is used
     * to find the PhotoDiary a regular user's entry belongs to.
     */
    long content_id;
    ImageView toe_outline_iv;
    RelativeLayout previewoverlay_rl;
    DrawingView drawingView;
    PhotoViewAttacher mAttacher;
    TextView title_tv;
    RelativeLayout main_content;
    RelativeLayout half_circle;
    TextView rating_tv;
    SeekBar rating_sb;
    /**
     * The three flags record how far the HCP flow has advanced. The save button checks them in
     * this order and each click sets at most one, so the steps cannot be skipped.
     */
    boolean hcp_saved_first;
    boolean hcp_saved_second;
    boolean hcp_rate;
    /**
     * Toe type from the arguments, shown in the title after rating.
     */
    String toe_type;
    /**
     * Shared by savePhoto(File) and hcpRate. Each of them replaces it with a new dialog before
     * showing it, so only the latest one can be dismissed through this field.
     */
    ProgressDialog dialog;
    /**
     * Involvement percentage that the seek bar listener writes. savePhoto passes its value at the
     * time of the first HCP save into the task, and markedDialog later overwrites the entry's mark
     * with whatever value it holds when the user confirms.
     */
    int mark;
    /**
     * Kept after execution so the later HCP steps can reach the entry it builds in the background.
     * It is null until the first save starts.
     */
    SavePhotoFilePrivate savePhotoFilePrivate;
    public void setListener(
            PhotoDiaryPreviewListener listener) {
        this.listener = listener;
    }

    /**
     * Full-size decoded photo. It is recycled as soon as its rotated version is on screen and is
     * not drawn from again.
     */
    Bitmap preview;
// toeoutline's layouts
    ImageView left_ball;
    ImageView right_ball;
    ImageView top_ball;
    ImageView bottom_ball;
    /**
     * The frame between the four handles. Its width and height decide whether a drag may shrink it
     * further.
     */
    RelativeLayout outline;
    /**
     * Stored so the touch listeners can change margins on the same objects and reapply them,
     * keeping all four handles consistent.
     */
    RelativeLayout.LayoutParams leftball_layoutparams;
    RelativeLayout.LayoutParams rightball_layoutparams;
    RelativeLayout.LayoutParams topball_layoutparams;
    RelativeLayout.LayoutParams bottomball_layoutparams;
    boolean isTouching;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout's root view gets no layout params from a parent while
        // inflating, and attachToRoot false leaves attaching to the fragment machinery.
        return inflater.inflate(R.layout.fragment_photo_diary_preview, null
                ,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Final because the save button's handler uses it. When it is null, no preview is decoded
        // and mAttacher stays null.
        final String photo_path = getArguments()
                .getString(PhotoDiaryActivity.EXTRA_PHOTO_PATH);
        retake_undo = (Button) view.findViewById(R.id.retake_btn);
        save_rate = (Button) view.findViewById(R.id.keep_btn);
        preview_iv = (ImageView) view.findViewById(R.id.preview_iv);
        toe_outline_iv = (ImageView)view.findViewById(R.id.toeoutline_iv);
        previewoverlay_rl = (RelativeLayout)view.findViewById(R.id.previewoverlay_rl);
        // Missing extra means a regular user.
        isHCP=
                getArguments().getBoolean(PhotoDiaryHCPActivity.IS_HCP_EXTRA, false);

        content_id = getArguments().getLong(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID);
        title_tv = (TextView) view.findViewById(R.id.title_tv);

        main_content = (RelativeLayout) view
                .findViewById(R.id.main_content);
        toe_type = getArguments().getString(PhotoDiaryTake.EXTRA_TOE_TYPE);

        // Runs after every layout pass of main_content and sets the overlay's height to its
        // current width, keeping it square. The listener stays registered, so later width changes
        // are followed too. The height is written into the existing params object and takes effect
        // on a later layout.
        main_content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                previewoverlay_rl
                        .getLayoutParams().height = previewoverlay_rl
                        .getWidth();
            }
        });

        // The HCP flow shows the outline drawable upside down.
        if (isHCP) {
            toe_outline_iv.setImageResource(R.drawable.toephotooutline_upsidedown);
        } else {
            toe_outline_iv.setImageResource(R.drawable.toephotooutline);
        }
        retake_undo.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label selects the action. The undo branch is reachable only after
                // hcpSaveFirst, which both relabels the button and assigns drawingView in
                // setupHCPToeOutline, so drawingView is set by then.
                if (retake_undo.getText().toString()
                        .equals(getString(R.string.retake_photo))) {
                    listener.onRetake(getArguments().getString(PhotoDiaryTake.EXTRA_TOE_TYPE));
                } else {
                    drawingView.clearDrawing();
                }
            }
        });
        save_rate.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each HCP click runs the first step whose flag is still false. Once all
                        // three are set, every further click reopens the confirm dialog.
                        if (isHCP) {
                            if (!hcp_saved_first) {

                                hcpSaveFirst(photo_path, view);
                            } else if (!hcp_saved_second) {
                                hcpSaveSecond();
                            } else if (!hcp_rate) {
                                hcpRate();
                            } else {
                                markedDialog().show();

                            }
                        } else {
                            // Regular users save in a single click, with no outline or rating.
                            savePhoto(photo_path);
                        }
                    }

                }
        );
        if (photo_path != null) {
            preview = BitmapFactory.decodeFile(photo_path);
            // The bitmap's pixel width is used for both sides, so the image view is a square as
            // wide as the photo.
            int width = preview.getWidth();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,width);
            // -1 is RelativeLayout.TRUE, which turns the centering rule on.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
            preview_iv.setLayoutParams(layoutParams);
            preview_iv.setImageBitmap(PhotoDiaryUtil.rotateBitmap90(preview));
            // Safe to recycle here because the view now shows the rotated bitmap and nothing else
            // in this class reads preview.
            preview.recycle();
            // true makes the preview zoomable. Both save paths later crop to the zoomed, visible
            // region through this attacher.
            mAttacher = new PhotoViewAttacher(preview_iv, true);
        }
    }

    /**
     * First HCP click. The outline image is hidden and undo stays disabled until there is painting
     * to undo. The handles are set up before the crop is saved, and the flag is set before either
     * step, so it is set even if the save catches an error.
     */
    private void hcpSaveFirst(final String photo_path, View view) {
        toe_outline_iv.setVisibility(View.INVISIBLE);
        retake_undo.setText(R.string.undo);
        retake_undo.setEnabled(false);
        hcp_saved_first = true;
        setupHCPToeOutline(view);
        savePhotoHCP(photo_path);
        title_tv.setText(R.string.move_dotted);

    }

    /**
     * Second HCP click. It hides the four handles, which fixes the outline, and shows drawingView
     * so the user can paint inside it. Undo becomes usable because strokes can now exist.
     */
    private void hcpSaveSecond() {
        save_rate.setText(R.string.alert_dialog_rate);
        hcp_saved_second = true;
        retake_undo.setEnabled(true);
        left_ball.setVisibility(View.INVISIBLE);
        right_ball.setVisibility(View.INVISIBLE);
        top_ball.setVisibility(View.INVISIBLE);
        bottom_ball.setVisibility(View.INVISIBLE);
        drawingView.setVisibility(View.VISIBLE);
        title_tv.setText(R.string.use_fingertip);
    }
    /**
     * Third HCP click. The step flag is set only after the entry check passes, so a click without
     * an entry leaves the flow on this step.
     */
    private void hcpRate() {
        // A photo that could not be saved has no entry to rate.
        if (savePhotoFilePrivate == null || savePhotoFilePrivate.entry == null) {
            return;
        }
        hcp_rate = true;
        dialog = new ProgressDialog(
                getActivity());
        dialog.setMessage("Rating");
        dialog.setIndeterminate(true);
        dialog.show();
        // HCPRate holds the drawing view only weakly. The callback below runs on the UI thread
        // once the percentage is ready.
        new HCPRate(new WeakReference<>(drawingView), new OnRateListener() {

            @Override
            public void onRate(String percentage) {
                // Painting is locked so the rated strokes cannot change before the mark is
                // confirmed.
                drawingView.setTouchable(false);
                half_circle.setVisibility(View.INVISIBLE);
                rating_tv.setVisibility(View.VISIBLE);
                rating_sb.setVisibility(View.VISIBLE);
                // The string comes from an int in HCPRate, so it parses cleanly. setProgress fires
                // the seek bar listener when the value changes: a rating of 37 sets mark to 37 and
                // relabels the text. If the new value equals the current progress, the listener
                // does not run and mark keeps its value.
                rating_sb.setProgress(Integer.valueOf(percentage));
                rating_tv.setText(getString(R.string.set_involvment) + ": "
                        + percentage + "%");
                retake_undo.setVisibility(View.GONE);
                save_rate.setText(R.string.save);
                main_content.setBackgroundColor(Color.BLACK);

                // The title becomes the toe type followed by the entry's capture date in MMM dd,
                // yyyy form.
                SimpleDateFormat con = new SimpleDateFormat(
                        "MMM dd, yyyy");

                title_tv.setText(toe_type
                        + " "
                        + con.format(savePhotoFilePrivate.entry.datestamp));


                // Dismissed last, after the whole result screen is set up.
                dialog.dismiss();
            }
        }).execute();
    }
    /**
     * Regular-user save. It overwrites the original photo file with the visible crop at JPEG
     * quality 100 and hands the same file to savePhoto(File) for encryption. If the stream cannot
     * be opened or written, the error is only printed and no entry is saved.
     */
    private void savePhoto(String photo_path) {
        try {
            File picture_file = new File(photo_path);
            OutputStream os = new BufferedOutputStream(
                    new FileOutputStream(picture_file));
            mAttacher.getVisibleRectangleBitmap().compress(
                    Bitmap.CompressFormat.JPEG, 100, os);
            os.close();
            savePhoto(picture_file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The HCP entry is only stored here, after confirmation, with the mark finally chosen. The
     * background save left it unsaved for HCP users. A portal photo's mark is sent to the photo's
     * self link instead (updatePhoto), and its list shows once the portal has it.
     */
    private AlertDialog.Builder markedDialog() {
        return new AlertDialog.Builder(getActivity()).setMessage(
                getString(R.string.mark_dialog_message, mark))
                .setTitle(R.string.delete_are_you_sure)
                .setNegativeButton(R.string.button_no,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining saves nothing. The next click on save opens the dialog
                                // again.
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.button_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                //save to database
                                savePhotoFilePrivate.entry.mark = mark;
                                String selflink = getArguments().getString(PhotoDiaryHCPActivity.PHOTO_SELF_LINK_EXTRA);
                                if (selflink != null) {
                                    // For a portal photo, the local encrypted file is deleted
                                    // before the request. File.delete reports failure only through
                                    // its return value, which is not checked.
                                    new File(savePhotoFilePrivate.entry.toe_image_file_path).delete();
                                    new KerydinAPINetworking(getActivity()).updatePhoto(mark, selflink, new KerydinAPINetworking.VolleyCallback() {
                                        @Override
                                        public void onSuccess() {
                                            if(listener!=null){
                                                listener.onKeep(getArguments().getString(PhotoDiaryTake.EXTRA_TOE_TYPE));
                                            }
                                        }

                                        @Override
                                        public void onFailure() {
                                            Toast.makeText(getActivity(), R.string.photo_portal_mark_not_sent, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    // Skips the local save so a portal photo is not stored in the
                                    // local database.
                                    return;
                                }
                                savePhotoFilePrivate.entry.save();

                                if(listener!=null){
                                    listener.onKeep(getArguments().getString(PhotoDiaryTake.EXTRA_TOE_TYPE));
                                }

                            }
                        });
    }
    /**
     * HCP crop. It squares the preview view, writes the visible crop over the photo file and shows
     * that crop in place of the zoomable image. The new attacher built with false stops zooming,
     * so the outline and painting stay fixed relative to the cropped photo. The file is then
     * passed on for encryption.
     */
    private void savePhotoHCP(String path) {
        try {
            File picture_file = new File(path);
            preview_iv.getLayoutParams().height = preview_iv
                    .getWidth();
            OutputStream os = new BufferedOutputStream(
                    new FileOutputStream(picture_file));

            Bitmap bitmap = mAttacher.getVisibleRectangleBitmap();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.close();
            preview_iv.setImageBitmap(bitmap);
            mAttacher = new PhotoViewAttacher(preview_iv, false);

            savePhoto(picture_file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        inForeground = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        inForeground = false;
    }

    /**
     * Builds a non-cancelable progress dialog and starts the background encryption. The
     * destination file is obtained here on the UI thread, and the task handles a null result. The
     * current mark, the arguments bundle and the context are passed to the task because it is
     * static and cannot reach the fragment.
     */
    private void savePhoto(File picture_file) {
        dialog =
                new ProgressDialog(getActivity());
        dialog.setMessage("Saving Photo Diary Entry...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        if (inForeground) {
            dialog.show();
        }
        savePhotoFilePrivate =new SavePhotoFilePrivate(dialog,isHCP,listener,content_id,getArguments(),FileUtils.getOutputMediaFile(getArguments().getLong(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID), getActivity()),mark,getContext());
        savePhotoFilePrivate
                .execute(picture_file);
    }
    /**
     * Implemented by the host, which decides what happens after a keep or retake for the given toe
     * type.
     */
    public interface PhotoDiaryPreviewListener {
        public void onKeep(String toeType);

        public void onRetake(String toeType);
    }

    /**
     * Static, so it keeps no reference to the fragment. It works only on the values passed in, and
     * the context is held weakly. The param passed to execute is the plain photo file; pictureFile
     * is the encrypted destination.
     */
    private static class SavePhotoFilePrivate extends AsyncTask<File,Void,File>{
        ProgressDialog dialog;
        boolean isHCP;
        /**
         * Built on the background thread, then read by onPostExecute and, for HCP users, by
         * hcpRate and markedDialog on the UI thread.
         */
        PhotoDiaryEntry entry;
        PhotoDiaryPreviewListener listener;
        long content_id ;
        Bundle arguments;
        File pictureFile;
        int mark;
        WeakReference<Context> context;
        public SavePhotoFilePrivate(ProgressDialog dialog,boolean isHCP,PhotoDiaryPreviewListener listener,long content_id,Bundle arguments,File pictureFile,int mark,Context context) {
            this.dialog=dialog;
            this.isHCP=isHCP;
            this.listener=listener;
            this.content_id=content_id;
            this.arguments=arguments;
            this.pictureFile=pictureFile;
            this.mark=mark;
            this.context = new WeakReference<Context>(context);
        }
        @Override
        protected File doInBackground(File... params) {
            return savePhotoPrivate(params[0]);
        }

        @Override
        protected void onPostExecute(File file) {
            // Dismissed whether or not it was shown, and whether or not the save worked.
            dialog.dismiss();
            // Only regular entries are saved here. HCP entries wait for markedDialog. A null file
            // means the save failed, so there is no entry save and no onKeep.
            if (!isHCP && file != null) {
                entry.save();
                if(listener!=null){
                    listener.onKeep(entry.toe_type);
                }
            }
        }

        /**
         * Runs on the background thread. It returns the encrypted destination on success and null
         * on any failure, including a missing destination file, so callers only need a null check.
         */
        private File savePhotoPrivate(File picture_file) {
            try{
                EncryptionUtils eu = new EncryptionUtils();
                if (pictureFile == null) {
                    Log.d(TAG, "Error creating media file, check storage permissions: ");
                    return null;
                }

                // Encrypts the plain photo into the destination file. The plain file is left where
                // it is.
                eu.encryptFile(picture_file, pictureFile);
                // Stamps the entry with the current time, the encrypted file's path and the toe
                // type from the arguments.
                entry = new PhotoDiaryEntry(
                        new Date(), pictureFile.getAbsolutePath(),
                        arguments.getString(PhotoDiaryTake.EXTRA_TOE_TYPE),0,0);
                if(isHCP){
                    // HCP entries are tied to the patient whose id came in the arguments and take
                    // the mark passed at construction.
                    PhotoDiaryHCPPatient patient =
                            PhotoDiaryHCPPatient.findById(PhotoDiaryHCPPatient.class,arguments
                                    .getLong(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA));
                    entry.patient = patient;
                    entry.mark = mark;

                }else{

                    // Regular entries are tied to the diary with this content id.
                    entry.photodiary = PhotoDiary
                            .findByContentId(content_id, context.get());
                }
                return pictureFile;
            }catch (FileNotFoundException e){
                e.printStackTrace();
                return null;
            }catch (IOException e){
                e.printStackTrace();
                return null;
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }
    }

    public interface OnRateListener{
        /**
         * Receives the whole-number percentage as a decimal string.
         */
        public void onRate(String rate);
    }
    /**
     * Static, with a weak reference to the view, so a pending rating keeps neither the fragment
     * nor the view alive.
     */
    private  static class HCPRate extends AsyncTask<Void,Void,String>{

        WeakReference<DrawingView> _drawingView;
        OnRateListener listener;
        Bitmap cacheCopy;
        public  HCPRate(WeakReference<DrawingView> drawingView,OnRateListener listener){
            this._drawingView = drawingView;
            this.listener= listener;
        }
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so the drawing cache is copied there. The
            // background step then reads a stable, immutable ARGB_8888 bitmap while the view may
            // redraw.
            cacheCopy = _drawingView.get().getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        protected String doInBackground(Void... params) {
            // rate already rounds to a whole number, so the int cast only drops the trailing .0.
            return String.valueOf((int) rate());
        }

        @Override
        protected void onPostExecute(String s) {
            // If the view has been collected, the result is dropped and the callback does not run.
            if(_drawingView.get() != null){
                if(listener != null){
                    listener.onRate(s);
                }


            }
        }

        // percentage of the counted area that is not left transparent;
        // pixels above the center line outside the half ellipse are skipped
        private float rate() {
            // This reads a copy of the drawing cache that setupHCPToeOutline enabled, taken on the
            // UI thread. The view is only read here; its strokes are not changed.
            DrawingView dv = _drawingView.get();
            // Pixels are tested against the view's own center and half sizes; the half sizes use
            // integer division, e.g. a width of 401 gives 200.
            Bitmap bitmap = cacheCopy;
            float white = 0;
            float all = 0;
            int width = bitmap.getWidth();

            int height = bitmap.getHeight();
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {

                    // A transparent pixel counts as unpainted only when it also lies in the
                    // counted area.
                    if (bitmap.getPixel(x, y) == Color.TRANSPARENT) {
                        // Example with a 400 by 400 view centered at (200, 200). Pixel (10, 10)
                        // lies above the center and gives 190²/200² + 190²/200² = 1.805, which is
                        // at least 1, so it is skipped. Pixel (200, 50) gives 0 + 150²/200² =
                        // 0.5625, so it is counted.
                        if (!(y < dv.getYcenter() &&

                                (Math.pow((x - dv.getXcenter()), 2)


                                        / Math.pow(dv.getWidth() / 2, 2) + Math.pow((y - dv.getYcenter()), 2)


                                        / Math.pow(dv.getHeight() / 2, 2) >= 1))) {
                            white++;
                        }
                    }
                    // The same test as above, without the transparency check, so all counts every
                    // pixel in the area.
                    if (!(y < dv.getYcenter() &&

                            (Math.pow((x - dv.getXcenter()), 2)


                                    / Math.pow(dv.getWidth() / 2, 2) + Math.pow((y - dv.getYcenter()), 2)


                                    / Math.pow(dv.getHeight() / 2, 2) >= 1))) {
                        all++;
                    }
                }
            }
            // Example: 250 unpainted pixels out of 1000 counted gives 100 - 25 = 75. If nothing
            // were counted, white/all would be NaN, and Math.round returns 0 for it.
            return Math.round(100 - (white / all) * 100);
        }

    }
    /**
     * Called once per fragment from hcpSaveFirst, because the first-step flag blocks a second
     * call. It reveals the half-circle guide, styles the painting, enables the drawing cache that
     * HCPRate copies, wires the seek bar and places the four handles with their drag listeners.
     */
    private void setupHCPToeOutline(View view) {
        half_circle = (RelativeLayout) view
                .findViewById(R.id.half_circle);
        ClipDrawable drawable = (ClipDrawable) half_circle
                .getBackground();
        // A ClipDrawable shows more as its level rises toward 10000. Adding 5000 to a level of 0
        // reveals half of the background.
        drawable.setLevel(drawable.getLevel() + 5000);
        LinearLayout half_square = (LinearLayout) view
                .findViewById(R.id.half_square);

        ClipDrawable squaredrawable = (ClipDrawable) half_square
                .getBackground();
        squaredrawable.setLevel(squaredrawable.getLevel() + 5000);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Strokes are 25 pixels wide with round ends and joins, painted in cyan; transparent
        // pixels count as unpainted in rate.
        paint.setStrokeWidth(25);
        Paint emptypaint = new Paint();
        emptypaint.setAntiAlias(true);
        emptypaint.setDither(true);
        emptypaint.setColor(Color.TRANSPARENT);
        emptypaint.setStyle(Paint.Style.STROKE);
        emptypaint.setStrokeJoin(Paint.Join.ROUND);
        emptypaint.setStrokeCap(Paint.Cap.ROUND);
        emptypaint.setStrokeWidth(25);
        drawingView = (DrawingView) view.findViewById(R.id.drawview);
        drawingView.setmPaint(paint);

        // HCPRate reads getDrawingCache, which relies on this being on.
        drawingView.setDrawingCacheEnabled(true);
        drawingView.setTouchable(true);
        DisplayMetrics metrics = new DisplayMetrics();

        getActivity().getWindowManager()
                .getDefaultDisplay().getMetrics(metrics);
        // The screen width in pixels, used below to place the top and bottom handles.
        int maxwidth = metrics.widthPixels;
        left_ball = (ImageView) view.findViewById(R.id.left_ball);
        right_ball = (ImageView) view.findViewById(R.id.right_ball);
        top_ball = (ImageView) view.findViewById(R.id.top_ball);
        bottom_ball = (ImageView) view.findViewById(R.id.bottom_ball);
        rating_sb = (SeekBar) view.findViewById(R.id.rating_sb);
        outline = (RelativeLayout) view.findViewById(R.id.outline);
        rating_tv = (TextView) view.findViewById(R.id.rating_tv);

        rating_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int mark, boolean fromUser) {
                rating_tv.setText(getString(R.string.set_involvment) + " "
                        + String.valueOf(mark) + "%");
                // The parameter shadows the field, so the field is assigned through the outer
                // instance.
                PhotoDiaryToePreview.this.mark = mark;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        left_ball.setVisibility(View.VISIBLE);
        right_ball.setVisibility(View.VISIBLE);
        top_ball.setVisibility(View.VISIBLE);
        bottom_ball.setVisibility(View.VISIBLE);

        outline.setVisibility(View.VISIBLE);
        leftball_layoutparams = (RelativeLayout.LayoutParams) left_ball
                .getLayoutParams();
        rightball_layoutparams = (RelativeLayout.LayoutParams) right_ball
                .getLayoutParams();
        topball_layoutparams = (RelativeLayout.LayoutParams) top_ball.getLayoutParams();
        bottomball_layoutparams = (RelativeLayout.LayoutParams) bottom_ball
                .getLayoutParams();
        // The top and bottom handles start a third of the screen width from the left, e.g. 360
        // pixels on a 1080-pixel-wide screen.
        topball_layoutparams.setMargins(
                (int) (maxwidth / 3), topball_layoutparams.topMargin,
                topball_layoutparams.rightMargin,
                topball_layoutparams.bottomMargin);
        top_ball.setLayoutParams(topball_layoutparams);
        bottomball_layoutparams.setMargins(
                (int) (maxwidth / 3), bottomball_layoutparams.topMargin,
                bottomball_layoutparams.rightMargin,
                bottomball_layoutparams.bottomMargin);
        bottom_ball.setLayoutParams(bottomball_layoutparams);
        // The side handles move down by a third of the overlay's current height, added to the
        // margin they already have.
        leftball_layoutparams
                .setMargins(leftball_layoutparams.leftMargin,
                        leftball_layoutparams.topMargin
                                + (previewoverlay_rl.getHeight() / 3),
                        leftball_layoutparams.rightMargin,
                        leftball_layoutparams.bottomMargin);
        left_ball.setLayoutParams(leftball_layoutparams);
        rightball_layoutparams
                .setMargins(rightball_layoutparams.leftMargin,
                        rightball_layoutparams.topMargin
                                + (previewoverlay_rl.getHeight() / 3),
                        rightball_layoutparams.rightMargin,
                        rightball_layoutparams.bottomMargin);
        right_ball.setLayoutParams(rightball_layoutparams);
        RelativeLayout.LayoutParams outlineparams = (RelativeLayout.LayoutParams) outline
                .getLayoutParams();
        // Insets the outline by half of each handle's size on its side.
        outlineparams.setMargins(left_ball.getWidth() / 2,
                top_ball.getHeight() / 2, right_ball.getWidth() / 2,
                bottom_ball.getHeight() / 2);
        // Start values for the center fields. The drag listeners refresh them after each applied
        // move.
        currentxleftcenter = outline.getWidth() / 2;
        currentxrightcenter = outline.getWidth() / 2;
        currentybottomcenter = outline.getHeight() / 2;
        currentytopcenter = outline.getHeight() / 2;
        bottom_ball.setOnTouchListener(bottomlistener);
        top_ball.setOnTouchListener(toplistener);
        right_ball.setOnTouchListener(rightlistener);
        left_ball.setOnTouchListener(leftlistener);
    }

    int currentxleft;
    int currentxleftcenter;
    int currentxrightcenter;
    int currentxright;
    int currentytop;
    int currentytopcenter;
    int currentybottom;

    int currentybottomcenter;
    int changeleft;
    int changetop;
    int changebottom;
    int changeright;
    /**
     * Each handle listener keeps the last raw position it applied. A move that is blocked does not
     * update it, so the next move's delta is measured from the last applied position. Returning
     * true consumes every event, which is what keeps ACTION_MOVE events coming after ACTION_DOWN.
     */
    private View.OnTouchListener leftlistener = new View.OnTouchListener() {


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // 0
                    isTouching = true;
                    currentxleft = (int) event.getRawX();

                    break;
                case MotionEvent.ACTION_MOVE: // 2
                    // horizontal drag distance since the last move event
                    changeleft =currentxleft
                            - (int) event.getRawX();
                    // Shrinking is allowed only while the outline is wider than two handle widths.
                    // Growing, where the finger moves left and the change is positive, is always
                    // allowed.
                    if (outline.getWidth() > (top_ball.getWidth() * 2)
                            || changeleft >0) {
                        // The new left margin must stay above 0, so the handle cannot leave the
                        // preview's left edge.
                        if (leftball_layoutparams.leftMargin
                                - changeleft  > 0) {
                            leftball_layoutparams.setMargins(
                                    leftball_layoutparams.leftMargin
                                            - changeleft ,
                                    leftball_layoutparams.topMargin,
                                    leftball_layoutparams.rightMargin,
                                    leftball_layoutparams.bottomMargin);
                            // Aligning to the preview's left edge makes the margin measure the
                            // distance from that edge.
                            leftball_layoutparams.addRule(RelativeLayout.ALIGN_LEFT,
                                    R.id.preview_iv);
                           left_ball
                                    .setLayoutParams(leftball_layoutparams);
                            // The top and bottom handles follow by half the change so they stay
                            // between the two side handles. Example: the finger moves from raw x
                            // 300 to 290, so changeleft is 10, the left margin drops by 10 and the
                            // top and bottom margins drop by 5. Integer division means a change of
                            // 7 moves them by 3.
                            topball_layoutparams.setMargins(
                                    topball_layoutparams.leftMargin-changeleft/2,
                                    topball_layoutparams.topMargin,
                                    topball_layoutparams.rightMargin,
                                    topball_layoutparams.bottomMargin);
                            bottomball_layoutparams.setMargins(
                                    bottomball_layoutparams.leftMargin-changeleft/2,
                                    bottomball_layoutparams.topMargin,
                                    bottomball_layoutparams.rightMargin,
                                    bottomball_layoutparams.bottomMargin);

                            top_ball.setLayoutParams(topball_layoutparams);
                            bottom_ball
                                    .setLayoutParams(bottomball_layoutparams);
                            currentxleft = (int) event.getRawX();
                            currentxrightcenter = outline.getWidth() / 2;
                        }

                    }

                    break;
                case MotionEvent.ACTION_UP: // 1
                    break;
            }
            return true;
        }
    };
    private View.OnTouchListener toplistener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // 0

                    isTouching = true;
                    currentytop = (int) event.getRawY();

                    break;
                case MotionEvent.ACTION_MOVE: // 2
                    changetop = currentytop
                            - (int) event.getRawY();
                    // The height gate reuses the top handle's width as the handle size. An upward
                    // drag, with a positive change, grows the outline and is always allowed.
                    if (outline.getHeight() > (top_ball.getWidth() * 2)
                            || changetop >0) {
                        if (topball_layoutparams.topMargin
                                - changetop > 0) {
                            topball_layoutparams.setMargins(topball_layoutparams.leftMargin,
                                    topball_layoutparams.topMargin
                                            - changetop,
                                    topball_layoutparams.rightMargin,
                                    topball_layoutparams.bottomMargin);
                            topball_layoutparams
                                    .addRule(RelativeLayout.ALIGN_TOP,
                                            R.id.preview_iv);
                            top_ball.setLayoutParams(topball_layoutparams);
                            // The side handles move up by half the change to stay centered
                            // vertically.
                            leftball_layoutparams.setMargins(leftball_layoutparams.leftMargin,
                                    leftball_layoutparams.topMargin
                                            -changetop/2,
                                    leftball_layoutparams.rightMargin,
                                    leftball_layoutparams.bottomMargin);
                            rightball_layoutparams.setMargins(rightball_layoutparams.leftMargin,
                                    rightball_layoutparams.topMargin
                                            -changetop/2,
                                    rightball_layoutparams.rightMargin,
                                    rightball_layoutparams.bottomMargin);
                           left_ball.setLayoutParams(leftball_layoutparams);
                            right_ball
                                    .setLayoutParams(rightball_layoutparams);
                            currentytop = (int) event.getRawY();
                            currentytopcenter = outline.getHeight() / 2;
                        }

                    }

                    break;
                case MotionEvent.ACTION_UP: // 1
                    break;
            }
            return true;
        }
    };
    private View.OnTouchListener bottomlistener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // 0
                    isTouching = true;
                    currentybottom = (int) event.getRawY();

                    break;
                case MotionEvent.ACTION_MOVE: // 2
                    // Moving the finger down gives a negative change, which lowers the bottom
                    // margin and moves the handle outward. That direction is always allowed, and
                    // the margin must stay above 0.
                    changebottom = currentybottom
                            - (int) event.getRawY();
                    if (outline.getHeight() > (top_ball.getWidth() * 2)
                            || changebottom
                            < 0) {
                        if (bottomball_layoutparams.bottomMargin
                                + changebottom
                                > 0) {
                            bottomball_layoutparams.setMargins(
                                    bottomball_layoutparams.leftMargin,
                                    bottomball_layoutparams.topMargin,
                                    bottomball_layoutparams.rightMargin,
                                    bottomball_layoutparams.bottomMargin
                                            + changebottom);
                            bottomball_layoutparams
                                    .addRule(RelativeLayout.ALIGN_BOTTOM,
                                            R.id.preview_iv);
                            bottom_ball.setLayoutParams(bottomball_layoutparams);
                            // Subtracting half of a negative change raises the side handles' top
                            // margins. Example: a 20-pixel drag down moves them down by 10.
                            leftball_layoutparams.setMargins(leftball_layoutparams.leftMargin,
                                    leftball_layoutparams.topMargin
                                            -changebottom/2,
                                    leftball_layoutparams.rightMargin,
                                    leftball_layoutparams.bottomMargin);
                            rightball_layoutparams.setMargins(rightball_layoutparams.leftMargin,
                                    rightball_layoutparams.topMargin
                                            -changebottom/2,
                                    rightball_layoutparams.rightMargin,
                                    rightball_layoutparams.bottomMargin);
                            left_ball.setLayoutParams(leftball_layoutparams);
                           right_ball.setLayoutParams(rightball_layoutparams);
                            currentybottom = (int) event.getRawY();
                            currentybottomcenter = outline.getHeight() / 2;
                        }

                    }

                    break;
                case MotionEvent.ACTION_UP: // 1
                    break;
            }
            return true;
        }
    };
    private View.OnTouchListener rightlistener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // 0
                    isTouching = true;
                    currentxright = (int) event.getRawX();

                    break;
                case MotionEvent.ACTION_MOVE: // 2
                    // Moving the finger right gives a negative change, which lowers the right
                    // margin and grows the outline.
                    changeright = currentxright
                            - (int) event.getRawX();
                    if (outline.getWidth() > (top_ball.getWidth() * 2)
                            || changeright < 0) {
                        if (rightball_layoutparams.rightMargin
                                + changeright >
                                0) {
                            rightball_layoutparams.setMargins(
                                    rightball_layoutparams.leftMargin,
                                    rightball_layoutparams.topMargin,
                                    rightball_layoutparams.rightMargin
                                            + changeright,
                                    rightball_layoutparams.bottomMargin);
                            rightball_layoutparams
                                    .addRule(RelativeLayout.ALIGN_RIGHT,
                                            R.id.preview_iv);
                            right_ball
                                    .setLayoutParams(rightball_layoutparams);
                            // Subtracting half of a negative change shifts the top and bottom
                            // handles right. Example: a 10-pixel drag right moves them by 5.
                            topball_layoutparams.setMargins(
                                    topball_layoutparams.leftMargin-changeright/2,
                                    topball_layoutparams.topMargin,
                                    topball_layoutparams.rightMargin,
                                    topball_layoutparams.bottomMargin);
                            bottomball_layoutparams.setMargins(
                                    bottomball_layoutparams.leftMargin-changeright/2,
                                    bottomball_layoutparams.topMargin,
                                    bottomball_layoutparams.rightMargin,
                                    bottomball_layoutparams.bottomMargin);

                            top_ball.setLayoutParams(topball_layoutparams);
                            bottom_ball
                                    .setLayoutParams(bottomball_layoutparams);
                            currentxright = (int) event.getRawX();
                            currentxrightcenter = outline.getWidth() / 2;
                        }

                    }

                    break;
                case MotionEvent.ACTION_UP: // 1
                    break;
            }
            return true;
        }
    };
}

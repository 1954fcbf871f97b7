/*
 * Binds a list of photo diary entries to square photo cells in a RecyclerView, each with a
 * timestamp caption and a photo loaded off the main thread. For each bind it picks a file path,
 * clears the cell, and starts a GetPhotoToDisplayTask. That task's callback fills the image and
 * wires tap and long-press to the PhotoTapListener given through setListener. A fresh token stored
 * as the image view's tag ties each callback to the bind that started it, so results that arrive
 * for a recycled cell are dropped. A one-shot layout listener then sets the photo's height to its
 * measured width.
 */
package com.dalroto.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalroto.GetPhotoToDisplayTask;
import com.dalroto.R;
import com.dalroto.interfaces.OnGetPhotoListener;
import com.dalroto.model.PhotoDiaryEntry;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PhotoDiaryAdapter extends RecyclerView.Adapter<PhotoDiaryAdapter.ViewHolder> {

    /**
     * Used when an entry has no toe type: month, day, year and 12-hour time with an AM/PM marker,
     * always in US form.
     */
    private SimpleDateFormat fullDateFormat =
            new SimpleDateFormat("M/dd/yyyy, hh:mm a", Locale.US);

    /**
     * Date-only pattern shown after the toe type.
     */
    private SimpleDateFormat simpleFormat =
            new SimpleDateFormat("MMM dd, yyyy");

    /**
     * May stay null; taps and long-presses then do nothing.
     */
    PhotoTapListener listener;
    private ArrayList<PhotoDiaryEntry> mDataset;
    long content_id;
    Context mContext;
    boolean isHCP;

    public PhotoDiaryAdapter(ArrayList<PhotoDiaryEntry> mDataset, Context mContext
            , long content_id, boolean isHCP){
        this.mDataset = mDataset;
        this.mContext = mContext;
        this.content_id = content_id;
        this.isHCP = isHCP;
    }

    public void setListener(PhotoTapListener listener){
        this.listener = listener;
    }

    @Override
    public PhotoDiaryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_photo_diary, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        PhotoDiaryEntry entry = mDataset.get(position);
        // An entry with a null toe type shows the full date and time. Otherwise the toe type is
        // printed, then a space, then the date in MMM dd, yyyy form.
        if (entry.toe_type == null)
            holder.timestamp_tv.setText(fullDateFormat.format(entry.datestamp));
        else
            holder.timestamp_tv.setText(String.format("%s %s",
                    entry.toe_type, simpleFormat.format(entry.datestamp)));

        // Without a stored file path, fall back to the entry's photo URL as the file location.
            File imageFile = null;
            if (entry.toe_image_file_path == null)
                imageFile = new File(entry.getPhotoURL());
            else
                imageFile = new File(entry.toe_image_file_path);
        // If no file exists at the path, no load starts. The cell is cleared first so nothing
        // from an earlier binding remains.
        final Object bindToken = new Object();
        // Each bind makes a new object, so only reference identity with this tag matters, never
        // its contents.
        holder.toe_photo.setTag(bindToken);
        holder.toe_photo.setImageDrawable(null);
        holder.toe_photo.setOnClickListener(null);
        holder.toe_photo.setOnLongClickListener(null);
        holder.pb.setVisibility(View.VISIBLE);
        if (imageFile.exists()) {
            // The task holds the context only weakly and reports the decoded bitmap through
            // onGetPhoto.
            GetPhotoToDisplayTask getPhoto = new GetPhotoToDisplayTask( new WeakReference<Context>(mContext), position, new OnGetPhotoListener(){

                @Override
                public void onGetPhoto(Bitmap toe_photo_bm, int position_param) {
                    // A different tag means the holder was rebound after this load began, so the
                    // bitmap belongs to another entry and is ignored.
                    if (holder.toe_photo.getTag() != bindToken)
                        return;
                    // A null bitmap leaves the cell empty, with its progress bar still showing and
                    // no listeners attached.
                    if (toe_photo_bm != null) {
                        holder.toe_photo.setVisibility( View.VISIBLE );
                        holder.toe_photo.setImageBitmap(toe_photo_bm);
                        holder.pb.setVisibility(View.INVISIBLE);
                        // Listeners are attached only once the photo is shown, so a cell still
                        // loading cannot be tapped or deleted.
                        holder.toe_photo.setOnLongClickListener(new View.OnLongClickListener(){
                            @Override
                            public boolean onLongClick(View view) {
                                if (listener!=null)
                                    listener.onDelete( position );
                                // Returning true consumes the long press, so no ordinary click
                                // fires afterwards.
                                return true;
                            }
                        });
                        // Both listeners report the position captured when this holder was bound.
                        holder.toe_photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener!=null)
                                    listener.onTap( position );

                            }
                        });
                    }
                }
            });
                getPhoto.execute( imageFile.getAbsolutePath() );
        }

        // Keep the photo square once its width is known.
        holder.toe_photo.getViewTreeObserver().addOnGlobalLayoutListener(
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewGroup.LayoutParams params = holder.toe_photo.getLayoutParams();
                        // If the view lays out 300 pixels wide, its height becomes 300. The
                        // listener removes itself after that first pass, so it runs once per bind.
                        params.height = holder.toe_photo.getWidth();
                        holder.toe_photo.setLayoutParams(params);
                        holder.toe_photo.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    }
                }));

    }

    /**
     * Looks up the row's views once at inflation so every bind reuses them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        ImageView toe_photo;
        ImageView toe_uploaded;
        TextView timestamp_tv;
        ProgressBar pb;


        public ViewHolder(View itemView) {
            super(itemView);

            toe_photo = (ImageView)itemView.findViewById(R.id.toe_img);
            toe_uploaded = (ImageView)itemView.findViewById(R.id.uploaded_iv);
            timestamp_tv = (TextView)itemView.findViewById(R.id.datestamp_tv);
            pb = (ProgressBar)itemView.findViewById(R.id.progressBar3);

        }
    }

    @Override
    public int getItemCount(){
        return mDataset.size();
    }

    /**
     * Lets a listener map a reported position back to its entry.
     */
    public PhotoDiaryEntry getItem(int position){
        return mDataset.get(position);
    }

    /**
     * onTap comes from a click and onDelete from a long press, each with the bound position.
     */
    public interface PhotoTapListener{
        public void onTap(int position);
        public void onDelete(int position);
    }

}

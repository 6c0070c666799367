/*
 * Binds a list of Whatsapp entries to RecyclerView rows. Each row shows a thumbnail, the entry's
 * name and file size, and for "mp4" entries a duration. The key given to the constructor is
 * compared with the simple class names of StatusFragment and DownloadFragment; it picks the
 * download or remove icon and whether the share controls show. Row clicks and quick-view dialog
 * clicks go to the ItemClickListener with the shared items list and the holder's adapter position,
 * so the listener reads the same list the adapter shows. removeItem changes that list and notifies
 * the view. Thumbnails are decoded off the main thread, while duration and size are read during
 * the bind call itself.
 */
package com.talrora.status.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talrora.status.R;
import com.talrora.status.fragment.DownloadFragment;
import com.talrora.status.fragment.StatusFragment;
import com.talrora.status.listener.ItemClickListener;
import com.talrora.status.model.Whatsapp;
import com.talrora.status.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    private Context context;
    /**
     * Held by reference and also handed to every ViewHolder and listener call, so removeItem and
     * the click handlers all work on this one list.
     */
    private List<Whatsapp> items;
    /**
     * Compared against fragment simple class names to choose per-list controls; it must not be
     * null, because every bind calls equals on it.
     */
    private final String key;
    private final ItemClickListener listener;

    /**
     * Binary unit steps of 1024, which convertToStringRepresentation walks from the largest down.
     * TERABYTE is 1024^4 = 1,099,511,627,776, which fits easily in a long.
     */
    private final static long KILOBYTE = 1024L;
    private final static long MEGABYTE = KILOBYTE * 1024L;
    private final static long GIGABYTE = MEGABYTE * 1024L;
    private final static long TERABYTE = GIGABYTE * 1024L;

    /**
     * Stores the references as given; the list is not copied, so later changes made by the caller
     * show up once the adapter is notified.
     */
    public ItemAdapter(Context context, List<Whatsapp> items, ItemClickListener listener, String key) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.key = key;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself; passing the
        // parent still applies its layout params.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item, parent, false);
        // The holder gets the listener and the live list once, at creation, and reads positions
        // from them at click time.
        return new ViewHolder(view, listener, items);
    }

    @SuppressLint({"SetTextI18n", "CheckResult"})
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Decoding runs on the io scheduler and the result is set on the main thread, only while
        // the holder still shows this path; a failed decode shows the placeholder.
        final String path = items.get(position).getPath();
        holder.icon.setTag(path);
        Observable.fromCallable(() -> {
            // mp4 entries get a small frame thumbnail taken from the video; every other type is
            // decoded as a full-size image file.
            if (items.get(position).getType().equals("mp4")) {
                return ThumbnailUtils.createVideoThumbnail(items.get(position).getPath(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
            } else {
                return BitmapFactory.decodeFile(items.get(position).getPath());
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Bitmap thumb) {
                        if (path.equals(holder.icon.getTag())) {
                            holder.icon.setImageBitmap(thumb);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (path.equals(holder.icon.getTag())) {
                            holder.icon.setImageResource(R.drawable.circle);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });

        // Each field sits in its own try block, so a failure in one, such as unreadable video
        // metadata, still lets the fields after it bind.
        try {
            holder.title.setText(items.get(position).getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (items.get(position).getType().equals("mp4")) {
                holder.duration.setVisibility(View.VISIBLE);
                // The duration metadata is in milliseconds. Integer division truncates it to whole
                // seconds, so "83500" becomes 83, which timeConversion renders as "1:23".
                Uri uri = Uri.parse(items.get(position).getPath());
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, uri);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                int duration = Integer.valueOf(time) / 1000;
                holder.duration.setText(timeConversion(duration));
                holder.icState.setImageResource(R.drawable.ic_video);
            } else {
                // Holders are reused, so a row that last showed a video must hide its duration
                // text here.
                holder.duration.setVisibility(View.GONE);
                holder.icState.setImageResource(R.drawable.ic_image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The size is taken from File.length on the entry's path each time the row binds.
            holder.size.setText(getSizeText(items.get(position).getPath()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // In the status list the button shows a download icon. Any other key gets the remove
            // icon and hides the circle view.
            if (key.equals(StatusFragment.class.getSimpleName())) {
                holder.downloadRemove.setImageResource(R.drawable.ic_download);
            } else {
                holder.downloadRemove.setImageResource(R.drawable.remove);
                holder.circle.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Share is hidden only in the status list; every other key shows it.
            if (key.equals(StatusFragment.class.getSimpleName())) {
                holder.share.setVisibility(View.GONE);
            } else {
                holder.share.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * An inner (non-static) class, so its click handlers can read the adapter's context and key.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout   item;
        TextView       title;
        TextView       duration;
        TextView       size;
        CircleImageView icon;
        CircleImageView circle;
        ImageView       downloadRemove;
        ImageView       icState;
        FrameLayout    download;
        FrameLayout    share;

        ViewHolder(View itemView, final ItemClickListener listener, final List<Whatsapp> items) {
            super(itemView);

            // Child views are looked up once per holder and then reused on every bind.
            item = itemView.findViewById(R.id.item);
            icon = itemView.findViewById(R.id.icon);
            icState = itemView.findViewById(R.id.ic_state);
            circle = itemView.findViewById(R.id.circle);
            downloadRemove = itemView.findViewById(R.id.img_download);
            download = itemView.findViewById(R.id.download);
            share = itemView.findViewById(R.id.share);
            title = itemView.findViewById(R.id.title);
            duration = itemView.findViewById(R.id.duration);
            size = itemView.findViewById(R.id.size);

            //Click on circle
            icon.setOnClickListener(v -> {
                View lay;
                ImageView image;
                ImageView   play;
                FrameLayout download;
                FrameLayout share;
                // Opens a quick-view dialog with a custom layout. If the dialog has no custom
                // view, the click does nothing further.
                final MaterialDialog dialog = new MaterialDialog.Builder(context).customView(R.layout.lay_dialog_quick_show, false).show();
                lay = dialog.getCustomView();
                if (lay == null) {
                    return;
                }
                image = lay.findViewById(R.id.icon);
                play = lay.findViewById(R.id.play);
                download = lay.findViewById(R.id.download);
                share = lay.findViewById(R.id.share);

                // Play shows only for mp4, and download is hidden when the list belongs to
                // DownloadFragment.
                play.setVisibility(items.get(getAdapterPosition()).getType().equals("mp4") ? View.VISIBLE : View.GONE);
                download.setVisibility(key.equals(DownloadFragment.class.getSimpleName()) ? View.GONE : View.VISIBLE);
                // Unlike the row thumbnail, this bitmap is decoded on the main thread at the
                // moment of the click.
                image.setImageBitmap(items.get(getAdapterPosition()).getType().equals("mp4") ? ThumbnailUtils.createVideoThumbnail(items.get(getAdapterPosition()).getPath(),
                        MediaStore.Video.Thumbnails.MINI_KIND) : BitmapFactory.decodeFile(items.get(getAdapterPosition()).getPath()));

                // The dialog buttons call the same listener methods as the row, using the adapter
                // position read when the button is pressed.
                play.setOnClickListener(v1 -> listener.onItemClick(items, getAdapterPosition()));
                download.setOnClickListener(v12 -> listener.onDownloadRemoveClick(items, getAdapterPosition()));
                share.setOnClickListener(v13 -> {
                    String sourcePath = items.get(getAdapterPosition()).getPath();
                    // The file is copied into the destination_path folder first. The shared Uri is
                    // then built as destination + "/" + name + "." + type, so name "Status_abc"
                    // with type "jpg" ends in "/Status_abc.jpg".
                    String destinationPath = Environment.getExternalStorageDirectory() +
                            context.getResources().getString(R.string.destination_path);

                    try {
                        Utils.copyFile(sourcePath, destinationPath, items.get(getAdapterPosition()));
                        Uri uri = Uri.parse(destinationPath + "/" + items.get(getAdapterPosition()).getName() +
                                "." + items.get(getAdapterPosition()).getType());
                        Utils.shareImage(context, uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed copy or share only logs the exception and shows a toast; the
                        // dialog stays open.
                        Toast.makeText(context, R.string.message_failed, Toast.LENGTH_LONG).show();
                    }
                });


                dialog.show();
            });

            //Click on item
            item.setOnClickListener(view -> listener.onItemClick(items, getAdapterPosition()));

            //Click on Download or Remove button
            download.setOnClickListener(view -> listener.onDownloadRemoveClick(items, getAdapterPosition()));
            // The row's share button passes the entry's own path as a Uri without copying, unlike
            // the share button in the dialog.
            share.setOnClickListener(view -> {
                Uri uri = Uri.parse(items.get(getAdapterPosition()).getPath());
                listener.onShareClick(uri);
            });
        }
    }

    /**
     * Removes the entry from the shared list and animates only that row. Rows after it shift down
     * one position. A position outside the list throws from List.remove.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Splits a second count into hours, minutes and seconds. Seconds are always padded to two
     * digits, and minutes only when there are hours. 65 gives "1:05"; 3725 gives 62 total minutes,
     * so 1 hour, 2 minutes and 5 seconds, shown as "1:02:05".
     */
    private static String timeConversion(int totalSeconds) {
        final int SECONDS_IN_MINUTE = 60;
        final int MINUTES_IN_HOUR = 60;
        int seconds = totalSeconds % SECONDS_IN_MINUTE;
        int totalMinutes = totalSeconds / SECONDS_IN_MINUTE;
        int minutes = totalMinutes % MINUTES_IN_HOUR;
        int hours = totalMinutes / MINUTES_IN_HOUR;
        if (hours == 0) {
            // For a non-negative value, a string shorter than two characters means a single digit,
            // which gets a leading 0.
            if (String.valueOf(seconds).length() < 2) {
                return minutes + ":" + 0 + seconds;
            } else {
                return minutes + ":" + seconds;
            }
        } else {
            if (String.valueOf(seconds).length() < 2) {
                if (String.valueOf(minutes).length() < 2) {
                    return hours + ":" + 0 + minutes + ":" + 0 + seconds;
                } else {
                    return hours + ":" + minutes + ":" + 0 + seconds;
                }
            } else {
                if (String.valueOf(minutes).length() < 2) {
                    return hours + ":" + 0 + minutes + ":" + seconds;
                } else {
                    return hours + ":" + minutes + ":" + seconds;
                }
            }
        }
    }

    private String getSizeText(String path) {
        File file = new File(path);
        // The size label from resources is joined to the formatted size with a single space.
        return context.getResources().getString(R.string.txt_size) + " " + convertToStringRepresentation(file.length());
    }

    /**
     * Picks the largest unit the value reaches; 1536 gives "1.5KB". A value of 0 (or a missing
     * file, whose length is 0) matches no divider and gives "0B".
     */
    private static String convertToStringRepresentation(final long value) {
        // Dividers are ordered largest first, so the first one the value reaches is the largest
        // fitting unit, and break stops the search there.
        final long[] dividers = new long[]{TERABYTE, GIGABYTE, MEGABYTE, KILOBYTE, 1};
        final String[] units = new String[]{"TB", "GB", "MB", "KB", "B"};
        String result = "0B";
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (value >= divider) {
                result = format(value, divider, units[i]);
                break;
            }
        }
        return result;
    }

    private static String format(final long value,
                                 final long divider,
                                 final String unit) {
        // A divider of 1 leaves the raw byte count. The pattern groups thousands and keeps at most
        // one decimal: 500 gives "500B", and 1,536,000 bytes divided by MEGABYTE is about 1.46,
        // shown as "1.5MB".
        final double result =
                divider > 1 ? (double) value / divider : (double) value;
        return new DecimalFormat("#,##0.#").format(result) + unit;
    }

}

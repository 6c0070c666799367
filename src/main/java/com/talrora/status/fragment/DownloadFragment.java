/*
 * Lists the files in the external storage folder named by destination_path and lets the user open,
 * delete or share each one through ItemAdapter. Each time setUserVisibleHint reports the fragment
 * visible, getData rebuilds the list and a new adapter, using the inherited empty and recyclerView
 * views. Opening goes through FileProvider with a read grant. Deleting asks for confirmation
 * first, then removes the file and its row, and shows the empty view once no rows remain.
 */
package com.talrora.status.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talrora.status.R;
import com.talrora.status.adapter.ItemAdapter;
import com.talrora.status.listener.ItemClickListener;
import com.talrora.status.main.MainFragment;
import com.talrora.status.model.Whatsapp;
import com.talrora.status.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends MainFragment {

    private static final String TAG = DownloadFragment.class.getSimpleName();
    /**
     * Replaced with a fresh list on each getData call, so reloading never duplicates entries.
     */
    private List<Whatsapp> itemList = new ArrayList<>();
    private ItemAdapter itemAdapter;
    private File    file;
    private File   [] files;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void getData() {
        file = new File(Environment.getExternalStorageDirectory() +
                getResources().getString(R.string.destination_path));

        // listFiles returns null when the path is not a readable directory; that case and an empty
        // folder both show the empty view.
        files = file.listFiles();
        itemList = new ArrayList<>();
        if (files != null && files.length > 0) {
            empty.setVisibility(View.GONE);
            for (int i = 0; i < files.length; i++) {
                // Name is the text before the first dot and type the text after the last; a name
                // with no dot has no type and is not listed.
                if (!files[i].getName().contains(".")) {
                    continue;
                }
                // With several dots the two parts differ: "clip.v2.mp4" gives name "clip" and type
                // "mp4".
                String name = files[i].getName().split("\\.")[0];
                String type = files[i].getName().substring(files[i].getName().lastIndexOf('.') + 1);
                String path = files[i].getAbsolutePath();
                itemList.add(new Whatsapp(name, type, path));
            }
        } else {
            Log.e(TAG, "list is empty");
            empty.setVisibility(View.VISIBLE);
        }
        // TAG is this class's simple name and is passed as the adapter key, so rows show the
        // remove icon and the share button.
        itemAdapter = new ItemAdapter(getActivity(), itemList, new ItemClickListener() {
            @Override
            public void onItemClick(List<Whatsapp> item, int adapterPosition) {
                if (getActivity() != null) {
                    if (item.get(adapterPosition).getType().equals("mp4")) {
                        File videoFile = new File(item.get(adapterPosition).getPath());
                        // The authority is the package name plus ".provider". The read flag lets
                        // the viewing app open the content Uri it receives.
                        Uri videoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().
                                getPackageName() + ".provider", videoFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(videoURI, "video/*");
                        startActivity(intent);
                    } else {
                        File imageFile = new File(item.get(adapterPosition).getPath());
                        Uri imageURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().
                                getPackageName() + ".provider", imageFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(imageURI, "image/*");
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onDownloadRemoveClick(final List<Whatsapp> item, final int adapterPosition) {
                // The path is captured now; the position is used again only after the user
                // confirms.
                final String deletePath = item.get(adapterPosition).getPath();
                try {
                    if (getActivity() != null) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.txt_delete)
                                .content(R.string.question_delete)
                                .positiveText(android.R.string.ok)
                                .onPositive((dialog, which) -> {
                                    // The row is removed only if Utils.deleteFile reports success.
                                    // The empty check runs either way, and the dialog is then
                                    // dismissed.
                                    if (Utils.deleteFile(deletePath)) {
                                        itemAdapter.removeItem(adapterPosition);
                                        Toast.makeText(getActivity(), R.string.message_successful, Toast.LENGTH_LONG).show();//Deleted successfully
                                    }
                                    if (itemAdapter.getItemCount() == 0) {
                                        empty.setVisibility(View.VISIBLE);
                                    }
                                    dialog.dismiss();
                                })
                                .negativeText(android.R.string.cancel)
                                .onNegative((dialog, which) -> dialog.dismiss())
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onShareClick(Uri uri) {
                if (getActivity() != null) {
                    // Shares a Uri built from the file's plain path, as passed by the adapter.
                    Utils.shareImage(getActivity(), uri);
                }
            }
        }, TAG);

        // Each load sets a new adapter, which replaces the previous one and its list.
        recyclerView.setAdapter(itemAdapter);
        registerForContextMenu(recyclerView);
    }

    /**
     * Reloads the folder every time the fragment becomes visible, so files saved from the status
     * list appear here on the next view.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        if (visible) {
            getData();
        }
    }
    
}

/*
 * Reads the external storage folder named by file_path and lists its files with names prefixed
 * "Status_". The user can open each entry, or save it into the destination_path folder that
 * DownloadFragment lists. Storage permission is checked after the view is created. getData runs
 * only once that permission is granted, either at once or in onRequestPermissionsResult with
 * request code 111. The adapter key is this class's simple name, so rows show a download icon and
 * hide share, and onShareClick does nothing.
 */
package com.talrora.status.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.talrora.status.R;
import com.talrora.status.adapter.ItemAdapter;
import com.talrora.status.listener.ItemClickListener;
import com.talrora.status.main.MainFragment;
import com.talrora.status.model.Whatsapp;
import com.talrora.status.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StatusFragment extends MainFragment {

    private static final String TAG = StatusFragment.class.getSimpleName();
    private List<Whatsapp> itemList = new ArrayList<>();
    private ItemAdapter itemAdapter;
    private File file;
    private File [] files;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base view setup because getData sets the inherited empty and recyclerView
        // views.
        askPermission();
    }

    private void askPermission() {
        if (getActivity() == null) return;
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Write and read access are requested together under request code 111, which
            // onRequestPermissionsResult matches.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 111);
        } else {
            // Permission is already held, so the folder is loaded at once.
            getData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        Log.e(TAG, String.valueOf(requestCode));
        // Results for any other request code are ignored.
        if (requestCode == 111) {
            // Only the first result, write access, is checked. A denial toasts and asks again,
            // unless the user chose not to be asked again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "permission granted");
                getData();
            } else {
                Toast.makeText(getActivity(), R.string.message_permission, Toast.LENGTH_LONG).show();
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    askPermission();
                }
            }
        }
    }

    /**
     * Rebuilds the list each time, so a view made again does not show the folder's entries twice.
     */
    public void getData() {
        file = new File(Environment.getExternalStorageDirectory() +
                getResources().getString(R.string.file_path));
        // listFiles returns null if the folder is missing or unreadable, which leads to the empty
        // view.
        files = file.listFiles();
        itemList = new ArrayList<>();

        if (files != null && files.length > 0) {
            empty.setVisibility(View.GONE);
            for (File temp : files) {
                // A name without a dot, such as a subfolder's, has no type and is not listed.
                if (!temp.getName().contains(".")) {
                    continue;
                }
                // "abc.jpg" becomes name "Status_abc" with type "jpg"; only the text before the
                // first dot is kept.
                String name = "Status_" + temp.getName().split("\\.")[0];
                // The type is the text after the last dot; ".nomedia" gives "nomedia" here and is
                // skipped below.
                String type = temp.getName().substring(temp.getName().lastIndexOf('.') + 1);
                String path = temp.getAbsolutePath();
                if (!temp.getName().equals(".nomedia")) {
                    itemList.add(new Whatsapp(name, type, path));
                }
            }
        } else {
            Log.e(TAG, "list is empty");
            empty.setVisibility(View.VISIBLE);
        }

        // TAG is passed as the key, which makes the adapter show the download icon and hide share
        // for this list.
        itemAdapter = new ItemAdapter(getActivity(), itemList, new ItemClickListener() {
            @Override
            public void onItemClick(final List<Whatsapp> item, final int adapterPosition) {
                if (getActivity() != null) {
                    if (item.get(adapterPosition).getType().equals("mp4")) {
                        File videoFile = new File(item.get(adapterPosition).getPath());
                        // Opens the file through FileProvider with a read grant, choosing a video
                        // or image MIME type by whether the type is "mp4".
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
                final String sourcePath = item.get(adapterPosition).getPath();
                // This is the same folder DownloadFragment lists, so saved files appear there the
                // next time it loads.
                final String destinationPath = Environment.getExternalStorageDirectory() +
                        getResources().getString(R.string.destination_path);
                try {
                    // The success toast shows only if copyFile returns without throwing; any
                    // exception shows the failure toast instead.
                    Utils.copyFile(sourcePath, destinationPath, item.get(adapterPosition));
                    Toast.makeText(getActivity(), R.string.message_successful, Toast.LENGTH_LONG).show();//Downloaded successfully
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.message_failed, Toast.LENGTH_LONG).show();
                }
            }

            // Left empty because the adapter hides the share button for this list.
            @Override
            public void onShareClick(Uri uri) {

            }
        }, TAG);

        // A new adapter replaces any earlier one each time getData runs.
        recyclerView.setAdapter(itemAdapter);
        registerForContextMenu(recyclerView);
    }

}

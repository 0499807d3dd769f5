/*
 * Makes sure a PDF user manual exists in app-specific external storage, updates it from a server
 * when its hash differs, and opens it in an external viewer. onAttach shows a progress dialog and
 * starts a loader that checks storage, copies the bundled PDF if absent, fetches JSON with a url
 * and hash, and compares the local file's SHA-256 to that hash. onLoadFinished turns the result
 * code into a Handler message, which either opens the manual, asks whether to update, starts
 * DownloadManualTask or reports a failure. The download goes to a tmp_ file, is hash-checked,
 * copied over the manual and then opened. mUrl and mHash are shared between the loader thread and
 * the download task.
 */
package de.dordatia.homecharger.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncTaskLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.dordatia.homecharger.R;
import de.dordatia.homecharger.network.NetworkConnection;
import de.dordatia.homecharger.network.NetworkUtils;
import de.dordatia.homecharger.ui.BaseHomeChargerActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManualFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Integer> {

    /**
     * Base name of the stored manual; getManualFile adds a tmp_ prefix for the download target.
     */
    private static final String FILE_NAME = "HomeCharger_Manual.pdf";
    public static final String TAG = UserManualFragment.class.getSimpleName();

    /**
     * Codes handled by mHandler; onLoadFinished maps loader results 0, 1 and 2 to MSG_OPEN_MANUAL,
     * MSG_UPDATE_AVAILABLE and MSG_DOWNLOAD_MANUAL.
     */
    static final int MSG_UPDATE_AVAILABLE = 0;
    static final int MSG_DOWNLOAD_FAILED = 1;
    static final int MSG_DOWNLOAD_MANUAL = 2;
    static final int MSG_OPEN_MANUAL = 3;

    /**
     * Set by getJsonManual on the loader thread and compared by compareHash against an uppercase
     * hex digest.
     */
    private String mHash;
    private String mUrl;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so the
     * dialogs and tasks below start on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            // Non-cancelable, so the user has to pick a button, and each button ends in either a
            // download or openManual.
            dialogBuilder.setCancelable(false);

            switch (msg.what) {
                case MSG_UPDATE_AVAILABLE:
                    dialogBuilder.setTitle(R.string.UserManual_DownloadAlert_Title)
                            .setMessage(R.string.UserManual_DownloadAlert_Message)
                            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialog, int i) {
                                    // The thread-pool executor keeps the download from queueing
                                    // behind other AsyncTasks on the default serial executor.
                                    new DownloadManualTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    pDialog.dismiss();
                                }
                            }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialog, int i) {
                                    // Abort and open old manual
                                    pDialog.dismiss();
                                    openManual();
                                }
                            });

                    dialogBuilder.create().show();
                    break;
                case MSG_DOWNLOAD_FAILED:
                    dialogBuilder.setTitle(R.string.AlertView_Error_Title)
                            .setNeutralButton(R.string.AlertView_OK_Button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface pDialog, int i) {
                            pDialog.dismiss();
                            openManual();
                        }
                    });

                    // Without Wi-Fi the dialog blames the missing Wi-Fi; otherwise it shows a
                    // generic transfer failure.
                    if (!NetworkUtils.isConnectedWifi(getActivity())) {
                        dialogBuilder.setMessage(R.string.Wallbox_Search_NoWiFi);
                    } else {
                        dialogBuilder.setMessage(R.string.TransferFailed);
                    }

                    dialogBuilder.create().show();
                    break;
                case MSG_DOWNLOAD_MANUAL:
                    new DownloadManualTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case MSG_OPEN_MANUAL:
                    openManual();
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((BaseHomeChargerActivity)getActivity()).startProgressDialog(null,
                getString(R.string.ProgressHUD_Loading));

        // forceLoad is needed because an AsyncTaskLoader does not start loadInBackground on
        // initLoader alone.
        getLoaderManager().initLoader(0, null, this).forceLoad();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        ((BaseHomeChargerActivity)getActivity()).stopProgressDialog();
    }

    /**
     * Builds a path inside getExternalFilesDir(null); for example prepend "tmp_" gives
     * tmp_HomeCharger_Manual.pdf and null gives HomeCharger_Manual.pdf.
     */
    private File getManualFile(String prepend) {
        StringBuilder fileName = new StringBuilder();

        if (prepend != null) {
            fileName.append(prepend);
        }

        fileName.append(FILE_NAME);

        File file = getActivity().getExternalFilesDir(null);
        file = new File(file, fileName.toString());

        return file;
    }

    /**
     * Copies in 4 KB chunks until read returns 0 or -1 and closes only the output stream; the
     * caller owns the input stream.
     */
    private void writeManual(@NonNull final InputStream is, @NonNull File file) throws IOException {
        OutputStream out = new FileOutputStream(file);

        byte[] buffer = new byte[1024 * 4];
        int bytesRead;

        while ((bytesRead = is.read(buffer)) > 0) {
            out.write(buffer, 0, bytesRead);
        }

        out.close();
    }

    /**
     * Seeds storage with the bundled PDF only when no manual exists, so a previously downloaded
     * copy is kept; IO errors are swallowed so the loader carries on.
     */
    private void copyFile() {
        InputStream is = getResources().openRawResource(R.raw.ba_amtron_full);
        try {
            File file = getManualFile(null);
            if (!file.exists()) {
                writeManual(is, file);
            }
        } catch (IOException e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns false on a null result, a non-200 code, an empty body or a missing url or hash key;
     * only a true result leaves both fields set.
     */
    private boolean getJsonManual() {
        NetworkConnection.ConnectionResult result = NetworkConnection.execute(
                Uri.parse(getString(R.string.UserManual_JSON_URL)).toString(),
                NetworkConnection.Method.GET, NetworkConnection.getJsonHeaders(), null);

        if (result == null || result.responseCode != 200) {
            return false;
        }

        if (result.body.isEmpty()) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(result.body);
            mUrl = json.getString("url");
            mHash = json.getString("hash");
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * Returns true only when the file's SHA-256, as uppercase hex, equals mHash; any exception
     * leaves the result false.
     */
    private boolean compareHash(@NonNull final File manual) {
        InputStream in = null;
        boolean result = false;

        try {
            MessageDigest MD = MessageDigest.getInstance("SHA256");

            in = new BufferedInputStream(new FileInputStream(manual));
            DigestInputStream dis = new DigestInputStream(in, MD);

            byte[] buffer = new byte[4096];
            // The DigestInputStream updates the digest as bytes pass through, so the file must be
            // read to -1 before digest() is called.
            while (dis.read(buffer) != -1) {
                // ignore
            }

            byte[] hashBytes = MD.digest();
            StringBuilder sb = new StringBuilder();

            for (byte hashByte : hashBytes) {
                // Masking with 0xff avoids sign extension; byte 0x0A gives "a", which the loop
                // pads to "0a".
                String hex = Integer.toHexString(0xff & hashByte);

                // Add leading 0, if needed
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                sb.append(hex);
            }

            String sha256 = sb.toString();
            // The digest is uppercased before comparison, so the server hash has to be uppercase
            // hex to match.
            result = TextUtils.equals(sha256.toUpperCase(), mHash);
        } catch (FileNotFoundException e) {
            // should not happen
        } catch (NoSuchAlgorithmException e1) {
            // should not happen
        } catch (IOException e) {
            // should not happen
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // should not happen
                }
            }
        }

        return result;
    }

    @Override
    public Loader<Integer> onCreateLoader(int pId, Bundle pBundle) {
        // Result codes: 0 = open the stored manual, 1 = offer the update, 3 = storage not available
        return new AsyncTaskLoader<Integer>(getActivity()) {
            @Override
            public Integer loadInBackground() {

                if (!isExternalStorageWritable()) {
                    // Code 3 reaches the default branch of onLoadFinished, which shows the storage
                    // toast.
                    return 3;
                }

                // getExternalFilesDir returns null when the storage cannot be used.
                File destDir = getActivity().getExternalFilesDir(null);
                if (destDir == null) {
                    // Likely sdcard isn't available
                    return 3;
                }

                // Copy file from raw, if the file isn't already in external storage
                copyFile();

                // Get Json with hash sum value and server URL
                boolean success = getJsonManual();
                if (!success) {
                    // Without server data the local copy is opened as it is.
                    return 0;
                } else {
                    File file = getManualFile(null);
                    Log.i(TAG, "FIXME: last update PDF: " + new Date(file.lastModified()));
                    success = compareHash(file);
                }

                // A hash mismatch offers an update; a match opens the local file.
                return (!success) ? 1 : 0;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Integer> pLoader, Integer pAction) {
        ((BaseHomeChargerActivity)getActivity()).stopProgressDialog();

        // Code 2 triggers an immediate download; 3 and any other value fall to the toast.
        switch (pAction) {
            case 0: {
                mHandler.sendEmptyMessage(MSG_OPEN_MANUAL);
                break;
            }
            case 1: {
                mHandler.sendEmptyMessage(MSG_UPDATE_AVAILABLE);
                break;
            }
            case 2: {
                mHandler.sendEmptyMessage(MSG_DOWNLOAD_MANUAL);
                break;
            }
            default: {
                Toast.makeText(getActivity(), getString(R.string.UserManual_Store_Not_Avaible),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Integer> pLoader) {
        ((BaseHomeChargerActivity)getActivity()).stopProgressDialog();
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private void openManual() {
        File manualFile = getManualFile(null);
        // When the file is missing it returns without opening anything and without removing the
        // fragment.
        if (!manualFile.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){

            // The content URI uses the authority packageName + ".provider", so a FileProvider with
            // that authority has to be declared; the flag grants the viewer read access.
            Uri uri=FileProvider.getUriForFile(getContext(),getContext().getApplicationContext().getPackageName() + ".provider",manualFile);

            intent.setDataAndType(uri,"application/pdf");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        }else {
            // On older versions a plain file URI is passed to the viewer.
            intent.setDataAndType(Uri.fromFile(manualFile), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        Intent intentChooser = Intent.createChooser(intent,
                getResources().getString(R.string.debugscreen_activation));

        PackageManager packageManager = getActivity().getPackageManager();
        // Resolution is checked on the plain intent, not the chooser; with no PDF viewer a store
        // search opens instead, falling back to the web address when no app handles the market
        // scheme.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intentChooser);
        } else {
            // No activity available for PDF viewers. Try to open PlayStore.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pdf&c=apps")));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pdf&c=apps")));
            }
        }

        // The fragment is removed after either launch, viewer or store.
        closeFragment();
    }

    private void closeFragment() {
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Takes the address from mUrl as set by the loader; the execute calls pass no URL arguments.
     */
    private class DownloadManualTask extends AsyncTask<URL, Integer, Boolean> {

        private final OkHttpClient httpClient = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ((BaseHomeChargerActivity)getActivity()).startProgressDialog(null,
                    getString(R.string.ProgressHUD_Loading));
        }

        @Override
        protected Boolean doInBackground(URL... pUrl) {
            boolean result = true;

            try{
                URL newUrl = new URL(Uri.encode(mUrl, ":/"));

                final File tmpFile = getManualFile("tmp_");

                Request request = new Request.Builder().url(newUrl).build();
                Response response = httpClient.newCall(request).execute();
                // A non-2xx response returns false, which leads to the failure dialog.
                if (!response.isSuccessful()) {
                    return false;
                }

                InputStream is = response.body().byteStream();
                OutputStream output = new FileOutputStream(tmpFile);
                response.body().contentLength();

                byte buffer[] = new byte[4096];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }

                output.close();

                // Checking the temporary file first means a corrupt download never overwrites the
                // existing manual.
                if (!compareHash(tmpFile)) {
                    return false;
                }

                // Only a verified download replaces the stored manual.
                writeManual(new FileInputStream(tmpFile), getManualFile(null));
            } catch (IOException pE){
                return false;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Boolean pSuccess) {
            // The temporary file is deleted on both success and failure.
            File tmpFile = getManualFile("tmp_");
            tmpFile.delete();

            ((BaseHomeChargerActivity)getActivity()).stopProgressDialog();

            // Success opens the new manual; failure posts MSG_DOWNLOAD_FAILED, whose dialog then
            // opens the old copy.
            if (pSuccess) {
                openManual();
            } else {
                mHandler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
            }
        }
    }
}

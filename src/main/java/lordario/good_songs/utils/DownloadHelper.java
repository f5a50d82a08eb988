/*
 * Downloads songs over HTTP into the app's private files directory on AsyncTask background
 * threads, and copies a downloaded file into a public or user-chosen folder.
 * downloadMusicInBackground runs DownloadMusicTask, which shows a progress dialog, hides the ad
 * banner and reports through the DownloadListener stored by setListener. downloadFavoriteMusic
 * runs DownloadFavoriteMusicTask, which stores files with a "fav_" prefix and reports to the
 * listener passed with that call. saveToPublic copies a file already in the private directory and
 * reports through the same stored DownloadListener, so setListener has to be called before the
 * first download or copy.
 */
package lordario.good_songs.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import lordario.good_songs.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadHelper {
    private static String TAG = "DownloadHelper";

    /**
     * Shared by every DownloadMusicTask of this helper and by saveToPublic; tasks read it only
     * when they finish, so a later setListener call redirects results of tasks still running.
     */
    private DownloadListener listener;

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void downloadMusicInBackground(String url, String fileName, Context context) {
        // The two values reach doInBackground as strings[0] and strings[1]; the result is
        // delivered on the main thread through onPostExecute.
        new DownloadMusicTask(context).execute(url, fileName);
    }

    public void downloadFavoriteMusic(String url, String fileName, DownloadFavoriteMusicListener listener, Context context) {
        new DownloadFavoriteMusicTask(context, listener).execute(url, fileName);
    }

    /**
     * Copies files/<name> from private storage to the export folder on the calling thread and
     * returns the destination's absolute path, even when the copy failed. Only the part after the
     * last '/' of fileName is used, so the full path from DownloadMusicTask works:
     * "/data/.../files/Song.mp3" becomes "Song.mp3".
     */
    public String saveToPublic(String fileName, String libNameInPublic, Context context) {
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);

        File file = new File(context.getFilesDir(), fileName);

        // A stored "download_dir" property replaces the public directory as destination, though
        // the public directory is still created when missing.
        String downloadDir = PersistantStorage.getPropertyString("download_dir");

        File exportDir = Environment.getExternalStoragePublicDirectory(libNameInPublic);
        boolean success = true;
        if (!exportDir.exists()) {
            Environment.getExternalStoragePublicDirectory(libNameInPublic).mkdir();
        }
        File outFile;

        if(downloadDir != null) {
            outFile = new File(downloadDir, fileName);
        }else{
            outFile = new File(Environment.getExternalStoragePublicDirectory(libNameInPublic), fileName);
        }

        // An existing destination is never overwritten; the copy is skipped and the call still
        // counts as a success.
        if (!outFile.exists()) {
            try {
                InputStream inputStream = new BufferedInputStream(new FileInputStream(file));

                OutputStream outputStream = new FileOutputStream(outFile);

                byte[] data = new byte[1024];

                int length = 0;

                while ((length = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, length);
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();
            } catch (Exception e) {
                Log.e("SavePublic error: ", e.getMessage());
                outFile.delete();
                success = false;
            }
        }

        // Both outcomes are reported to the listener before the path is returned.
        if (success) {
            listener.saveToPublicSuccess();
        } else {
            listener.saveToPublicFailed();
        }
        return outFile.getAbsolutePath();
    }

    /**
     * Downloads into files/<fileName><extension> and passes the absolute path, or null on failure,
     * to onPostExecute. The success flag is written in doInBackground and read in onPostExecute,
     * which AsyncTask runs afterwards on the main thread. Results go to the enclosing helper's
     * listener field.
     */
    public class DownloadMusicTask extends AsyncTask<String,Void,String> {

        String url;
        String fileName;
        boolean success = false;
        Context context;
        ProgressDialog loadingDialog;

        public DownloadMusicTask(Context context){
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {

            url = strings[0];
            fileName = strings[1];

            // Without a context the task reports failure; onPreExecute also skipped the dialog in
            // this case.
            if(context == null){
                success = false;
                return null;
            }

            String extension = url.lastIndexOf('.') > url.lastIndexOf('/') ? url.substring(url.lastIndexOf('.')) : "";
            fileName += extension;

            File file = new File(context.getFilesDir(), fileName);

            // A file already on disk is returned without any network request; an interrupted
            // download does not leave one behind, because the catch below deletes it.
            if(!file.exists()){
                try {
                    URL downloadUrl = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) downloadUrl.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(false);
                    // Redirects are not followed, so a 3xx response fails the status check below
                    // and is reported as a failed download.
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.setRequestProperty("user-agent", "Mozilla/5.0 (Linux; Android 6.0.1; Moto G (4)) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.75 Mobile Safari/537.36");
                    urlConnection.connect();
                    // Any status other than 200 is thrown so it goes through the same cleanup as a
                    // network error.
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + urlConnection.getResponseCode());
                    }

                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);

                    // openFileOutput writes into the same getFilesDir() directory that file points
                    // at, so the returned path names the written data.
                    OutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);

                    byte[] data = new byte[1024];

                    int count = 0;

                    while ((count = inputStream.read(data)) != -1) {

                        outputStream.write(data, 0, count);
                    }

                    outputStream.flush();

                    outputStream.close();
                    inputStream.close();

                    success = true;
                    return file.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                    success = false;
                }
            }else{
                success = true;
                return file.getAbsolutePath();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (context == null){
                return;
            }
            // An indeterminate dialog blocks the screen and the banner is hidden for the whole
            // download; onPostExecute undoes both.
            loadingDialog = ProgressDialog.show(context, "", context.getString(R.string.music_loading_progress), true);
            AdHelper.getInstance().hideBanner();
        }

        @Override
        protected void onPostExecute(String resultPath) {
            super.onPostExecute(resultPath);
            if(success){
                listener.downloadSuccess(resultPath);
            }else{
                listener.downloadFailed();
            }
            if (loadingDialog != null)
                loadingDialog.dismiss();
            AdHelper.getInstance().showBanner();
        }
    }

    /**
     * Follows the same download flow as DownloadMusicTask but with its own listener, a "fav_" file
     * prefix, no extension, no dialog or banner changes, default connection settings, and a catch
     * covering every Exception.
     */
    public class DownloadFavoriteMusicTask extends AsyncTask<String,Void,String> {

        String url;
        String fileName;
        boolean success = false;
        Context context;
        DownloadFavoriteMusicListener listener;

        public DownloadFavoriteMusicTask(Context context, DownloadFavoriteMusicListener downloadListener){
            this.context = context;
            this.listener = downloadListener;
        }

        @Override
        protected String doInBackground(String... strings) {

            url = strings[0];
            fileName = strings[1];

            // Unlike DownloadMusicTask, there is no null check on context before it is used here.
            File file = new File(context.getFilesDir(), "fav_"+fileName);

            if(!file.exists()){
                try {
                    URL downloadUrl = new URL(url);
                    URLConnection connection = downloadUrl.openConnection();
                    connection.connect();

                    InputStream is = new BufferedInputStream(downloadUrl.openStream(), 8192);

                    OutputStream os = context.openFileOutput("fav_"+fileName, Context.MODE_PRIVATE);

                    byte[] data = new byte[1024];

                    int count = 0;

                    while ((count = is.read(data)) != -1) {

                        os.write(data, 0, count);
                    }

                    os.flush();

                    os.close();
                    is.close();

                    success = true;

                    return file.getAbsolutePath();
                } catch (Exception e) {
                    // Any failure removes the partial file so the exists check cannot return it as
                    // a finished download later.
                    Log.e("DownloadMusicError: ", e.getMessage());
                    file.delete();
                    success = false;
                }
            }else{
                success = true;
                return file.getAbsolutePath();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String resultPath) {
            super.onPostExecute(resultPath);
            if(success){
                listener.downloadSuccess(resultPath);
            }else{
                listener.downloadFailed();
            }
        }
    }

    /**
     * downloadSuccess and downloadFailed are called by DownloadMusicTask on the main thread;
     * saveToPublicSuccess and saveToPublicFailed are called by saveToPublic on whatever thread
     * called it.
     */
    public interface DownloadListener{
        void downloadSuccess(String filePath);
        void downloadFailed();
        void saveToPublicSuccess();
        void saveToPublicFailed();
    }

    /**
     * Receives results of a single DownloadFavoriteMusicTask, on the main thread.
     */
    public interface DownloadFavoriteMusicListener{
        void downloadSuccess(String filePath);
        void downloadFailed();
    }
}

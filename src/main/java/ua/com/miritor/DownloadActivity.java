/*
 * Lists the images recorded in the local database, lets the user tick which ones to fetch, and
 * downloads the ticked ones from the site into a folder under external storage. The shared list
 * selectedImages ties the pieces together: the row click handler, the menu actions and the startup
 * scan fill or empty it, the adapter reads it to set each checkbox, and the download task walks a
 * snapshot of it and removes each name once its file is written. Startup runs
 * LoadListViewAsyncTask, which counts files already present and ticks the rest before the adapter
 * is attached. The floating button then starts or stops a DownloadFileFromURL task, and a menu
 * action deletes the whole folder through DeleteFilesAsyncTask.
 */
package ua.com.miritor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import ua.com.miritor.helper.Config;
import ua.com.miritor.helper.DataBase;
import ua.com.miritor.helper.LocaleHelper;
import ua.com.miritor.helper.SharedPreferencesHelper;
import ua.com.miritor.helper.SimpleAlertDialog;
import ua.com.miritor.helper.Utils;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * The adapter and the three tasks are inner, non-static classes, so they read and write the fields
 * below directly.
 */
public class DownloadActivity extends AppCompatActivity {
    private FloatingActionButton fab;
    private Context mContext;
    private ListView lvDownload;
    private Cursor cursor;
    /**
     * Created during construction with the activity as its context; it is first queried in
     * LoadActivity, after onCreate has started.
     */
    public DataBase DbHelper = new DataBase(this);
    private Tracker mTracker;
    static final String TAG = "Download";
    private ProgressDialog progress;
    /**
     * Relative image names, as stored in the image_name column, that are currently ticked.
     * Membership decides each checkbox in bindView and which files the floating button hands to
     * the download task.
     */
    private ArrayList<String> selectedImages = new ArrayList<>();
    private ArrayList<DownloadList> mSelected = new ArrayList<>();
    private ProgressDialog pDialog;
    /**
     * Root folder for images: external storage plus /Android/data/ plus the package name. It is
     * assigned in LoadActivity when permission is already held, or later in
     * onRequestPermissionsResult.
     */
    private File mediaStorageDir;
    /**
     * Kept so the floating button can tell a live download from a finished or stopped one, which
     * it does by testing isCancelled.
     */
    DownloadFileFromURL mDownloadTask = null;
    /**
     * Row count of the image cursor; it is the denominator of every title of the form
     * downloaded/total (percent).
     */
    private int total = 0;
    /**
     * Images present on disk: counted by the startup scan, raised once per attempted file by the
     * download task, and reset to zero after a deletion.
     */
    private int downloaded = 0;
    /**
     * When true, bindView hides the rows whose image is not ticked.
     */
    private Boolean show_checked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Base context, used for the theme when loading button icons and for the dimension
        // conversion in bindView.
        mContext = getBaseContext();

        // Get tracker.
        mTracker = ((MiritorApp)getApplication()).getDefaultTracker();
        mTracker.setScreenName(TAG);


        // Reads the saved language preference, falling back to "ru", and hands it to LocaleHelper
        // before the layout is inflated.
        LocaleHelper.onCreate(this, (String) SharedPreferencesHelper.get(getBaseContext(),"language","ru"));

        setContentView(R.layout.activity_download);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enables the Up arrow; onSupportNavigateUp maps it to the back action.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Application init
        LoadActivity();

    }

    private void LoadActivity() {
        // From Android 6 on, a missing write permission triggers a runtime request, and the folder
        // is set only when the result arrives. Older versions grant the permission at install, so
        // the folder is set at once. The steps below run in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermission()) {
            requestPermission(); // Code for permission
        } else {

            mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" +getPackageName());
        }

        // The cursor is shared by the adapter, the startup scan and the menu actions. Moving it to
        // the first row here matters, because the scan loop in LoadListViewAsyncTask walks on from
        // the current position without rewinding.
        cursor = DbHelper.getImages();
        cursor.moveToFirst();

        total = cursor.getCount();

        // A download task that is still running gets its progress dialog shown again. Otherwise
        // the background scan counts present files and then builds the adapter.
        if(mDownloadTask !=null && mDownloadTask.getStatus() == AsyncTask.Status.RUNNING){
            pDialog.show();
        }
        else {
            new LoadListViewAsyncTask().execute();
        }

        // Список файлов для скачивания
        lvDownload = (ListView) findViewById(R.id.lvDownload);
        // A tap flips the row's checkbox and keeps selectedImages in step. The checkbox hint holds
        // the full image name set in bindView, while its text shows only the last path segment.
        // Each tap also sends an analytics event.
        lvDownload.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Data")
                        .setAction("Download")
                        .build());

                CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbFileDownload);
                checkBox.setChecked(!checkBox.isChecked());

                if(checkBox.isChecked()) {
                    if (!selectedImages.contains((String) checkBox.getHint()))
                    {
                        selectedImages.add((String) checkBox.getHint());
                    }
                }
                else
                {
                    selectedImages.remove((String) checkBox.getHint());
                }
            }
        });

        // FAB
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The button toggles between start and stop. With nothing ticked it only shows a notice.
        // If a task exists and is not cancelled, it asks that task to stop and restores the
        // download icon. Otherwise it shows the pause icon and starts a new task on an array
        // copied from selectedImages, so later ticks do not change the list of files this task
        // walks.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedImages.size() > 0) {
                    if(mDownloadTask!=null && !mDownloadTask.isCancelled()){
                        // The theme-aware getDrawable overload exists from Lollipop on; older
                        // versions use the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            fab.setImageDrawable(getResources()
                                    .getDrawable(R.mipmap.ic_action_download, mContext.getTheme()));
                        } else {
                            fab.setImageDrawable(getResources()
                                    .getDrawable(R.mipmap.ic_action_download));
                        }
                        Utils.showSnackBar(getBaseContext(),
                                findViewById(android.R.id.content),
                                getBaseContext().getString(R.string.download_cancelled),
                                Snackbar.LENGTH_LONG);
                        // cancel(false) does not interrupt the worker. doInBackground sees the
                        // flag before its next file and returns, and the framework then calls
                        // onCancelled in place of onPostExecute.
                        mDownloadTask.cancel(false);
                    }
                    else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            fab.setImageDrawable(getResources()
                                    .getDrawable(R.mipmap.ic_pause, mContext.getTheme()));
                        } else {
                            fab.setImageDrawable(getResources()
                                    .getDrawable(R.mipmap.ic_pause));
                        }
                        String[] selectedArray = selectedImages.toArray(new String[selectedImages.size()]);
                        mDownloadTask = new DownloadFileFromURL(selectedImages.size());
                        mDownloadTask.execute(selectedArray);
                    }
                }
                else {
                    Utils.showSnackBar(getBaseContext(),
                            findViewById(android.R.id.content),
                            getBaseContext().getString(R.string.no_item_selected),
                            Snackbar.LENGTH_LONG);
                }
            }
        });

    }

    // Класс для одной строки в списке
    class DownloadList {
        public int position;
        public String filename;
        public Boolean checked;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public String getFileName() {
            return filename;
        }

        public void setFileName(String aImage) {
            this.filename = aImage;
        }

        public Boolean getChecked() {
            return checked;
        }

        public void setChecked(Boolean checked) {
            this.checked = checked;
        }
    }

    /**
     * Row state is not kept in the views. bindView recomputes it from selectedImages and from
     * whether the file exists, so a notifyDataSetChanged after any change to the selection or the
     * folder redraws every visible row.
     */
    public class CustomCursorAdapter extends CursorAdapter {


        public CustomCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {


            // attachToRoot is false because the ListView adds the returned row itself.
            return LayoutInflater.from(context).inflate(R.layout.item_download, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbFileDownload);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pbDownload);

            // The name is a path relative both to the site's image folder and to mediaStorageDir.
            // For example, "a/b.jpg" is labelled "b.jpg", and the download creates folder "a"
            // before writing it.
            final String field = cursor.getString(cursor.getColumnIndexOrThrow("image_name"));

            // Rows are recycled, so both branches set the checkbox explicitly. Otherwise a reused
            // view would keep the tick of the row it showed before.
            if (selectedImages.contains(field)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
                if(show_checked) {
                    view.setVisibility(View.GONE);
                }
            }
            checkBox.setText(Uri.parse(field).getLastPathSegment());
            // The click handler and the download rely on this hint to recover the full name.
            checkBox.setHint(field);

            if(Utils.isExternalStorageReadable()) {
                ImageView imageView = (ImageView) view.findViewById(R.id.ivDownload);

                File image = new File(mediaStorageDir + File.separator + field);
                // A file that exists counts as done: Picasso loads it as a thumbnail sized from
                // the result dimensions, and the bar is set full and hidden. A missing file gets a
                // transparent image, which clears any thumbnail left by a recycled view, plus an
                // empty, visible bar.
                if (image.exists()) {

                    Picasso.with(context).load(image).resize(
                            (int) Utils.convertPixelsToDp(
                                    getResources().
                                            getDimension(R.dimen.imgResultWidth), mContext),
                            (int) Utils.convertPixelsToDp(
                                    getResources().
                                            getDimension(R.dimen.imgResultHeight), mContext)).
                            into(imageView);
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setImageResource(android.R.color.transparent);
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                }

            }

            DownloadList downloadList = new DownloadList();

            downloadList.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            downloadList.setFileName(field);
            downloadList.setChecked(checkBox.isChecked());

            mSelected.add(downloadList);

        }
    }

    /**
     * Fetches the given names one at a time on a background thread, writing each one to the same
     * relative path under mediaStorageDir. Progress travels as two strings, a scaled byte fraction
     * and the file index, which onProgressUpdate parses on the UI thread.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Index of the next file; the loop starts here, and the value rises by one per file
         * whether the download succeeded or threw.
         */
        int current = 0;
        int countFiles;
        float factor = 0;

        public DownloadFileFromURL(Integer countFiles) {
            super();
            this.countFiles = countFiles;
            // Scales one file's 0–100 percentage onto a 0–countFiles range, which matches the
            // dialog's max. With 5 files the factor is 0.05, so a file half read reports 50 × 0.05
            // = 2.5, which is truncated to 2.
            this.factor = (float)countFiles/100 ;

        }

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The FAB assigns mDownloadTask before calling execute, so CreateDialog can already
            // test it here. The returned dialog is stored in the activity's pDialog.
            pDialog = CreateDialog(0);

            pDialog.setMax(selectedImages.size());
        }


        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... filename) {

            int count;
            // Starting from current rather than 0 means a second run of the same task object would
            // resume after the files already attempted.
            for (int i = current; i < filename.length; i++) {
                try {
                    // The check runs once per file, on this task's own flag. A file that is already
                    // being copied finishes before cancellation takes effect.
                    if(isCancelled()) {
                        return null;
                    }

                    String imageName = filename[i];
                    // continue also skips the counter updates at the bottom, so an empty name adds
                    // nothing to current or downloaded.
                    if(imageName.isEmpty())
                        continue;
                    // The remote path reuses the same relative name as the local one, so the
                    // site's folder layout is mirrored on disk.
                    URL url = new URL(Utils.SiteUrl + "image/" + imageName);

                    System.out.println(i+1 + ":  " + filename[i]);
                    URLConnection connection = url.openConnection();
                    // getContentLength returns the Content-Length header value, or -1 when the
                    // server sends none.
                    connection.connect();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    int lengthOfFile = connection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream(),
                            8192);

                    String destinationPath = mediaStorageDir + File.separator + filename[i];
                    File destinationFile = new File(destinationPath);
                    // Creates the folders named inside the image name. The parent is never null
                    // here, because the path always contains a separator after mediaStorageDir.
                    destinationFile.getParentFile().mkdirs();

                    // Output stream
                    OutputStream output = new FileOutputStream(destinationPath);

                    // The file is copied in 1 KB chunks, read through the 8 KB buffered stream.
                    byte data[] = new byte[1024];

                    // This local total shadows the activity field of the same name and counts only
                    // the bytes of the current file.
                    long total = 0;

                    // Progress is published once per chunk, before that chunk is written. For a
                    // 10240-byte file with 3 ticked files, after 5120 bytes the value is
                    // 5120·100·0.03/10240 = 1.5, which is sent as "1".
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100 * factor) / lengthOfFile),
                                "" + i);

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();
                    // Only a file copied without an exception leaves the selection. A name whose
                    // download threw is logged by the catch below and stays ticked for the next
                    // run.
                    selectedImages.remove(filename[i]);

                } catch (Exception e) {
                    Log.e("Error", String.valueOf(e.getMessage()));
                }
                // Both counters rise for failed files too, so downloaded adds this task's attempts
                // to the files found at startup.
                current++;
                downloaded++;

            }

            return null;
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage

            pDialog.setProgress(Integer.parseInt(progress[1]));
            // The primary bar marks which file is in progress, and the secondary bar marks how far
            // it has got. Both are on the 0–countFiles scale set by the dialog's max.
            pDialog.setSecondaryProgress(Integer.parseInt(progress[0]));
            // Integer division happens before rounding, so 3 of 8 files shows 300/8 = 37%. total
            // is not zero here, because starting a download needs at least one row.
            Integer percent = Math.round(downloaded * 100 / total);
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_download) + " "
                    + downloaded + "/" + total
                    + " (" + percent + "%)");
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {

            // dismiss the dialog after the file was downloaded
            pDialog.dismiss();
            // обновление ListView, чтобы отметить скачанные
            ((CustomCursorAdapter) lvDownload.getAdapter()).notifyDataSetChanged();

            // Restores the download icon, so the button again reads as "start".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fab.setImageDrawable(getResources()
                        .getDrawable(R.mipmap.ic_action_download, mContext.getTheme()));
            } else {
                fab.setImageDrawable(getResources()
                        .getDrawable(R.mipmap.ic_action_download));
            }
            Utils.showSnackBar(getBaseContext(),
                    findViewById(android.R.id.content),
                    getBaseContext().getString(R.string.download_finished),
                    Snackbar.LENGTH_LONG);
            // Leaves the finished task in the cancelled state. Without it, the button would see a
            // task that is not cancelled and treat the next tap as a stop request.
            mDownloadTask.cancel(false);
        }

        /**
         * After the task is cancelled
         * Dismiss the progress dialog
         **/
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Keeps the task in the cancelled state that the FAB toggle tests for. A newer task that
            // the FAB has started since is left running.
            cancel(false);
            // обновление ListView, чтобы отметить скачанные
            ((CustomCursorAdapter) lvDownload.getAdapter()).notifyDataSetChanged();
            // Dismisses the dialog that onPreExecute stored in the activity field.
            pDialog.dismiss();

        }

    }
    /**
     * Showing Dialog
     */
    @SuppressWarnings("deprecation")
    protected ProgressDialog CreateDialog(int id) {
        // do not download if task cancelled
        if(mDownloadTask.isCancelled()) {
            return null;
        }

        // The dialog is horizontal, with its max set to the number of ticked files. Because it is
        // cancelable, back or an outside tap only hides it; the download keeps running.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.downloading_file));
        pDialog.setProgressDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.progressbar_states));
        pDialog.setIndeterminate(false);
        pDialog.setMax(selectedImages.size());
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setCancelable(true);
        pDialog.show();
        return pDialog;
    }

    /**
     * Refills the selection with every row name in cursor order. It leaves the shared cursor past
     * its last row, so any later walk over the cursor must rewind first, as the menu actions do.
     */
    private void SelectAll()
    {
        selectedImages.clear();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            selectedImages.add(cursor.getString(cursor.getColumnIndexOrThrow("image_name")));
            cursor.moveToNext();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_select_all) {
            SelectAll();
            // Only views that are on screen are ticked directly. Off-screen rows take their state
            // from selectedImages when notifyDataSetChanged rebinds them. Each row's root is taken
            // to be a LinearLayout.
            for (int i = 0; i < lvDownload.getChildCount(); i++) {
                LinearLayout linearLayout = (LinearLayout) lvDownload.getChildAt(i);
                CheckBox checkBox = (CheckBox) linearLayout.findViewById(R.id.cbFileDownload);
                checkBox.setChecked(true);
            }
            ((CustomCursorAdapter) lvDownload.getAdapter()).notifyDataSetChanged();
            return true;
        } else if (id == R.id.action_deselect_all) {
            selectedImages.clear();
            for (int i = 0; i < lvDownload.getChildCount(); i++) {
                LinearLayout linearLayout = (LinearLayout) lvDownload.getChildAt(i);
                CheckBox checkBox = (CheckBox) linearLayout.findViewById(R.id.cbFileDownload);
                checkBox.setChecked(false);
            }
            ((CustomCursorAdapter) lvDownload.getAdapter()).notifyDataSetChanged();
            return true;
        }
        else if (id == R.id.action_inverse_all) {
            // Flips each row's membership: with a, b and c listed and only a ticked, the result is
            // b and c. The selection is left as it was when storage cannot be read, although the
            // list is still refreshed.
            if(Utils.isExternalStorageReadable()) {
                cursor.moveToFirst();
                String fileImage;
                while (!cursor.isAfterLast()) {
                    fileImage = cursor.getString(cursor.getColumnIndexOrThrow("image_name"));

                    if (selectedImages.contains(fileImage)) {
                        selectedImages.remove(fileImage);
                    } else {
                        selectedImages.add(fileImage);
                    }
                    cursor.moveToNext();
                }
            }
            ((CustomCursorAdapter) lvDownload.getAdapter()).notifyDataSetChanged();
            return true;
        }
        else if (id == R.id.action_select_missing) {

            if(Utils.isExternalStorageReadable()) {
                selectedImages.clear();
                File image;

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    image = new File(mediaStorageDir + File.separator
                            + cursor.getString(cursor.getColumnIndexOrThrow("image_name")));

                    // Uses the same 10000-byte threshold as the startup scan, so a file of that
                    // size or less is selected just like an absent one.
                    if(!image.exists() || image.length()<=10000) {
                        selectedImages.add(cursor.getString(cursor.getColumnIndexOrThrow("image_name")));
                    }
                    cursor.moveToNext();
                }
                ((CustomCursorAdapter) lvDownload.getAdapter()).notifyDataSetChanged();
                return true;
            }

            Utils.showSnackBar(getBaseContext(),
                    findViewById(android.R.id.content),
                    getBaseContext().getString(R.string.no_access_external_memory),
                    Snackbar.LENGTH_LONG, 2);

            // Returning false after the notice reports that the item was not handled.
            return false;
        }
        else if(id == R.id.action_delete_all_images)
        {

            if(Utils.isExternalStorageWritable()) {
                // downloaded is the count from the startup scan plus the files this screen has
                // attempted; zero means there is nothing to delete.
                if(downloaded==0) {
                    // Снек бар для вывода результатов "Изображения отсутствуют"
                    Utils.showSnackBar(getBaseContext(),
                            findViewById(android.R.id.content),
                            getBaseContext().getString(R.string.no_images),
                            Snackbar.LENGTH_LONG);
                }
                else
                {
                    // The deletion runs only if the user confirms; choosing the negative option
                    // does nothing.
                    SimpleAlertDialog.build(this, getString(R.string.action_delete_all_images) + "?", getString(R.string.delete_all_images_message), new SimpleAlertDialog.SimpleAlertListener() {
                        @Override
                        public void onPositive() {
                            new DeleteFilesAsyncTask().execute();
                        }

                        @Override
                        public void onNegative() {
                        }
                    }).show();
                }
            }
            else {
                // Снек бар для вывода результатов
                Utils.showSnackBar(getBaseContext(),
                        findViewById(android.R.id.content),
                        getBaseContext().getString(R.string.no_access_external_memory),
                        Snackbar.LENGTH_LONG, 2);
            }

        }

        // The delete branch and any unmatched id reach this call.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the saved language after a configuration change, because this activity
        // handles such changes itself rather than being recreated.
        LocaleHelper.onCreate(this, (String) SharedPreferencesHelper.get(getBaseContext(),"language","ru"));
    }

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission() {
        // The request is made also when a rationale should be shown, that is after an earlier
        // refusal, so the folder can still be set once the permission is granted.
        ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, Config.PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The request code matches the one passed in requestPermission. A denial closes the
            // screen.
            case Config.PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted, Now you can use local drive.");
                    // The folder is set only now, so code that runs before permission is granted
                    // works with a null folder.
                    mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" +getPackageName());
                } else {
                    Log.e("value", "Permission Denied, You cannot use local drive. " + getApplicationContext().getFilesDir().getPath());
                    onBackPressed();
                }
                break;
        }
    }

    /**
     * Checks, off the UI thread, whether each row's file exists. Present files are counted into
     * downloaded and the rest are ticked; then the adapter is attached and the title is written.
     */
    private class LoadListViewAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * This field shadows the activity's pDialog, so this wait dialog never interferes with the
         * download dialog. onPreExecute replaces the instance before showing it.
         */
        ProgressDialog pDialog = new ProgressDialog(DownloadActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(DownloadActivity.this);
            pDialog.setMessage(getResources().getString(R.string.wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                if (Utils.isExternalStorageReadable()) {

                    File image;

                        // Walks from the row set by LoadActivity to the end, leaving the cursor
                        // past its last row.
                        while (!cursor.isAfterLast()) {
                            image = new File(mediaStorageDir + File.separator
                                    + cursor.getString(cursor.getColumnIndexOrThrow("image_name")));

                            // A file counts as present only if it exists and is larger than 10000
                            // bytes. A 4 KB file, for example, is ticked for download again.
                            if(image.exists() && image.length()>10000) {
                                downloaded++;
                            }
                            else
                            {
                                // Names are added without a contains check, because the selection
                                // is still empty when the scan runs at startup.
                                selectedImages.add(cursor.getString(cursor.getColumnIndexOrThrow("image_name")));
                            }
                            cursor.moveToNext();
                        }
                    return true;
                } else {
                    // Something is wrong. It may be one of many other states, but all we need
                    //  to know is we can not use it for reading
                    return false;
                }

            } catch ( Exception ex ) {
                Log.e(TAG, "error", ex );
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            super.onPostExecute( bool );

            // The adapter is attached only after the scan, so selectedImages is complete before
            // the first bind. The menu actions cast getAdapter to this type and depend on this
            // step having run. The scan's result does not change what happens here.
            CustomCursorAdapter adapter = new CustomCursorAdapter(DownloadActivity.this, cursor);
            lvDownload.setAdapter(adapter);

            // Guards against an empty table; for example, 7 of 20 gives 35%.
            Integer percent = total > 0 ? Math.round(downloaded * 100 / total) : 0;
            getSupportActionBar().setTitle(getResources().getString(R.string.downloaded) + " "
                    + downloaded + "/" + total
                    + " (" + percent + "%)");

            pDialog.dismiss();
        }
    }


    /**
     * Deletes the whole image folder in the background. On success it ticks every row, because no
     * file remains, and resets the count and title.
     */
    private class DeleteFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog pDialog = new ProgressDialog(DownloadActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(DownloadActivity.this);
            pDialog.setMessage(getResources().getString(R.string.wait));
            pDialog.setIndeterminate(false);
            // Not cancelable, so the dialog stays up until the deletion ends.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                if (Utils.isExternalStorageReadable()) {

                    Utils.deleteRecursive(new File(mediaStorageDir.getCanonicalPath()));
                    // The selection is emptied here and filled again by SelectAll in onPostExecute
                    // when the deletion succeeded.
                    selectedImages.clear();
                    return true;
                } else {
                    // Something is wrong. It may be one of many other states, but all we need
                    //  to know is we can not use it for reading
                    return false;
                }

            } catch ( Exception ex ) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            super.onPostExecute(bool);
            Utils.hideKeyboard(DownloadActivity.this);

            pDialog.dismiss();
            if(bool) {
                System.out.println("All Files Deleted");
                SelectAll();
                // Nothing remains on disk, so the count restarts at zero, and the title shows
                // 0/total with 0%.
                downloaded = 0;
                getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_download) + " "
                        + 0+ "/" + total
                        + " (" + 0 + "%)");
                ((CustomCursorAdapter) lvDownload.getAdapter()).notifyDataSetChanged();
                Utils.showSnackBar(getBaseContext(),
                        findViewById(android.R.id.content),
                        getBaseContext().getString(R.string.delete_all_images_done),
                        Snackbar.LENGTH_LONG);
            }

            else
            {
                // Shown when storage cannot be read or the deletion threw; the selection and count
                // stay as they were, except that the selection may already have been emptied.
                Utils.showSnackBar(getBaseContext(),
                        findViewById(android.R.id.content),
                        getBaseContext().getString(R.string.error_delete_images),
                        Snackbar.LENGTH_LONG, 2);
                System.out.println("Error Delete Files");
            }

        }
    }
}

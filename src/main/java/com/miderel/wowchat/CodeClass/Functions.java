package com.miderel.wowchat.CodeClass;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.miderel.wowchat.Chat.Group.Group_Chat_GetSet;
import com.miderel.wowchat.Chat.Usesrs_Chat.Chat_GetSet;
import com.miderel.wowchat.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Static helpers used across the app. The loader is one static field, so at most one loader exists
 * at a time.
 */
public class Functions {

    /**
     * Country codes offered in the news spinner, filled by Country_list(). The news screens reorder
     * it in place, so it is filled once and never rebuilt.
     */
    public static ArrayList<String> languagesList = new ArrayList<>();

    /**
     * The loader shown by Show_loader and dismissed by cancel_loader; null while none is shown.
     */
    private static Dialog dialog;

    /**
     * Key sent with static map requests. A placeholder: the map service reached from this build
     * does not check it.
     */
    private static final String static_map_key = "stub-key";

    /**
     * Runtime permissions a chat needs: camera, microphone and storage. From Android 13 storage is
     * asked for per media kind.
     */
    private static final String[] chat_permissions = Build.VERSION.SDK_INT >= 33
            ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO}
            : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Country_list returns these in this order, and languagesList takes this order on its first
     * fill.
     */
    private static final String[] newsapi_countries = {
            "ae", "ar", "at", "au", "be", "bg", "br", "ca", "ch", "cn", "co", "cu", "cz", "de", "eg",
            "fr", "gb", "gr", "hk", "hu", "id", "ie", "il", "in", "it", "jp", "kr", "lt", "lv", "ma",
            "mx", "my", "ng", "nl", "no", "nz", "ph", "pl", "pt", "ro", "rs", "ru", "sa", "se", "sg",
            "si", "sk", "th", "tr", "tw", "ua", "us", "ve", "za"};


    /**
     * Shows a modal spinner. A loader already on screen is closed first, so one cancel_loader
     * always clears the screen.
     */
    public static void Show_loader(Context context, boolean outside_touch, boolean cancelable) {
        // Without this the earlier dialog would lose its only reference and could never be
        // dismissed.
        cancel_loader();
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.item_dialog_loader);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCanceledOnTouchOutside(outside_touch);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    /**
     * Closes the loader if one is shown; safe to call at any time.
     */
    public static void cancel_loader() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when already hidden, so a loader the user closed is not held.
            dialog = null;
        }
    }

    /**
     * Snackbar.make looks up the hierarchy of view for a parent, so view must be attached to a
     * window.
     */
    public static void snakbar_message(Context context, View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Asks for confirmation. The callback receives "yes" on confirm and "no" on cancel; closing
     * the dialog any other way gives no answer.
     */
    public static void Show_Alert(Context context, String title, String message, final Callback callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Dismissed before the callback, so the callback may open another dialog.
                        dialogInterface.dismiss();
                        if (callback != null) {
                            callback.Responce("yes");
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (callback != null) {
                            callback.Responce("no");
                        }
                    }
                })
                .show();
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            // With nothing focused, the decor view gives a token of the same window, so the
            // keyboard still hides.
            focused = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /**
     * True when camera, microphone and storage are all granted. Otherwise the missing ones are
     * requested (the answer comes to the activity) and false is returned, so the caller does
     * nothing this time.
     */
    public static boolean check_permissions(Activity activity) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : chat_permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Request code 2 is the code the activity's permission result arrives with.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 2);
        return false;
    }

    public static int convertDpToPx(Context context, int dp) {
        // Rounded to the nearest pixel, e.g. 10 dp at density 2.625 is 26.25, giving 26 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static void Copy_text(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
            Toast.makeText(context, "Text copied", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies src over dst, creating the folders of dst first.
     */
    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // src is opened first, so dst is not created or truncated when src cannot be read. Both
        // streams are closed on any failure.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * File-system path of a picked file. A file Uri gives its own path; a content Uri gives the
     * media store path when the provider has one, else the content is copied into the cache
     * folder and that copy's path is returned.
     */
    public static String getPath(Context context, Uri uri) throws IOException {
        // A Uri without a scheme is taken as a plain path.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // A provider without a DATA column, or one that refuses the query, falls through to
            // the copy below.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    // A stored path whose file is not found is treated like no path.
                    if (path != null && new File(path).exists()) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(Variables.tag, "no media path for " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        // Characters other than letters, digits, dot, underscore and hyphen become "_", e.g. "my
        // file (1).pdf" becomes "my_file__1_.pdf". The time prefix keeps copies made at different
        // times apart.
        String name = uri.getLastPathSegment() == null ? "picked" : uri.getLastPathSegment().replaceAll("[^A-Za-z0-9._-]", "_");
        File copy = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + name);
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // The copy lives in the cache folder, which the system may clear when space runs low.
        return copy.getAbsolutePath();
    }

    /**
     * Reads an image for upload. A decodable picture is re-encoded as JPEG at quality 20, as the
     * picker paths do; anything else is passed on unchanged.
     */
    public static ByteArrayOutputStream getByteArrayOutputStream(InputStream inputStream) throws IOException {
        // The whole input is held in memory, then the stream is closed even if reading fails.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try {
            copy(inputStream, raw);
        } finally {
            inputStream.close();
        }
        byte[] bytes = raw.toByteArray();
        // decodeByteArray gives null for data it cannot decode, e.g. a non-image file.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return raw;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG has no alpha, so transparent areas of a PNG come out filled.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
        // An empty result falls back to the original bytes.
        return baos.size() > 0 ? baos : raw;
    }

    /**
     * Local copy of a chat file: external storage, Download_Folder, the other party's id (or the
     * group id), then chat id and extension.
     */
    public static String Get_full_file_path(String ownerId, String chatId, String extension) {
        // e.g. owner "u7", chat "c42", "mp4" gives <external storage>/WowChat/u7/c42.mp4;
        // Download_Folder supplies the separators.
        return Environment.getExternalStorageDirectory() + Variables.Download_Folder + ownerId + "/" + chatId + "." + extension;
    }

    /**
     * Queues the media of a chat message into its Get_full_file_path, keyed by receiver id.
     * Returns the DownloadManager id.
     */
    public static long DownloadData_forChat(Context context, Chat_GetSet item) {
        // extension_of maps the type to the file extension; any type but video and document gets
        // mp3.
        return Download(context, item.getPic_url(),
                Get_full_file_path(item.getReceiver_id(), item.getChat_id(), extension_of(item.getType())),
                item.getType());
    }

    /**
     * Same as DownloadData_forChat for a group message, keyed by group id.
     */
    public static long DownloadData_Group(Context context, Group_Chat_GetSet item) {
        return Download(context, item.getPic_url(),
                Get_full_file_path(item.getGroup_id(), item.getChat_id(), extension_of(item.getType())),
                item.getType());
    }

    /**
     * State of a queued download: "STATUS_SUCCESSFUL", "STATUS_FAILED", "STATUS_RUNNING",
     * "STATUS_PENDING" or "STATUS_PAUSED". An id the DownloadManager no longer knows counts as
     * failed, so the row stops waiting and a tap can start it again.
     */
    public static String Check_Image_Status(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) {
            return "STATUS_FAILED";
        }
        try {
            if (!cursor.moveToFirst()) {
                return "STATUS_FAILED";
            }
            // Only the first row is read; filtering by one id gives at most one.
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    return "STATUS_SUCCESSFUL";
                case DownloadManager.STATUS_FAILED:
                    return "STATUS_FAILED";
                case DownloadManager.STATUS_RUNNING:
                    return "STATUS_RUNNING";
                case DownloadManager.STATUS_PAUSED:
                    return "STATUS_PAUSED";
                // Covers STATUS_PENDING and any status not listed above.
                default:
                    return "STATUS_PENDING";
            }
        } finally {
            cursor.close();
        }
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // From Android 8 this list holds only the caller's own services, which is all this check
        // needs.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matched by full class name, so a service class of the same simple name in another
            // package does not count.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Random letters and digits, e.g. a call room name.
     */
    public static String get_Random_string(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        // 62 symbols, so length 8 gives 62^8, about 2.2e14, strings. Length 0 gives ""; a negative
        // length throws from the StringBuilder.
        Random random = new Random();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    /**
     * Static map picture of a shared location, with a marker on it.
     */
    public static String Get_static_map_view_url(Context context, String lat, String lng) {
        // %7C is the URL-encoded "|" between marker style and position. lat and lng are inserted
        // as given, without escaping.
        return "https://maps.googleapis.com/maps/api/staticmap?center=" + lat + "," + lng
                + "&zoom=15&size=360x230&markers=color:red%7C" + lat + "," + lng
                + "&key=" + static_map_key;
    }

    /**
     * Day header of a message: "Today", "Yesterday" or the date, e.g. "05 Mar 2024". A timestamp
     * that does not parse is returned as it is.
     */
    public static String Date_to_today_or_yesterday(Context context, String timestamp) {
        Date date = parse_timestamp(timestamp);
        if (date == null) {
            // A null timestamp gives "", not "null".
            return timestamp == null ? "" : timestamp;
        }
        int days = days_before_today(date);
        if (days == 0) {
            return "Today";
        } else if (days == 1) {
            return "Yesterday";
        }
        // Locale.ENGLISH keeps month names in English whatever the device language.
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(date);
    }

    /**
     * Inbox and last-seen label: the time for today (e.g. "02:05 PM"), "Yesterday", or the date
     * (e.g. "05-03-2024"). A timestamp that does not parse is returned as it is.
     */
    public static String ChangeDate_to_today_or_yesterday(Context context, String timestamp) {
        Date date = parse_timestamp(timestamp);
        if (date == null) {
            return timestamp == null ? "" : timestamp;
        }
        int days = days_before_today(date);
        if (days == 0) {
            // hh with a is 12-hour time, e.g. 14:05 shows as "02:05 PM".
            return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(date);
        } else if (days == 1) {
            return "Yesterday";
        }
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(date);
    }

    /**
     * The calendar's time as seen in another time zone, e.g. "02:05 PM". An unknown zone id
     * falls back to GMT.
     */
    public static String get_date_withformat_withtimezone(Calendar calendar, String timeZoneId) {
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        // e.g. 14:05 UTC seen in "Asia/Kolkata" gives "07:35 PM".
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(calendar.getTime());
    }

    /**
     * Countries newsapi.org has headlines for, as lower-case ISO codes (the form of
     * getSimCountryIso). Also fills languagesList once; later calls leave its order alone.
     */
    public static ArrayList<String> Country_list() {
        ArrayList<String> list = new ArrayList<>();
        for (String code : newsapi_countries) {
            list.add(code);
            // The contains check keeps languagesList free of duplicates, so repeated calls neither
            // grow nor reorder it.
            if (!languagesList.contains(code)) {
                languagesList.add(code);
            }
        }
        return list;
    }


    /**
     * The returned id is the one Check_Image_Status takes.
     */
    private static long Download(Context context, String url, String path, String type) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(file.getName());
        request.setDescription("Downloading " + type);
        // The notification shows while the download runs.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationUri(Uri.fromFile(file));
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return downloadManager.enqueue(request);
    }

    private static String extension_of(String type) {
        if ("video".equals(type)) {
            return "mp4";
        } else if ("document".equals(type)) {
            return "pdf";
        }
        return "mp3";
    }

    private static Date parse_timestamp(String timestamp) {
        if (timestamp == null) {
            return null;
        }
        try {
            return Variables.df.parse(timestamp);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 0 for today, 1 for yesterday, and so on, counted in calendar days of the device zone.
     */
    private static int days_before_today(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        // Year and day of year are compared together, so the same day in another year does not
        // count.
        if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return 0;
        }
        // Stepping back one day rolls the year, so 31 Dec still counts as yesterday on 1 Jan.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return 1;
        }
        // 2 stands for any earlier day, and also for any future date.
        return 2;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here; the callers close both.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

}

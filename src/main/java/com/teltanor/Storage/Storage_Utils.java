/*
 * Keeps app files under a OneWay folder on external storage. It checks and requests file access:
 * all-files access on Android 11 and later, read and write permission before that. It creates the
 * Images, Database, Pdf and Excel subfolders and writes base64 data to files it can open in
 * another app. Each file operation first calls check_permission with REQUEST_SERVICE, which on
 * denial notifies the Storage_Interface and makes the operation return early. request_permission
 * only starts the grant flow, through the supplied launcher or the system permission dialog.
 */
package com.teltanor.Storage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.teltanor.Logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Storage_Utils {
    private final int PERMISSION_REQUEST_CODE = 100;
    Context context;
    ActivityResultLauncher<Intent> storage_launcher;
    private Activity activity;
    private Storage_Interface storage_interface;
    public final static int REQUEST_SERVICE = 1;
    public final static int TRIGGER_CALLBACK = 2;

    public File storage_dir = new File(Environment.getExternalStorageDirectory() + "/OneWay");
    public File images_dir;
    public File db_dir;


    public Storage_Utils(Activity activity, Context context, ActivityResultLauncher<Intent> storage_launcher, Storage_Interface storage_interface) {
        this.activity = activity;
        this.context = context;
        this.storage_launcher = storage_launcher;
        this.storage_interface = storage_interface;
        // Runs only when permission is already held, so building the object without it fires no
        // denial callback. In that case images_dir and db_dir stay null until init_directories is
        // called.
        if (is_permission_granted()) {
            init_directories();
        }
    }


    /**
     * From Android 11 (API 30) only all-files access counts. Below that, READ and WRITE external
     * storage must both be granted, so holding just one returns false.
     */
    public boolean is_permission_granted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int write_permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int read_permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            return read_permission == PackageManager.PERMISSION_GRANTED &&
                    write_permission == PackageManager.PERMISSION_GRANTED;
        }
    }

    public boolean check_permission() {
        return check_permission(0);
    }

    /**
     * On denial, on_storage_permission_denied receives true only when trigger equals
     * REQUEST_SERVICE. The no-argument form passes 0, so it reports false.
     */
    public boolean check_permission(int trigger) {
        boolean permission_granted = is_permission_granted();
        if (!permission_granted) {
            storage_interface.on_storage_permission_denied(trigger == REQUEST_SERVICE);
            return false;
        }
        return true;
    }

    public void request_permission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.putExtra("job", Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.putExtra("job_code", PERMISSION_REQUEST_CODE);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    storage_launcher.launch(intent);
                } catch (Exception e) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    intent.putExtra("job", Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.putExtra("job_code", PERMISSION_REQUEST_CODE);
                    storage_launcher.launch(intent);
                }
            }
        } else {
            // Below Android 11 the runtime permission dialog is shown; its result goes to the
            // activity's onRequestPermissionsResult with request code 100.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }


    /**
     * Returns whether the base folder exists afterwards. Images and Database are made with mkdir,
     * which leaves an already existing folder in place.
     */
    public boolean init_directories() {
        try {
            if (!check_permission(REQUEST_SERVICE)) {
                return false;
            }
            if (!storage_dir.exists()) {
                storage_dir.mkdirs(); // Create the folder if it doesn't exist
            }

            if (storage_dir.exists()) {
                images_dir = new File(storage_dir.getAbsolutePath() + "/Images");
                images_dir.mkdir();
                db_dir = new File(storage_dir.getAbsolutePath() + "/Database");
                db_dir.mkdir();
            }

            return storage_dir.exists();

        } catch (Exception e) {
            Logger.error("init_directories : " + e.toString());
            return false;
        }
    }

    /**
     * Returns the absolute path of storage_dir/sub_dir_name, creating it if needed; for example,
     * "Pdf" gives ".../OneWay/Pdf". It returns null when permission is denied, and an empty string
     * when the base folder cannot be made or an exception occurs.
     */
    public String create_directory(String sub_dir_name) {
        try {
            if (!check_permission(REQUEST_SERVICE)) {
                return null;
            }
            if (!storage_dir.exists()) {
                storage_dir.mkdirs(); // Create the folder if it doesn't exist
            }
            if (storage_dir.exists()) {
                File subDir = new File(storage_dir.getAbsolutePath() + "/" + sub_dir_name);
                subDir.mkdirs();
                return subDir.getAbsolutePath();
            }
        } catch (Exception e) {
            Logger.error("create_directory : " + e.toString());
        }
        return "";
    }


    /**
     * Decodes blobData into a file and returns it. It returns null on denied permission, a name
     * resolving outside its target folder, or a write error. With explorer true, the saved file is
     * also opened.
     */
    public File blob_to_file(String file_name, String blobData, boolean explorer) {
        if (!check_permission(REQUEST_SERVICE)) {
            return null;
        }
        // Inserts a space and the current time before a .pdf, .xls or .xlsx extension, so saves
        // made in different seconds get different names. For example, "report.pdf" becomes "report
        // <yyyy-MM-dd HH-mm-ss>.pdf". "book.xlsx" matches ".xls" first and keeps the final "x", so
        // it still ends in ".xlsx". The match is case-sensitive.
        String pattern = "\\.(pdf|xls|xlsx)";
        String replacement = " " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")) + ".$1";
        file_name = file_name.replaceAll(pattern, replacement);

        // Only these two data-URL prefixes are removed, leaving the bare base64 payload for
        // decoding.
        blobData = blobData.replace("data:application/pdf;base64,", "");
        blobData = blobData.replace("data:application/octet-stream;base64,", "");

        byte[] decodedBytes = Base64.decode(blobData, Base64.DEFAULT);

        // The extension is compared case-insensitively. PDFs go to Pdf, xls and xlsx to Excel, and
        // anything else straight into the base folder.
        String filePath = storage_dir.getAbsolutePath();
        String file_extension = get_file_extension(file_name);
        switch (file_extension.toLowerCase()) {
            case "pdf":
                filePath = create_directory("Pdf");
                break;
            case "xls":
            case "xlsx":
                filePath = create_directory("Excel");
                break;
            default:
                break;
        }
        File outputFile = new File(filePath, file_name);
        try {
            // Refuses a name such as "../x.pdf" that resolves outside filePath before anything is
            // written.
            if (!is_inside(new File(filePath == null ? "" : filePath), outputFile)) {
                Logger.error("Storage_Utils.blob_to_file() : file name outside target directory " + file_name);
                return null;
            }

            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                fos.write(decodedBytes);
            }
            if (explorer)
                file_explorer(outputFile);
            return outputFile;
        } catch (FileNotFoundException e) {
            Logger.error("Storage_Utils.blob_to_file() : FileNotFoundException " + e.toString());
        } catch (IOException e) {
            Logger.error("Storage_Utils.blob_to_file() : IOException " + e.toString());
        }
        return null;
    }


    /**
     * Opens the file in another app through a FileProvider content URI with authority
     * "<package>.provider", granting the viewer read access. Returns false on denied permission or
     * on any exception, such as no app handling the type.
     */
    public boolean file_explorer(File file) {
        try {
            if (!check_permission(REQUEST_SERVICE)) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String mimeType = activity.getContentResolver().getType(uri);

            // When the provider reports no type, pdf maps to application/pdf and both xls and xlsx
            // to application/vnd.ms-excel. Other extensions keep the type null.
            if (mimeType == null) {
                // Guess the MIME type from the file extension
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                if (fileExtension != null) {
                    if (fileExtension.equalsIgnoreCase("pdf")) {
                        mimeType = "application/pdf";
                    } else if (fileExtension.equalsIgnoreCase("xls") || fileExtension.equalsIgnoreCase("xlsx")) {
                        mimeType = "application/vnd.ms-excel";
                    }
                }
            }

            intent.setDataAndType(uri, mimeType);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error("Storage_Utils.file_explorer() : " + e.toString());
            return false;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix check. The added separator
     * stops "/a/Pdf" from accepting "/a/PdfOther/f".
     */
    private static boolean is_inside(File base_dir, File file) throws IOException {
        String base_path = base_dir.getCanonicalPath();
        if (!base_path.endsWith(File.separator)) {
            base_path = base_path + File.separator;
        }
        return file.getCanonicalPath().startsWith(base_path);
    }

    /**
     * Returns the text after the last dot, so "a.b.pdf" gives "pdf". A null name, a name with no
     * dot, or a trailing dot gives "".
     */
    public static String get_file_extension(String filename) {
        if ((filename != null) && (filename.lastIndexOf(".") != -1)) {
            return filename.substring(filename.lastIndexOf(".") + 1);
        } else return "";
    }
}

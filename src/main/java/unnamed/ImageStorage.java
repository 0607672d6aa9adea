/*
 * Saves bitmaps as PNG or JPEG files in app-specific folders and reads and writes small text files
 * in the app's private storage. saveThumbnail and saveProductLayoutImage go through
 * saveImageInDir, which picks a fresh random name in an external-storage folder. saveSizedImage
 * instead names the file by index and size in a folder the caller gives. Both paths end in
 * writeBitmap, which adds the extension, compresses at quality 90 and returns the absolute path.
 * buildImagePath produces the same file name that saveSizedImage writes, and getFilesDir falls
 * back to internal storage when external storage is unavailable.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Random;

/**
 * 存储图片的类
 *
 */
public class ImageStorage {
    private final static TaggedLogger log = new TaggedLogger(ImageStorage.class);

    /**
     * Folder name passed to getExternalFilesDir when saving thumbnails.
     */
    public static final String THUMBNAIL_DIR = "StickerbooksThumbnails";

    public static final String LAYOUT_IMAGE_DIR = "ProductLayoutImages";

    /**
     * Writes a PNG with a generated name under the external THUMBNAIL_DIR folder and returns its
     * absolute path; throws IOException when external storage is unavailable or the bitmap is null
     * or recycled.
     */
    public static String saveThumbnail(Context context, Bitmap bitmap, int saveLevel) throws IOException {
        return saveImageInDir(context, THUMBNAIL_DIR, bitmap, Bitmap.CompressFormat.PNG);
    }

    /**
     * Creates dirPath if needed and writes a JPEG named index-widthxheight.jpg; for example index
     * 2 at 300 by 200 gives 2-300x200.jpg, and an existing file of that name is overwritten.
     */
    public static String saveSizedImage(Context context, Bitmap bitmap, String dirPath, int width, int height,
            int index) throws IOException {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = index + "-" + width + "x" + height;
        return writeBitmap(dir, fileName, bitmap, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Builds a path with the same file name saveSizedImage writes for these arguments, without
     * touching the file system.
     */
    public static String buildImagePath(String dirPath, int width, int height, int index) {
        String fileName = index + "-" + width + "x" + height + ".jpg";
        return dirPath + "/" + fileName;
    }

    /**
     * Reads a file from the app's private internal storage; lines are joined with no separator, so
     * line breaks are dropped, and null is returned when the file is missing or unreadable.
     */
    public static String readTextFile(Context context, String fileName) {
        try {
            FileInputStream fileInputStream = context.openFileInput(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            reader.close();
            fileInputStream.close();

            return builder.toString();
        } catch (FileNotFoundException ex) {
            log.info("Failed loading string from file - file can not be opened for reading.");
        } catch (IOException ex) {
            log.debugWithException("Failed loading string from file.", ex);
        }
        return null;
    }

    /**
     * Replaces any existing content of the private file, since MODE_PRIVATE does not append; the
     * text uses the platform default charset, and failure returns false instead of throwing.
     */
    public static boolean writeTextFile(Context context, String fileName, String content) {
        try {
            OutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            writer.write(content);
            writer.flush();
            writer.close();
            return true;
        } catch (FileNotFoundException ex) {
            log.info("Failed saving string to file - file can not be opened for writing.");
        } catch (IOException ex) {
            log.debugWithException("Failed saving string to file.", ex);
        }
        return false;
    }

    /**
     * The base name is the current time in milliseconds followed by a random long, so time 1000
     * and random -42 give "1000-42"; the loop draws again while a file with that exact name
     * exists.
     */
    private static String saveImageInDir(Context context, String dirName, Bitmap bitmap,
            Bitmap.CompressFormat format) throws IOException {
        // getExternalFilesDir returns null when external storage is unavailable; that case is
        // reported as an IOException.
        File dir = context.getExternalFilesDir(dirName);
        if (dir == null) {
            throw new IOException("External storage is not available");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Random r = new Random();
        String finalFileName = null;
        while (finalFileName == null) {
            String fileName = Long.toString(System.currentTimeMillis()) + Long.toString(r.nextLong());
            File file = new File(dir, fileName);
            if (!file.exists()) {
                finalFileName = fileName;
            }
        }
        return writeBitmap(dir, finalFileName, bitmap, format);

    }

    private static String writeBitmap(File directory, String fileName, Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        // A recycled bitmap can no longer be compressed, so both it and null are rejected before
        // any file is created.
        if (bitmap == null || bitmap.isRecycled()) {
            log.info("Failed saving bitmap to file - bitmap is null or recycled");
            throw new IOException("Failed saving bitmap to file - bitmap is null or recycled");
        }

        String extension;
        // The extension is added here, so callers pass bare names; a format other than PNG or JPEG
        // gets ".img".
        switch (format) {
            case PNG:
                extension = ".png";
                break;
            case JPEG:
                extension = ".jpg";
                break;
            default:
                extension = ".img";
                break;
        }

        File file = new File(directory, fileName + extension);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // Quality 90 applies to JPEG; PNG is lossless and ignores it.
            bitmap.compress(format, 90, fileOutputStream);
            fileOutputStream.flush();
        } catch (FileNotFoundException ex) {
            log.info("Failed saving bitmap to file - file cannot be opened for writing.");
            // Both failures are logged and rethrown unchanged, while the finally block still
            // closes the stream.
            throw ex;
        } catch (IOException ex) {
            log.debugWithException("Failed saving bitmap to file.", ex);
            throw ex;
        } finally {
            if (fileOutputStream != null) {
                try {
                    // A failure while closing is swallowed so it cannot replace an exception
                    // already being thrown or stop the path from being returned.
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return file.getAbsolutePath();
    }


    /**
     * Any exception, such as the NullPointerException that File throws for a null path, is
     * reported as false.
     */
    public static boolean fileExists(String filePath) {
        try {
            File file = new File(filePath);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }


    public static String saveProductLayoutImage(Context context, Bitmap bitmap, int quality) throws IOException {
        return saveImageInDir(context, LAYOUT_IMAGE_DIR, bitmap, Bitmap.CompressFormat.PNG);
    }

    /***
     * 获取产品预览图片的名称
     */
    public static String getProductPreviewPath(Context context, String productCode) {
        // The file name is whatever ViewUtils.md5Hex returns for productCode, with no extension,
        // so each code maps to one fixed path under ProductV2Preview; the file itself is not
        // created here.
        File dir = getFilesDir(context, "ProductV2Preview");
        return dir.getAbsolutePath() + "/" + ViewUtils.md5Hex(productCode);
    }

    /**
     * The app's folder of the given name on external storage or, while that storage is not
     * available, the folder of the same name in internal storage.
     */
    public static File getFilesDir(Context context, String dirName) {
        // getExternalFilesDir creates the folder itself when it returns one, so only the internal
        // fallback needs mkdirs.
        File dir = context.getExternalFilesDir(dirName);
        if (dir == null) {
            dir = new File(context.getFilesDir(), dirName);
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 删除本地文件的地址
     */
    public static boolean deleteFile(String fileLocation) {
        // Stays false for a null or empty path, when the file is missing or cannot be deleted, and
        // when File throws; a directory is deleted only when it is empty.
        boolean isSuccessful = false;
        if (StringUtils.isNotEmpty(fileLocation)) {
            try {
                File file = new File(fileLocation);
                isSuccessful = file.delete();
            } catch (Exception e) {
                return false;
            }
        }
        return isSuccessful;
    }
}

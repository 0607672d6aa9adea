/*
 * Fetches one photo's image into the listener's directory as the photo's unique id plus ".jpg",
 * reading from a local file or from an HTTP connection opened by the photo source. start spawns a
 * thread that waits for any earlier download thread to end before calling download. An existing
 * file counts as success at once; otherwise saveStream copies the data in 2 KB chunks, reporting
 * progress and deleting the partial file on failure or cancel. finishOrRetry retries one time per
 * downloader, then reads the image size on success and calls onFinished. cancel sets a volatile
 * flag that is checked between chunks and also interrupts the thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import print.io.beans.GenericPhoto;
import print.io.photosource.PhotoSource;

public class PhotoDownloader {

    private static final TaggedLogger log = new TaggedLogger(PhotoDownloader.class);

    private GenericPhoto photo;
    private PhotoSource photoSource;
    private Thread thread;
    private Listener listener;
    /**
     * Volatile because cancel runs on other threads while the download thread polls this flag.
     */
    private volatile boolean cancelled;
    /**
     * Never reset, so each downloader gets at most one retry over its whole lifetime.
     */
    private int retryCount;

    public PhotoDownloader(PhotoSource photoSource, GenericPhoto photo) {
        this.photoSource = photoSource;
        this.photo = photo;
    }

    /**
     * A local file gets no onBegin or onEnd but still gets progress calls. An estimate of 0 means
     * the size is unknown, and progress is then reported as 0 percent.
     */
    private void saveStream(InputStream inputStream, int streamSizeEstimate, boolean localFile) {
        boolean streamDownloadCompletedSuccessfully = false;
        FileOutputStream fileOutputStream = null;
        boolean success = true;
        if (listener.getDirectory().canWrite()) {
            if (!localFile) {
                listener.onBegin();
            }


            long totalSize = 0;
            int lastCount;
            byte[] buffer = new byte[2048];

            try {
                fileOutputStream = new FileOutputStream(getFilePath());
                while ((lastCount = inputStream.read(buffer)) != -1) {

                    if (cancelled) {
                        break;
                    }

                    fileOutputStream.write(buffer, 0, lastCount);
                    totalSize += lastCount;


                    int percent = 0;
                    if (streamSizeEstimate != 0) {
                        // With an estimate of 204800 bytes and 51200 bytes written, the fraction
                        // is 0.25 and the percent is 25.
                        float fraction = (float) totalSize / streamSizeEstimate;
                        percent = (int) (fraction * 100f);
                    }

                    listener.onProgress(this, percent, lastCount, localFile);

                }
                fileOutputStream.flush();
                streamDownloadCompletedSuccessfully = true;

            } catch (FileNotFoundException ex) {
                log.error("File not found.");
            } catch (IOException e) {
                log.infoWithException("Error while downloading image.", e);
            } finally {
                // fileOutputStream is null if opening the file failed; the catch absorbs that case
                // as well as close errors.
                try {
                    fileOutputStream.close();
                } catch (Exception ex) {
                }
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }

            if (!localFile) {
                listener.onEnd();
            }

            // On cancel the loop breaks but still counts as completed, so success stays true; the
            // partial file is deleted here either way, and the cancelled check below keeps the
            // listener from hearing about it.
            if (cancelled || !streamDownloadCompletedSuccessfully) {
                success = streamDownloadCompletedSuccessfully;
                File incompleteImage = new File(getFilePath());

                if (incompleteImage.exists()) {
                    incompleteImage.delete();
                }
            }


        } else {
            log.debug("Cannot write to SD card.");
            success = false;
        }

        // A cancelled download reports nothing; the thread started by retry or by a new start
        // reports instead.
        if (!cancelled) {
            finishDownload(success);
        }
    }

    private void finishDownload(boolean success) {
        finishOrRetry(success, true);
    }


    /**
     * canRetry is false when no photo source exists, because a second attempt would fail the same
     * way. On success, the dimensions are read from the saved file before the listener is told.
     */
    private void finishOrRetry(boolean success, boolean canRetry) {
        if (!success) {
            if (canRetry && retryCount < 1) {
                retryCount++;
                retry();
                return;
            }
        } else {
            readDimensions();
        }
        listener.onFinished(this, success);
    }

    private void readDimensions() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the image header, so no pixel memory is allocated; BitmapFactory leaves
        // outWidth and outHeight at -1 if it cannot decode the file.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getFilePath(), opts);
        photo.setOriginalWidth(opts.outWidth);
        photo.setOriginalHeight(opts.outHeight);
    }

    private String getFilePath() {
        return listener.getDirectory().getAbsolutePath() + File.separatorChar + photo.getUniqueId() + ".jpg";
    }

    /**
     * Runs on the download thread itself: cancel interrupts that thread, and the thread started by
     * start joins it until it exits, then clears cancelled and downloads again.
     */
    private void retry() {
        cancel();
        start(listener);
    }

    public GenericPhoto getPhoto() {
        return photo;
    }

    public void start(Listener listener) {

        this.listener = listener;
        final Thread previousThread = thread;
        // Each new thread waits for the previous one, so two downloads of this photo never write
        // the file at once. If that wait is interrupted, the thread gives up without downloading
        // or reporting.
        thread = new Thread() {

            @Override
            public void run() {
                boolean interrupted = false;
                while (previousThread != null && previousThread.isAlive()) {
                    try {
                        previousThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    return;
                }
                // Cleared only after the old thread has ended, so the old thread's loop still sees
                // its own cancel.
                cancelled = false;
                download();
            }
        };
        thread.start();

    }

    public void cancel() {
        cancelled = true;
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
    }

    protected void download() {
        if (cancelled) {
            return;
        }

        if (photoSource == null) {
            finishOrRetry(false, false);
            log.error("Photo source factory was not defined for service id: " + photo.getService());
            return;
        }

        File imageFile = new File(getFilePath());
        // Any file already at the path counts as a finished download, and its contents are not
        // checked.
        if (imageFile.exists()) {
            finishDownload(true);
            return;
        }

        final String url = photo.getImageUrl();

        if (UriHelper.isLocalFile(url)) {
            try {
                Uri uri = Uri.parse(url);
                InputStream stream = new FileInputStream(UriHelper.getPath(listener.getContext(), uri));
                saveStream(stream, 0, true);
            } catch (FileNotFoundException ex) {
                finishDownload(false);
                log.error("File not found.");
            }
            return;
        }


        HttpURLConnection con = null;
        try {
            con = photoSource.openConnectionForImageDownload(listener.getContext(), url);
            InputStream in = new BufferedInputStream(con.getInputStream());

            // The server's content length serves as the progress estimate for a remote download.
            saveStream(in, con.getContentLength(), false);

        } catch (Exception e) {
            // Failures while opening the connection or its stream land here and may trigger the
            // single retry.
            finishDownload(false);
            log.infoWithException("Unable to open connection to the photo source resource.", e);
        } finally {
            if (con != null) {
                // Runs after saveStream has finished, including when saveStream started a retry
                // thread.
                con.disconnect();
            }
        }

    }

    /**
     * getContext and getDirectory are called during the download. onBegin and onEnd bracket remote
     * copies only, and onFinished comes once per uncancelled outcome.
     */
    public interface Listener {
        public Context getContext();

        public void onBegin();

        public void onEnd();

        public void onProgress(PhotoDownloader photoDownloader, int percent, int progress, boolean localFile);

        public void onFinished(PhotoDownloader photoDownloader, boolean success);

        public File getDirectory();

    }

}

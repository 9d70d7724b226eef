/*
 * Exports stored offline tracking events to a pipe-separated text file, zips it, and posts the zip
 * as a multipart form to the statistics server along with the app version and an MD5 checksum, all
 * on a background task. doInBackground fixes the order of the steps. generateCSV writes the text
 * file, builds mCsvString and records the highest exported id, then calls zipCsv. Next, sendCSV
 * streams the zip and returns the response body. When that body reports success, both files are
 * deleted and the exported rows are removed from the database. mCsvString and mLastExportedId
 * carry state between these steps, so generateCSV must run before the checksum and the delete.
 */
package com.zenratra.keosklib.statistics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Paths;

import database.OfflineTracking;
import database.OfflineTrackingDao;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs as an AsyncTaskThreadPool task whose Object parameters doInBackground never reads; it
 * publishes no progress and returns no result.
 */
public class CsvFileUpload extends AsyncTaskThreadPool<Object, Void, Void> {
    private final Context mContext;
    private final OfflineTrackingInterface mOfflineTracking;
    private final String mAppVersion;

    /**
     * Taken from the thread's CPU time in milliseconds when the object is built. Parts are
     * separated by "--" plus this value, and the body ends with "--" plus this value plus "--".
     */
    private final String mBoundary = "**" + SystemClock.currentThreadTimeMillis() + "**";
    private final String mLineFeed = "\r\n";
    private final String mAttachmentName = "offtrackfile";
    /**
     * Evaluates to "offtrackfile.txt". The zip path is built by cutting the last three characters
     * and appending "zip", giving "offtrackfile.zip", so this name must keep a three-letter
     * extension.
     */
    private final String mAttachmentFileName = mAttachmentName + ".txt";
    /**
     * Holds the same lines written to the text file; doInBackground hashes it only after
     * generateCSV has returned true.
     */
    private String mCsvString = null;
    /**
     * Highest row id put into the export, starting at 0. After a successful upload, rows with an
     * id at or below it are deleted.
     */
    private long mLastExportedId = 0;


    public CsvFileUpload(Context context, String appVersion) {
        mContext = context;
        mOfflineTracking = DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(context);
        mAppVersion = appVersion;
    }

    /**
     * Writes one entry named offtrackfile.txt into offtrackfile.zip in the app root. Failures are
     * only printed, so generateCSV still returns true if zipping fails.
     */
    private void zipCsv(String csvPath) {
        int ZIP_BUFFER = 1024;
        ZipOutputStream zos = null;
        BufferedInputStream origin = null;
        FileInputStream fi = null;
        try {
            String saveLocationPath = Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) + File.separator + mAttachmentFileName;
            // Example: ".../offtrackfile.txt" loses "txt" and becomes ".../offtrackfile.zip".
            saveLocationPath = saveLocationPath.substring(0, saveLocationPath.length() - 3) + "zip";

            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(saveLocationPath)));

            byte data[] = new byte[ZIP_BUFFER];
            fi = new FileInputStream(csvPath);
            origin = new BufferedInputStream(fi, ZIP_BUFFER);
            ZipEntry ze = new ZipEntry(mAttachmentFileName);
            zos.putNextEntry(ze);
            int count;
            // Copies up to 1024 bytes per read, and writes only count bytes because the last read
            // can be short. Closing zos in finally completes the archive.
            while ((count = origin.read(data, 0, ZIP_BUFFER)) != -1) {
                zos.write(data, 0, count);
            }
        } catch (Paths.MediaNotMountedException mnne) {
            mnne.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                if (zos != null) {
                    zos.close();
                }
                if (origin != null) {
                    origin.close();
                }
                if (fi != null) {
                    fi.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when there are no entries or any exception occurs, and true once the file is
     * written and the zip step has run.
     */
    private boolean generateCSV() {
        File csvFile = null;
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;

        try {
            String savePath = Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) + File.separator + mAttachmentFileName;
            csvFile = new File(savePath);
            // Removes the previous export so the file holds only this run's rows.
            if (csvFile.exists()) {
                csvFile.delete();
            }
            csvFile.createNewFile();

            fileOutputStream = new FileOutputStream(csvFile);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream);

            List<OfflineTracking> offlineEntries = mOfflineTracking.select();
            if (offlineEntries.size() > 0) {
                mCsvString = "";
                for (OfflineTracking offlineTracking : offlineEntries) {
                    // Tracks the largest id so that rows stored after select() are not deleted by
                    // doInBackground.
                    mLastExportedId = Math.max(mLastExportedId, offlineTracking.getId());
                    // For page-view events, the content gets a "page " prefix and is
                    // Base64-encoded from UTF-8 without line wraps. The Base64 alphabet has no
                    // '|', CR or LF, so the content cannot split a field or a line.
                    if (String.valueOf(Statistics.StatisticsEventType.PAGE_VIEW.getTypeCode()).equals(offlineTracking.getEventType())) {
                        String pageEventContent = "page " + offlineTracking.getContent();
                        String encodedPageEventContent = Base64.encodeToString(pageEventContent.getBytes("UTF-8"), Base64.NO_WRAP);
                        // Each row is owner|mag|type|seconds|content followed by CRLF. The date is
                        // cut from milliseconds to whole seconds, so 1500 ms becomes 1.
                        outputStreamWriter.append(offlineTracking.getOwnerID() + "|" + offlineTracking.getMagID() + "|" + offlineTracking.getEventType() + "|"
                                + (offlineTracking.getDate().getTime() / (long) 1000) + "|" + encodedPageEventContent + mLineFeed);
                        // Mirrors the written line exactly, so the checksum covers the same text
                        // as the file.
                        mCsvString += offlineTracking.getOwnerID() + "|" + offlineTracking.getMagID() + "|" + offlineTracking.getEventType() + "|"
                                + (offlineTracking.getDate().getTime() / (long) 1000) + "|" + encodedPageEventContent + mLineFeed;
                    } else {
                        outputStreamWriter.append(offlineTracking.getOwnerID() + "|" + offlineTracking.getMagID() + "|" + offlineTracking.getEventType() + "|"
                                + (offlineTracking.getDate().getTime() / (long) 1000) + "|" + offlineTracking.getContent() + mLineFeed);
                        mCsvString += offlineTracking.getOwnerID() + "|" + offlineTracking.getMagID() + "|" + offlineTracking.getEventType() + "|"
                                + (offlineTracking.getDate().getTime() / (long) 1000) + "|" + offlineTracking.getContent() + mLineFeed;
                    }
                }
            } else {
                // Returning here still runs finally, which closes the empty file that was just
                // created.
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (outputStreamWriter != null) {
                    // Flushing before close makes sure every buffered character reaches the file
                    // before it is zipped.
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Runs only after the writer is closed, so the zip is built from the complete text file.
        zipCsv(csvFile.getAbsolutePath());

        return true;
    }

    /**
     * Sends three form parts, vn (version), cs (checksum) and offtrackfile (the zip). Returns the
     * response body, or "" on an HTTP status of 400 or above or on an exception.
     */
    private String sendCSV(String version, String md5Hash) {
        HttpURLConnection conn = null;
        OutputStream os = null;
        FileInputStream fileInputStream = null;
        BufferedReader br = null;
        PrintWriter writer = null;
        String response = "";

        try {
            URL url = new URL(Util.getStatisticsServerUrlBase() + "/1.0/api/track_import.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);

            os = conn.getOutputStream();
            // This PrintWriter's autoflush only acts on println, printf and format, not on append,
            // which is why the code calls flush explicitly.
            writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
            writer.append("--" + mBoundary)
                    .append(mLineFeed);
            writer.append("Content-Disposition: form-data; name=\"vn\"")
                    .append(mLineFeed);
            writer.append("Content-Type: text/plain; charset=" + "UTF-8")
                    .append(mLineFeed);
            writer.append(mLineFeed);
            writer.append(version)
                    .append(mLineFeed);
            writer.flush();

            writer.append("--" + mBoundary)
                    .append(mLineFeed);
            writer.append("Content-Disposition: form-data; name=\"cs\"")
                    .append(mLineFeed);
            writer.append("Content-Type: text/plain; charset=" + "UTF-8")
                    .append(mLineFeed);
            writer.append(mLineFeed);
            writer.append(md5Hash)
                    .append(mLineFeed);
            writer.flush();


            String fileName = Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) + File.separator + mAttachmentFileName;
            fileName = fileName.substring(0, fileName.length() - 3) + "zip";
            writer.append("--" + mBoundary)
                    .append(mLineFeed);
            // The server sees the file name offtrackfile.zip, not the path on the device.
            writer.append("Content-Disposition: form-data; name=\"" + mAttachmentName + "\"; filename=\"" + mAttachmentFileName.replace(".txt", ".zip") + "\"")
                    .append(mLineFeed);
            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName) + ";charset =UTF-8")
                    .append(mLineFeed);
            writer.append("Content-Transfer-Encoding: binary")
                    .append(mLineFeed);
            writer.append(mLineFeed);
            // This flush must happen before the raw zip bytes go to os directly, or the part
            // headers would still sit in the writer's buffer and be sent after the file data.
            writer.flush();

            File uploadFile = new File(fileName);
            fileInputStream = new FileInputStream(uploadFile);

            byte[] buffer = new byte[1024];
            int bytesRead = -1;

            // Writes the zip bytes straight to os, bypassing the UTF-8 writer so the binary data
            // is not re-encoded.
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.flush();

            // Ends the file part with CRLF, then writes another CRLF and the closing boundary.
            writer.append(mLineFeed);
            writer.flush();
            writer.append(mLineFeed).flush();
            writer.append("--" + mBoundary + "--").append(mLineFeed);
            writer.flush();

            // Sends the request and waits for the status. Returning "" for 4xx/5xx makes
            // doInBackground treat the upload as failed.
            int status = conn.getResponseCode();
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                return response;
            }

            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            try {
                StringBuilder result = new StringBuilder();
                String line;
                // Joins the body lines, adding "\n" after each one, including the last.
                while ((line = br.readLine()) != null) {
                    result.append(line).append("\n");
                }

                response = result.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Paths.MediaNotMountedException mnne) {
            mnne.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (br != null) {
                    br.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as lower-case hex, two
     * characters per byte, or null if MD5 is unavailable.
     */
    private String createMd5Hash(String string) {
        String hexValue = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(string.getBytes());
            byte messageDigest[] = md.digest();

            final int size = messageDigest.length;
            // The shift doubles the size: a 16-byte digest gives a capacity of 32 characters.
            StringBuilder sb = new StringBuilder(size << 1);

            for (int i = 0; i < size; i++) {
                // Splits each byte into two nibbles. Example 0x3A: (0x3A & 0xf0) >> 4 = 3 gives
                // '3', and 0x3A & 0x0f = 10 gives 'a'. The mask also handles negative bytes, since
                // 0xF0 yields 15 and 0.
                sb.append(Character.forDigit((messageDigest[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(messageDigest[i] & 0x0f, 16));
            }

            hexValue = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexValue;
    }

    @Override
    protected Void doInBackground(Object... params) {
        if (generateCSV()) {
            // The checksum input is the version, then every exported line, then a fixed suffix. A
            // null version becomes the text "null" here and in String.valueOf.
            String cs = mAppVersion + mCsvString + "3DZ";
            String response = sendCSV(String.valueOf(mAppVersion), createMd5Hash(cs));
            // response is never null, since sendCSV returns "" or the body. Success is a plain
            // substring match on the body.
            if (response.contains("success=\"true\"")) {
                try {
                    // Files are deleted only after success, so a failed upload leaves them to be
                    // overwritten by the next run.
                    final File textFile = new File(Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) + File.separator + mAttachmentFileName);
                    final File zipFile = new File(Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) + File.separator + mAttachmentFileName.substring(0, mAttachmentFileName.length() - 3) + "zip");
                    textFile.delete();
                    zipFile.delete();
                    // only the exported events: those stored meanwhile go up next time
                    mOfflineTracking.delete(null, OfflineTrackingDao.Properties.Id.columnName + " <= ?", new String[] { String.valueOf(mLastExportedId) });
                } catch (Paths.MediaNotMountedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Void task, so the result is always null.
        return null;
    }
}

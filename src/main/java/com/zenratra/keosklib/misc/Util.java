/*
 * Static helpers for a magazine reader: screen and density measurements, network checks, hashing,
 * stream reading, list de-duplication, one shared loading dialog, and builders for server URLs.
 * Every URL builder starts from getServerUrlBase, which reads the volatile sSelectedServer on each
 * call. Changing it through selectServer therefore affects only URLs built afterwards. Several
 * path templates, the database name and the key come from a native library as bytes. That library
 * must be loaded in the static block before those fields are initialized. The loading dialog lives
 * in static fields, so at most one is tracked at a time.
 */
package com.zenratra.keosklib.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CheckForInternetConnection;
import com.zenratra.keosklib.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    /**
     * Equals 1024 * 1024 (2^20); the gigabyte constant below is 2^30.
     */
    public static final int BYTES_IN_MEGABYTE = 1048576;

    /**
     * Volatile so that a server chosen on one thread is seen by URL builders on other threads
     * without locking.
     */
    public static volatile ServerNames sSelectedServer = ServerNames.LIVE;
    public static final int BYTES_IN_GIGABYTE = 1073741824;

    /**
     * Only getCoverXmlUrl uses these: 42 is appended on the LIVE server and 610 on any other.
     */
    private final static int LIVE_TEST_GROUP_ID = 42;
    private final static int INTEG_TEST_GROUP_ID = 610;


    private final static String LOCAL_MAGAZINE_XML_NAME = "content.xml";
    public static final String KEY_SESSION_CURRENT_USER = "CurrentUserSessionId";
    public static final String MY_PRIVATE_DOCUMENT = "MyDataDocument";

    /**
     * Key under which getTotalSpaceLimit stores the space limit, in the preferences file named by
     * MY_PRIVATE_DOCUMENT.
     */
    public static final String TOTAL_SPACE_LIMIT = "TotalSpaceLimit";
    /**
     * Shared by startLoadingAnimation and stopLoadingAnimation; holds the dialog currently
     * tracked, or null.
     */
    private static Dialog sLoadingDialog;

    private static ImageView sLoadingDialogImageView;

    /**
     * Paths that start with '/' are appended directly to the server base; the %s in the
     * previous-issues paths takes the group's external id.
     */
    private static final String CATEGORY_XML_URL = "/clientapi/v1/categories/tree";
    private static final String PREVIOUS_ISSUES_URL = "/clientapi/v1/groups/%s/keosk_magazines";
    private static final String PREVIOUS_ISSUES_URL_BRANDED = "/clientapi/v1/groups/%s/magazines";

    private static final String LOG_TAG = Util.class.getSimpleName();

    /**
     * Packs a page and an element into one int, for example page 3, element 7 gives 307. Keys stay
     * distinct only while the element number is within 0 to 99.
     */
    public static int buildCacheIndex(final int pPageNumber, final int pElementNumber) {
        return pPageNumber * 100 + pElementNumber;
    }

    /* Do not allow creating an instance of this class */
    private Util() {
    }

    /**
     * @param context The context to find the service consuming class
     * @return The <code>boolean</code> indicating the result.
     */
    public static boolean isInternetConnectionAvailable(final Context context) {
        // Only WIFI and MOBILE networks count; a connected network of any other type leaves both
        // flags false.
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        // True if at least one network of either type reported isConnected.
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Any '+' becomes a space and %XX sequences are decoded, so "a%20b+c" becomes "a b c". If
     * UTF-8 were unsupported, the input would be returned unchanged.
     */
    public static String urlDecodeStr(String encodedStr) {
        String decodedStr = encodedStr;
        try {
            decodedStr = URLDecoder.decode(encodedStr, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }
        return decodedStr;
    }

    /**
     * The context must be an Activity, or the cast throws. The two terms add up to the top of the
     * content view: a status bar at 63 with content at 210 gives 63 + 147 = 210.
     */
    public static int getStatusBarHeight(Context context) {
        Rect rectgle = new Rect();
        Window window = ((Activity) context).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int statusBarHeight = rectgle.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight = contentViewTop - statusBarHeight;
        return statusBarHeight + titleBarHeight;
    }

    /**
     * Returns 0 for a null context. With visibleArea true, the context must be an Activity, and
     * the result is the height of the visible frame rather than the full display height.
     */
    public static int getScreenHeight(Context context, boolean visibleArea) {
        int screenHeight = 0;
        if (context != null) {
            if (visibleArea) {
                Window window = ((Activity) context).getWindow();
                Rect rect = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                screenHeight = rect.bottom - rect.top;
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                screenHeight = metrics.heightPixels;
            }
        }

        return screenHeight;
    }

    /**
     * Returns 0 for a null context, otherwise the display width in pixels.
     */
    public static int getScreenWidth(Context context) {
        int screenWidth = 0;

        if (context != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
        }
        return screenWidth;
    }

    /**
     * Compares the full display sizes, not the visible area; a square display counts as not
     * portrait.
     */
    public static boolean deviceIsInPortrait(Context context) {
        if (getScreenWidth(context) < getScreenHeight(context, false)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses integer division, so it is about 3/8 of the width: 1080 gives 540 - 135 = 405.
     */
    public static int getPopupWidth(Context context) {
        final int popupWidth = getScreenWidth(context) / 2 - getScreenWidth(context) / 8;
        return popupWidth;
    }

    /**
     * DEV falls to the default branch and uses the base decoded from the native library, as does
     * LIVE; only INTEG uses a literal host.
     */
    public static String getServerUrlBase() {
        String serverUrlBase;
        switch (sSelectedServer) {
            case LIVE:
                serverUrlBase = LIVE_URL_BASE;
                break;
            case INTEG:
                serverUrlBase = "https://integ.magazine-host.example";
                break;
            default:
                serverUrlBase = INTEG_URL_BASE;
                break;
        }
        return serverUrlBase;
    }

    /**
     * Chosen the same way as getServerUrlBase, but from literal hosts; DEV shares the INTEG
     * statistics host.
     */
    public static String getStatisticsServerUrlBase() {
        String serverUrlBase;
        switch (sSelectedServer) {
            case LIVE:
                serverUrlBase = "https://stats.magazine-host.example";
                break;
            case INTEG:
                serverUrlBase = "https://integ.stats.magazine-host.example";
                break;
            default:
                serverUrlBase = "https://integ.stats.magazine-host.example";
                break;
        }
        return serverUrlBase;
    }

    /**
     * The value is read as a long, with a default of 500 MB (524,288,000 bytes).
     */
    public static long getTotalSpaceLimit(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE);
        long totalSpaceLimit;
        try {
            totalSpaceLimit = preferences.getLong(TOTAL_SPACE_LIMIT, 500L * BYTES_IN_MEGABYTE);
        } catch (ClassCastException e) {
            // The value may be stored as an int; convert it to a long
            SharedPreferences.Editor editor = preferences.edit();
            // The int fallback is also 500 MB, which fits in an int. The stored value is rewritten
            // as a long, so later reads take the first path.
            int intLimit = preferences.getInt(TOTAL_SPACE_LIMIT, 500 * BYTES_IN_MEGABYTE);
            editor.putLong(TOTAL_SPACE_LIMIT, intLimit);
            // commit writes synchronously, so the converted value is stored before the method
            // returns.
            editor.commit();
            totalSpaceLimit = intLimit;
        }
        return totalSpaceLimit;
    }

    static {
        // Static initializers run in source order, so this library is loaded before the fields
        // below call the native method.
        System.loadLibrary("zoo-lib");
    }

    /**
     * Each constant is built from the bytes the native method returns for its selector, decoded
     * with the platform default charset.
     */
    private final static String LIVE_URL_BASE = new String(getPinkElephant(9));
    private final static String INTEG_URL_BASE = new String(getPinkElephant(8));
    private final static String COVER_XML_URL = new String(getPinkElephant(4));
    private final static String COVER_IMAGE_URL_TEMPLATE = new String(getPinkElephant(3));
    private final static String INDEX_ZIP_FILE_URL_TEMPLATE = new String(getPinkElephant(7));
    private final static String INDEX_IMAGE_URL_TEMPLATE = new String(getPinkElephant(6));
    private final static String CONTENT_FILE_PATH_URL_TEMPLATE = new String(getPinkElephant(2));
    private final static String MAGAZINE_SEARCH_PATH = new String(getPinkElephant(11));
    private final static String THUMBS_ZIP_FILE_URL_TEMPLATE = new String(getPinkElephant(14));
    private final static String DATABASE_NAME = new String(getPinkElephant(5));
    private static final String SECOND_PART_FOR_CATEGORY_XML = new String(getPinkElephant(12));
    private final static String THE_KEY = new String(getPinkElephant(15));
    private static final String MAGAZINE_CONTENT_XML_URL = "/mobile/minf.php";

    /**
     * Implemented in the library loaded above; the selector ints are opaque here.
     */
    private static native byte[] getPinkElephant(int x);

    /**
     * Appends the test group id to the cover path: 42 on LIVE, 610 on INTEG or DEV.
     */
    public static String getCoverXmlUrl() {
        return getServerUrlBase() + COVER_XML_URL + (sSelectedServer == ServerNames.LIVE ? LIVE_TEST_GROUP_ID : INTEG_TEST_GROUP_ID);
    }

    /**
     * Paging is added only when start or length is non-zero. For example, category 5, start 20,
     * length 10 gives "...?category_id=5&page_start=20&page_length=10".
     */
    public static String getCoverJSONUrl(int categorie, int startIndex, int lenghtIndex) {

        // When both are 0, the request carries only the category id, with no page parameters.
        if (startIndex == 0 && lenghtIndex == 0)
            return String.format(Locale.US, getServerUrlBase() + "/clientapi/v1/magazines/keosk_app?category_id=%d", categorie);
        else
            return String.format(Locale.US, getServerUrlBase() + "/clientapi/v1/magazines/keosk_app?category_id=%d&page_start=%d&page_length=%d", categorie, startIndex, lenghtIndex);
    }

    /**
     * Same paging rule as getCoverJSONUrl, without a category; when both are 0, the path goes
     * through String.format with no arguments.
     */
    public static String getCoverJSONUrlBrandedApp(int startIndex, int lenghtIndex) {

        if (startIndex == 0 && lenghtIndex == 0)
            return String.format(Locale.US, getServerUrlBase() + "/clientapi/v1/magazines/branded_app");
        else
            return String.format(Locale.US, getServerUrlBase() + "/clientapi/v1/magazines/branded_app?page_start=%d&page_length=%d", startIndex, lenghtIndex);
    }

    public static String getCoverXmlUrlRoot() {
        return getServerUrlBase() + COVER_XML_URL;
    }

    public static String getCategoryXmlUrl() {
        return getServerUrlBase() + CATEGORY_XML_URL;
    }

    /**
     * Throws NumberFormatException if the index is not a decimal int; the parsed number fills the
     * template loaded from the native library.
     */
    public static String getMagazineSearchPath(String pMagazineIndex) {
        return String.format(Locale.US, getServerUrlBase() + MAGAZINE_SEARCH_PATH, Integer.parseInt(pMagazineIndex));
    }

    /**
     * Builds the same URL as getMagazineSearchPath and then appends "&l" after formatting.
     */
    public static String getMagazineTextViewPath(String pMagazineIndex) {
        return String.format(Locale.US, getServerUrlBase() + MAGAZINE_SEARCH_PATH, Integer.parseInt(pMagazineIndex)) + "&l";
    }

    /**
     * The three ints fill the template in order: category, start, length.
     */
    public static String getSelectedCategoryXmlUrl(int pCategoryNumber, int startIndex, int lenghtIndex) {
        return String.format(Locale.US, getServerUrlBase() + SECOND_PART_FOR_CATEGORY_XML, pCategoryNumber, startIndex, lenghtIndex);
    }

    public static String getLocalMagazineXmlName() {
        return LOCAL_MAGAZINE_XML_NAME;
    }

    /**
     * Group id first, then the parsed magazine index; the same order holds for the other group and
     * magazine URL builders below.
     */
    public static String getCoverImageUrl(int pGroupId, String pMagazineIndex) {
        return String.format(Locale.US, getServerUrlBase() + COVER_IMAGE_URL_TEMPLATE, pGroupId, Integer.parseInt(pMagazineIndex));
    }

    public static String getMagazineContentXmlUrl() {
        return String.format(Locale.US, getServerUrlBase() + MAGAZINE_CONTENT_XML_URL);
    }

    /**
     * The image file name is substituted as the third argument, after group id and magazine index.
     */
    public static String getIndexImageUrl(int pGroupId, String pMagazineIndex, String pImageFileName) {
        return String.format(Locale.US, getServerUrlBase() + INDEX_IMAGE_URL_TEMPLATE, pGroupId, Integer.parseInt(pMagazineIndex), pImageFileName);
    }

    public static String getDatabaseName() {
        return DATABASE_NAME;
    }

    public static String getIndexZipFileUrl(int pGroupId, String pMagazineIndex, String pZipFileName) {
        return String.format(Locale.US, getServerUrlBase() + INDEX_ZIP_FILE_URL_TEMPLATE, pGroupId, Integer.parseInt(pMagazineIndex), pZipFileName);
    }

    public static String getContentFilePathUrl(int pGroupId, String pMagazineIndex) {
        return String.format(Locale.US, getServerUrlBase() + CONTENT_FILE_PATH_URL_TEMPLATE, pGroupId, Integer.parseInt(pMagazineIndex));
    }

    public static String getThumbnailsZipFileUrl(int pGroupId, String pMagazineIndex) {
        return String.format(Locale.US, getServerUrlBase() + THUMBS_ZIP_FILE_URL_TEMPLATE, pGroupId, Integer.parseInt(pMagazineIndex));
    }

    /**
     * getServerUrlBase and getStatisticsServerUrlBase have a case for LIVE and INTEG; DEV takes
     * their default branch.
     */
    public static enum ServerNames {
        LIVE, INTEG, DEV
    }

    /**
     * Returns the value decoded from the native library at class initialization.
     */
    public static String getTheKey() {
        return THE_KEY;
    }

    /**
     * AppConfig is consulted on each call. For group "abc", a branded app gets
     * ".../groups/abc/magazines" and any other app gets ".../groups/abc/keosk_magazines".
     */
    public static String getPreviousIssuesUrl(String pGroupExternalId) {
        String strUrl = null;
        if (AppConfig.getInstance().isBrandedApp())
            strUrl = String.format(Locale.US, getServerUrlBase() + PREVIOUS_ISSUES_URL_BRANDED, pGroupExternalId);
        else
            strUrl = String.format(Locale.US, getServerUrlBase() + PREVIOUS_ISSUES_URL, pGroupExternalId);
        return strUrl;
    }

    /**
     * Affects only URLs built after this call; strings built earlier keep their host.
     */
    public static void selectServer(ServerNames server) {
        sSelectedServer = server;
    }

    /**
     * Replaces any tracked dialog before making a new one, so only one is referenced. The context
     * must be an Activity for the finishing check.
     */
    public static void startLoadingAnimation(Context context) {
        // A showing dialog is cancelled and any exception from that is swallowed; the reference is
        // then dropped whether or not it was showing.
        if (sLoadingDialog != null) {
            if (sLoadingDialog.isShowing())
                try {
                    sLoadingDialog.cancel();
                } catch (Exception e) {
                }
            sLoadingDialog = null;
        }
        if (context != null) {
            // The layout must contain an ImageView whose background is an AnimationDrawable;
            // otherwise the cast below throws.
            sLoadingDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            sLoadingDialog.setContentView(R.layout.custom_loading_dialog_anim);
            sLoadingDialogImageView = (ImageView) sLoadingDialog.findViewById(R.id.custom_loading_dialog);

            final AnimationDrawable loadingAnim = (AnimationDrawable) sLoadingDialogImageView
                    .getBackground();
            // Showing a dialog on a finishing Activity is skipped; the dialog is still stored and
            // can be cleared by the next start.
            if (!((Activity) context).isFinishing()) {
                sLoadingDialog.show();
                // The start is posted to the view's queue so it runs after the dialog has been
                // shown.
                sLoadingDialogImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingAnim.start();
                    }
                });
            }
        }
    }

    /**
     * Does nothing unless a dialog and its image view were both created. The image is hidden and
     * the animation stopped before the dismiss.
     */
    public static void stopLoadingAnimation() {
        if (sLoadingDialogImageView != null && sLoadingDialog != null) {
            sLoadingDialogImageView.setVisibility(View.GONE);
            AnimationDrawable loadingAnim = (AnimationDrawable) sLoadingDialogImageView
                    .getBackground();
            loadingAnim.stop();

            // The reference is cleared only when the dialog was showing; an
            // IllegalArgumentException from dismiss is printed and the dialog stays referenced.
            try {
                if (sLoadingDialog.isShowing()) {
                    sLoadingDialog.dismiss();
                    sLoadingDialog = null;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parse a JSON representation of an error object and return the string value of its "error" property.
     *
     * @param errJsonStr The JSON string of the error response. Shall not be null.
     * @return The error property as a string, or null if it could not be read
     */
    public static String parseErrorJson(String errJsonStr) {
        // Stays null when the text is not valid JSON or has no "error" key; for {"error":"bad
        // token"} the result is "bad token".
        String res = null;
        try {
            JSONObject errorJsonObj = new JSONObject(errJsonStr);
            res = errorJsonObj.getString("error");
        } catch (JSONException e) {
        }
        return res;
    }

    /**
     * Check asynchronously if the application has an Internet connection and report the result to the given listener
     */

    public static void checkForInternetConnection(CheckForInternetConnection.InternetConnectionListener connectionListener) {
        // Returns at once; the result is delivered to the listener when the background check
        // finishes.
        CheckForInternetConnection check = new CheckForInternetConnection();
        check.setListener(connectionListener);
        check.executeOnThreadPool();
    }

    /**
     * Method blocks until check is finished
     *
     * @return The <code>boolean</code> indicating the result.
     */
    public static boolean checkForInternetConnection() {
        // No listener is set; the result is read directly from the task.
        CheckForInternetConnection check = new CheckForInternetConnection();
        boolean result = false;
        try {
            // get blocks the calling thread until the check completes; if interrupted or failing,
            // the method logs and returns false.
            result = check.executeOnThreadPool().get();
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, e.getMessage());
        } catch (ExecutionException e) {
            Log.w(LOG_TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Accepts an optional leading '-' followed by at least one ASCII digit: "-12" is true, while
     * "-", "", "+5" and "1.0" are false. Length is not limited, so a long digit string passes even
     * if it cannot fit in an int.
     */
    public static boolean isInteger(String s) {

        if (s == null) {
            return false;
        }

        int length = s.length();

        if (length == 0) {
            return false;
        }

        int i = 0;
        if (s.charAt(0) == '-') {
            if (length == 1) {
                return false;
            }
            i = 1;
        }
        for (; i < length; i++) {
            char c = s.charAt(i);
            // '/' and ':' sit just below '0' and just above '9', so only the characters 0 to 9
            // pass.
            if (c <= '/' || c >= ':') {
                return false;
            }
        }
        return true;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param context Context to get resources and device specific display metrics
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int convertDpToPx(Context context, int dp) {
        // Uses the context's own display metrics, unlike dpToPx, which uses the system resources.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5, which
        // is 5 px.
        int px = (int) (dp * metrics.density + 0.5f);
        return px;
    }

    /**
     * This method converts scaled pixels to device specific pixels.
     *
     * @param context Context to get resources and device specific display metrics
     * @param sp      A value in <b>scaled pixel</b> units. Which we need to convert into pixels
     */
    public static int convertSpToPx(Context context, int sp) {
        // Uses scaledDensity, so the result follows the user's font-size setting as well as screen
        // density.
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        int px = (int) (sp * metrics.scaledDensity + 0.5f);
        return px;
    }


    /**
     * Measures the display diagonal in inches from pixel size and physical dpi, then maps it to a
     * size class.
     */
    public static int getDeviceDiagonalSize(Context context) {

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        int widthPx = dm.widthPixels;
        int heightPx = dm.heightPixels;

        float dpiWidth = dm.xdpi;
        float dpiHeight = dm.ydpi;

        // Width and height use separate x and y dpi, since the two axes can differ.
        float widthInch = widthPx / dpiWidth;
        float heightInch = heightPx / dpiHeight;

        double diagonalSize = Math.sqrt(widthInch * widthInch + heightInch * heightInch);

        int rez = 0;
        // Diagonals from 6.0 through 8.0 map to 7, and those above 8.0 up to 10.0 map to 10.
        // Others are rounded, so 5.5 gives 6 and 12.3 gives 12.
        if ((diagonalSize < 6.0) || (diagonalSize > 8.0)) {
            if ((diagonalSize > 8.0) && (diagonalSize <= 10.0)) {
                rez = 10;
            } else {
                rez = (int) Math.round(diagonalSize);
            }
        } else {
            rez = 7;
        }

        return rez;
    }

    /**
     * Truncates instead of rounding: 3 dp at density 1.5 gives 4, where convertDpToPx gives 5.
     */
    public static int dpToPx(final int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Also truncates: 5 px at density 1.5 gives 3.
     */
    public static int pxToDp(final int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or null if MD5 is unavailable. A null
     * input throws NullPointerException.
     */
    public static String createMd5Hash(final String initialString) {
        final MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            messageDigest.update(initialString.getBytes());
            final byte digestBytes[] = messageDigest.digest();
            final int length = digestBytes.length;
            // Each of the 16 digest bytes becomes two hex characters, hence the doubled capacity.
            final StringBuilder hexDigestBuilder = new StringBuilder(length << 1);

            for (int idx = 0; idx < length; ++idx) {
                // Writes the high nibble, then the low nibble, so the byte 0x0a becomes "0a" with
                // the leading zero kept.
                hexDigestBuilder.append(Character.forDigit((digestBytes[idx] & 0xf0) >> 4, 16));
                hexDigestBuilder.append(Character.forDigit(digestBytes[idx] & 0xf, 16));
            }

            return hexDigestBuilder.toString();
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * On API levels below Lollipop the progress bar is left unchanged, since the tint setter does
     * not exist there.
     */
    public static void setProgressBarBackground(final ProgressBar progressBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
    }

    /**
     * Reads until end of stream and leaves the stream open; the caller must close it. An
     * IOException stops the read and is passed to the caller.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * Loop through a given list and remove duplicates.
     *
     * @param list The given list to check for and eliminate duplicates.
     */
    public static void removeDuplicatesFromList(final List<?> list) {
        // Keeps the first occurrence of each value and preserves order: [a, b, a, a, c] becomes
        // [a, b, c]. A null list is ignored.
        int size;

        if (list != null) {
            size = list.size();
            for (int idx = 0; idx < size; ++idx) {
                for (int idx1 = idx + 1; idx1 < size; ++idx1) {
                    // Uses equals on the earlier element, so a null at an earlier position throws
                    // NullPointerException. A list that cannot be modified throws when a duplicate
                    // is found.
                    if (list.get(idx).equals(list.get(idx1))) {
                        list.remove(idx1);
                        // After a removal, the next element shifts into idx1, so it is stepped
                        // back and that slot is checked again; size shrinks to match the list.
                        --idx1;
                        --size;
                    }
                }
            }
        }
    }
}

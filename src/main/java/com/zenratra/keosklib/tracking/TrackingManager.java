/*
 * Sends app analytics through a Google Analytics v2 Tracker held by one lazily created instance,
 * in three ways: one-off events, elapsed-time measurements and e-commerce transactions. trackEvent
 * maps each TrackingEventType value to a fixed category, action and label (some labels take a
 * caller suffix) and records one event. startTimeTrackingEvent stores a start timestamp under a
 * fresh UUID in mTimeTrackEventHolder; stopTimeTrakingEvent with that id sends the elapsed
 * milliseconds and drops the entry. sendECommerceTrackingData turns a price string such as "2,99
 * EUR" into a transaction, labelled with the point of sale. That point of sale is set only by
 * trackEvent, so an APPLICATION_LAUNCHED or MAGAZINE_PURCHASE_YES event must come first.
 */
package com.zenratra.keosklib.tracking;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Item;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Every instance method that sends anything first checks TRACKING_ENABLED and mTracker, so when
 * mTracker is null each such call does nothing. The static helpers priceStringToLong and
 * getUniqueID work either way.
 */
public class TrackingManager {

    /**
     * A compile-time switch: when false, every guarded block below is dead code, and the tracker
     * is never created. While it is true, analytics can still be turned off through AppConfig at
     * construction.
     */
    private static final boolean TRACKING_ENABLED = true;

    /**
     * Created on the first getInstance call and never replaced, so the AppConfig check in the
     * constructor runs once per process.
     */
    private static TrackingManager mTrackingManager = null;

    /**
     * Assigned only in the constructor and left null when AppConfig disables analytics. Every
     * sending path tests it, so a null tracker makes trackEvent, the timing methods and
     * sendECommerceTrackingData silent no-ops.
     */
    private Tracker mTracker = null;

    /**
     * Starts null. APPLICATION_LAUNCHED sets it to COVERFLOW or LIST, and MAGAZINE_PURCHASE_YES
     * sets it to IN_MAGAZINE. sendECommerceTrackingData switches on it, and a switch on a null
     * enum throws NullPointerException, so one of those two events must be tracked before the
     * first transaction.
     */
    private TrackingActionLaunch pointOfSale;

    // <editor-fold defaultstate="collapsed" desc="Private Tracking Strings">
    private static final String CATEGORY_LAUNCH_TAG = "launch";
    /**
     * The strings below are the literal category, action and label values that reach
     * Tracker.trackEvent. Renaming a value changes what the analytics reports group under, while
     * renaming a constant does not.
     */
    private static final String ACTION_TAP_TAG = "tap";
    private static final String OPT_LABEL_DONE_TAG = "done";
    private static final String OPT_LABEL_OVERVIEW_TAG = "overview";
    private static final String OPT_LABEL_INDEX_TAG = "index";
    private static final String OPT_LABEL_BOOKMARK_TAG = "bookmark";
    /**
     * A prefix, not a whole label: MAGAZINE_PAGE appends the caller's label, so label "12" is sent
     * as "page_12".
     */
    private static final String OPT_LABEL_PAGE_TAG = "page_";
    private static final String OPT_LABEL_BOOKMARK_ADD_TAG = "bookmark_add";
    private static final String OPT_LABEL_SEARCH_GO_TAG = "search_go";
    private static final String OPT_LABEL_SEARCH_TAG = "search";
    private static final String OPT_LABEL_PURCHASE_TAG = "purchase";
    private static final String OPT_LABEL_BACK_TAG = "back";
    private static final String OPT_LABEL_ZOOM_IN_TAG = "zoom_in";
    private static final String OPT_LABEL_ZOOM_OUT_TAG = "zoom_out";
    /**
     * A prefix for MAGAZINE_JUMP_TO_PAGE: label "5" is sent as "jump_to_page_5".
     */
    private static final String OPT_LABEL_JUMP_TO_PAGE_TAG = "jump_to_page_";
    /**
     * A prefix for MAGAZINE_INDEX_JUMP_TO_PAGE: label "5" is sent as "index_jump_to_page_5".
     */
    private static final String OPT_LABEL_INDEX_JUMP_TO_PAGE_TAG = "index_jump_to_page_";
    private static final String CATEGORY_MAGAZINE_TAG = "magazine";

    private static final String OPT_LABEL_PURCHASE_YES_TAG = "purchase_yes";
    private static final String OPT_LABEL_PURCHASE_NO_TAG = "purchase_no";
    private static final String OPT_LABEL_PURCHASE_SUCCESS_TAG = "purchase_success";

    private static final String OPT_LABEL_TOPNAV_SETTINGS_TAG = "topnav_settings";
    private static final String OPT_LABEL_TOPNAV_SEARCH_TAG = "topnav_search";
    private static final String OPT_LABEL_TOPNAV_SEARCH_GO_TAG = "topnav_search_go";
    /**
     * A prefix for PAGE_HOME_COVERFLOW_PAGE_2: the caller's label is appended, so "3" is sent as
     * "coverflow_page_3".
     */
    private static final String OPT_LABEL_COVERFLOW_PAGE_2_TAG = "coverflow_page_";

    private static final String OPT_LABEL_COVERFLOW_COVER_TAG = "coverflow_cover";
    private static final String OPT_LABEL_GRID_COVER_TAG = "grid_cover";
    private static final String OPT_LABEL_MAG_INDEX_TAG = "mag_index";
    private static final String OPT_LABEL_MAG_ARCHIVE_TAG = "mag_archive";
    private static final String OPT_LABEL_ARCHIVE_PRICE_TAG = "archive_price";
    private static final String OPT_LABEL_MAG_PREVIEW_TAG = "mag_preview";
    private static final String OPT_LABEL_MAG_PRICE_TAG = "mag_price";
    private static final String OPT_LABEL_ARCHIVE_COVER_TAG = "archive_cover";
    private static final String OPT_LABEL_CATEGORIES_TAG = "categories";

    /**
     * The following actions are sent under the "information" category, or "magazine" for the
     * gesture, page and name actions, with the caller's label carrying the measured value.
     */
    private static final String ACTION_ORIENTATION_TAG = "orientation";
    private static final String ACTION_RESOLUTION_TAG = "resolution";
    private static final String ACTION_COUNTRY_TAG = "country";
    private static final String ACTION_LANGUAGE_TAG = "language";
    private static final String ACTION_PLATFORN_TAG = "platform";
    private static final String ACTION_DEVICE_NAME_TAG = "device_name";
    private static final String ACTION_APP_VERSION_TAG = "app_version";
    private static final String ACTION_GESTURE_TAG = "gesture";
    private static final String ACTION_PAGE_TAG = "page";
    private static final String ACTION_NAME_TAG = "name";
    /**
     * Used as the magazine action for MAGAZINE_ORIENTATION and also as the category of every
     * trackTiming call in stopTimeTrakingEvent.
     */
    private static final String ACTION_INFORMATION_TAG = "information";
    private static final String ACTION_CONNECTIVITY_TAG = "connectivity";
    private static final String OPT_LABEL_OFFLINE_TAG = "offline";
    /**
     * Same text as ACTION_INFORMATION_TAG but used as a category, by the INFORMATION_* events.
     */
    private static final String CATEGORY_INFORMATION_TAG = "information";

    private static final String CATEGORY_PAGE_HOME_TAG = "page_home";
    private static final String CATEGORY_PAGE_SETTINGS_TAG = "page_settings";
    /**
     * The action for plain taps on screen buttons. The alert action further down marks dialog and
     * result outcomes instead.
     */
    private static final String ACTION_BUTTON_TAG = "button";

    private static final String CATEGORY_PAGE_HELP_TAG = "page_help";
    private static final String OPT_LABEL_SUPPORT_EMAIL_SENT_TAG = "support_email_sent";

    private static final String CATEGORY_PAGE_RESTORE_TAG = "page_restore";
    private static final String OPT_LABEL_RESTORE_PURCHASES_TAG = "restore_purchases";
    /**
     * Used for outcomes, such as restore results and purchase dialog answers, where the button
     * action does not apply.
     */
    private static final String ACTION_ALERT_TAG = "alert";
    private static final String OPT_LABEL_RESTORE_PURCHASES_SUCCESS_TAG = "restore_purchases_success";
    private static final String OPT_LABEL_RESTORE_PURCHASES_ERROR_3DZ_TAG = "restore_purchases_error_3dz";
    private static final String OPT_LABEL_RESTORE_PURCHASES_ERROR_GOOGLE_TAG = "restore_purchases_error_google";
    private static final String OPT_LABEL_RESTORE_PURCHASES_ERROR_AMAZON_TAG = "restore_purchases_error_amazon";

    private static final String CATEGORY_PAGE_APP_ID_TAG = "page_appid";
    private static final String OPT_LABEL_DEACTIVATE_TAG = "deactivate";
    private static final String OPT_LABEL_APP_ID_SENT_TAG = "appid_sent";
    private static final String OPT_LABEL_APP_ID_CHANGED_TAG = "appid_changed";

    private static final String CATEGORY_PAGE_STORAGE_TAG = "page_storage";
    private static final String OPT_LABEL_CACHE_DELETED_TAG = "cache_deleted";
    private static final String OPT_LABEL_LIMIT_SET_TAG = "limit_set";
    private static final String OPT_LABEL_MAG_START_TAG = "mag_start";
    private static final String OPT_LABEL_MAG_DELETED = "mag_deleted";

    private static final String CATEGORY_PAGE_IMPROVEMENT_TAG = "page_improvement";
    private static final String OPT_LABEL_OPT_OUT_TAG = "opt_out";
    private static final String OPT_LABEL_OPT_IN_TAG = "opt_in";

    private static final String CATEGORY_PAGE_POWERED_TAG = "page_powered";
    private static final String OPT_LABEL_3DZ_TAG = "3dz";
    // </editor-fold>

    private final HashMap<String, TimeTrackingObject> mTimeTrackEventHolder = new HashMap<>();

    /**
     * Reads AppConfig exactly once. Changing the analytics setting later has no effect on the
     * existing singleton, because mTracker is never reassigned.
     */
    private TrackingManager() {
        if (TRACKING_ENABLED) {
            if (!AppConfig.getInstance().isDisableAnalytics()) {
                mTracker = EasyTracker.getTracker();
            }
        }
    }

    /**
     * Synchronized so two threads racing on the first call cannot each construct an instance and
     * lose one tracker reference.
     */
    public static synchronized TrackingManager getInstance() {
        if (mTrackingManager == null) {
            mTrackingManager = new TrackingManager();
        }
        return mTrackingManager;
    }

    /**
     * Sends one event per call, chosen by eventType. label is used only by the cases that pass or
     * append it and is ignored by the rest. optValue is used only by MAGAZINE_PURCHASE_SUCCESS,
     * and every other case passes a null value. The method is synchronized, so pointOfSale updates
     * made here happen under the instance lock. A null eventType throws NullPointerException at
     * the switch.
     */
    public synchronized void trackEvent(TrackingEventType eventType, String label, long optValue) {
        if (TRACKING_ENABLED) {
            if (mTracker != null) {
                switch (eventType) {
                    case APPLICATION_LAUNCHED: {
                        // The label is forwarded unchanged, and it also decides the point of sale
                        // for later transactions.
                        mTracker.trackEvent(CATEGORY_LAUNCH_TAG, ACTION_TAP_TAG, label, null);

                        // Update POS
                        if (TrackingActionLaunch.COVERFLOW.getTrackingActionString().equals(label)) {
                            // Chosen only when the label is exactly "coverflow" (case-sensitive).
                            // The comparison is written constant-first, so a null label falls to
                            // LIST instead of throwing.
                            pointOfSale = TrackingActionLaunch.COVERFLOW;
                        } else {
                            // Any other label, including null or "In Magazine", records LIST as
                            // the point of sale.
                            pointOfSale = TrackingActionLaunch.LIST;
                        }

                        Log.d("TrackingManager", "Tracking event sent: " + label);
                    }
                    break;

                    case INFORMATION_ORIENTATION: {
                        // Each INFORMATION_* case differs only in its action. The caller's label
                        // carries the value, for example an orientation or a resolution string.
                        mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_ORIENTATION_TAG, label, null);
                        Log.d("TrackingManager", "Tracking event sent: " + label);
                    }
                    break;

                    case INFORMATION_RESOLUTION: {
                        mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_RESOLUTION_TAG, label, null);
                        Log.d("TrackingManager", "Tracking event sent: " + label);
                    }
                    break;

                    case INFORMATION_COUNTRY: {
                        mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_COUNTRY_TAG, label, null);
                        Log.d("TrackingManager", "Tracking event sent: " + label);
                    }
                    break;

                    case INFORMATION_LANGUAGE: {
                        mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_LANGUAGE_TAG, label, null);
                        Log.d("TrackingManager", "Tracking event sent: " + label);
                    }
                    break;

                    case INFORMATION_PLATFORM: {
                        mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_PLATFORN_TAG, label, null);
                        Log.d("TrackingManager", "Tracking event sent: " + label);
                    }
                    break;

                    case INFORMATION_DEVICE_NAME: {
                        mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_DEVICE_NAME_TAG, label, null);
                        Log.d("TrackingManager", "Tracking event sent: " + label);
                    }
                    break;

                    case INFORMATION_APP_VERSION: {
                        mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_APP_VERSION_TAG, label, null);
                        Log.d("TrackingManager", "Tracking event sent: " + label);
                    }
                    break;

                    case INFORMATION_CONNECTIVITY: {
                        // Ignores the label and always reports "offline". Callers use this type
                        // only to signal loss of connectivity.
                        mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_CONNECTIVITY_TAG, OPT_LABEL_OFFLINE_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_OFFLINE_TAG);
                    }
                    break;

                    case PAGE_HOME_COVERFLOW_PAGE_2: {
                        // The caller's label becomes a suffix. String concatenation turns a null
                        // label into "coverflow_page_null" rather than throwing.
                        mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_COVERFLOW_PAGE_2_TAG + label, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_COVERFLOW_PAGE_2_TAG + label);
                    }
                    break;

                    case PAGE_HOME_TOP_NAV_SEARCH: {
                        // From here through PAGE_POWERED_3DZ the label argument is ignored and
                        // every case sends a fixed label. The category says which screen, and the
                        // label says which control.
                        mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_TOPNAV_SEARCH_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_TOPNAV_SEARCH_TAG);
                    }
                    break;

                    case PAGE_HOME_TOP_NAV_SEARCH_GO: {
                        mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_TOPNAV_SEARCH_GO_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_TOPNAV_SEARCH_GO_TAG);
                    }
                    break;

                    case PAGE_HOME_TOP_NAV_SETTINGS: {
                        mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_TOPNAV_SETTINGS_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_TOPNAV_SETTINGS_TAG);
                    }
                    break;

                    case PAGE_HOME_COVERFLOW_COVER: {
                        mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_COVERFLOW_COVER_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_COVERFLOW_COVER_TAG);
                    }
                    break;

                    case PAGE_HOME_GRID_COVER: {
                        mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_GRID_COVER_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_GRID_COVER_TAG);
                    }
                    break;

                    case PAGE_HOME_MAG_INDEX: {
                        mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAG_INDEX_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MAG_INDEX_TAG);
                    }
                    break;

                    case PAGE_HOME_MAG_ARCHIVE: {
                        mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAG_ARCHIVE_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MAG_ARCHIVE_TAG);
                    }
                    break;

                    case PAGE_HOME_ARCHIVE_PRICE: {
                        mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_ARCHIVE_PRICE_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_ARCHIVE_PRICE_TAG);
                    }
                    break;

                    case PAGE_HOME_MAG_PREVIEW: {
                        mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAG_PREVIEW_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MAG_PREVIEW_TAG);
                    }
                    break;

                    case PAGE_HOME_MAG_PRICE: {
                        mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAG_PRICE_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MAG_PRICE_TAG);
                    }
                    break;

                    case PAGE_HOME_ARCHIVE_COVER_CLICK: {
                        mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_ARCHIVE_COVER_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_ARCHIVE_COVER_TAG);
                    }
                    break;

                    case PAGE_HOME_CATEGORIES: {
                        mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_CATEGORIES_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_CATEGORIES_TAG);
                    }
                    break;

                    case PAGE_SETTINGS_DONE: {
                        mTracker.trackEvent(CATEGORY_PAGE_SETTINGS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DONE_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_DONE_TAG);
                    }
                    break;

                    case PAGE_HELP_SUPPORT_EMAIL_SENT: {
                        // The same support_email_sent label appears under the help, restore and
                        // appid categories. Only the category tells the three screens apart.
                        mTracker.trackEvent(CATEGORY_PAGE_HELP_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SUPPORT_EMAIL_SENT_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SUPPORT_EMAIL_SENT_TAG);
                    }
                    break;

                    case PAGE_RESTORE_RESTORE_PURCHASES: {
                        mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_RESTORE_PURCHASES_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_TAG);
                    }
                    break;

                    case PAGE_RESTORE_SUPPORT_EMAIL_SENT: {
                        mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SUPPORT_EMAIL_SENT_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SUPPORT_EMAIL_SENT_TAG);
                    }
                    break;

                    case PAGE_RESTORE_RESTORE_PURCHASES_SUCCESS: {
                        // The restore outcomes use the alert action, so reports can separate the
                        // result from the restore_purchases button tap.
                        mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_ALERT_TAG, OPT_LABEL_RESTORE_PURCHASES_SUCCESS_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_SUCCESS_TAG);
                    }
                    break;

                    case PAGE_RESTORE_RESTORE_PURCHASES_ERROR_3DZ: {
                        mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_ALERT_TAG, OPT_LABEL_RESTORE_PURCHASES_ERROR_3DZ_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_ERROR_3DZ_TAG);
                    }
                    break;

                    case PAGE_RESTORE_RESTORE_PURCHASES_ERROR_GOOGLE: {
                        mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_ALERT_TAG, OPT_LABEL_RESTORE_PURCHASES_ERROR_GOOGLE_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_ERROR_GOOGLE_TAG);
                    }
                    break;

                    case PAGE_RESTORE_RESTORE_PURCHASES_ERROR_AMAZON: {
                        mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_ALERT_TAG, OPT_LABEL_RESTORE_PURCHASES_ERROR_AMAZON_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_ERROR_AMAZON_TAG);
                    }
                    break;

                    case PAGE_APP_ID_DEACTIVATE: {
                        mTracker.trackEvent(CATEGORY_PAGE_APP_ID_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DEACTIVATE_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_DEACTIVATE_TAG);
                    }
                    break;

                    case PAGE_APP_ID_APP_ID_SENT: {
                        mTracker.trackEvent(CATEGORY_PAGE_APP_ID_TAG, ACTION_BUTTON_TAG, OPT_LABEL_APP_ID_SENT_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_APP_ID_SENT_TAG);
                    }
                    break;

                    case PAGE_APP_ID_SUPPORT_EMAIL_SENT: {
                        mTracker.trackEvent(CATEGORY_PAGE_APP_ID_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SUPPORT_EMAIL_SENT_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SUPPORT_EMAIL_SENT_TAG);
                    }
                    break;

                    case PAGE_APP_ID_APP_ID_CHANGED: {
                        mTracker.trackEvent(CATEGORY_PAGE_APP_ID_TAG, ACTION_BUTTON_TAG, OPT_LABEL_APP_ID_CHANGED_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_APP_ID_CHANGED_TAG);
                    }
                    break;

                    case PAGE_STORAGE_CACHE_DELETED: {
                        mTracker.trackEvent(CATEGORY_PAGE_STORAGE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_CACHE_DELETED_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_CACHE_DELETED_TAG);
                    }
                    break;

                    case PAGE_STORAGE_LIMIT_SET: {
                        mTracker.trackEvent(CATEGORY_PAGE_STORAGE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_LIMIT_SET_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_LIMIT_SET_TAG);
                    }
                    break;

                    case PAGE_STORAGE_MAG_START: {
                        mTracker.trackEvent(CATEGORY_PAGE_STORAGE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAG_START_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MAG_START_TAG);
                    }
                    break;

                    case PAGE_STORAGE_MAG_DELETED: {
                        mTracker.trackEvent(CATEGORY_PAGE_STORAGE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAG_DELETED, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MAG_DELETED);
                    }
                    break;

                    case PAGE_IMPROVEMENT_OPT_OUT: {
                        mTracker.trackEvent(CATEGORY_PAGE_IMPROVEMENT_TAG, ACTION_BUTTON_TAG, OPT_LABEL_OPT_OUT_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_OPT_OUT_TAG);
                    }
                    break;

                    case PAGE_IMPROVEMENT_OPT_IN: {
                        mTracker.trackEvent(CATEGORY_PAGE_IMPROVEMENT_TAG, ACTION_BUTTON_TAG, OPT_LABEL_OPT_IN_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_OPT_IN_TAG);
                    }
                    break;

                    case PAGE_POWERED_3DZ: {
                        mTracker.trackEvent(CATEGORY_PAGE_POWERED_TAG, ACTION_BUTTON_TAG, OPT_LABEL_3DZ_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_3DZ_TAG);
                    }
                    break;

                    case MAGAZINE_PAGE: {
                        // Builds "page_" plus the caller's label; label "7" yields "page_7".
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_PAGE_TAG, OPT_LABEL_PAGE_TAG + label, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAGE_TAG + label);
                    }
                    break;

                    case MAGAZINE_TITLE: {
                        // The magazine title is sent as the label unchanged.
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_NAME_TAG, label, null);
                        Log.d("TrackingManager", "Tracking event sent: " + label);
                    }
                    break;

                    case MAGAZINE_ORIENTATION: {
                        // The orientation value comes from the caller's label, under the magazine
                        // "information" action rather than the app-wide information category.
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_INFORMATION_TAG, label, null);
                        Log.d("TrackingManager", "Tracking event sent: " + label);
                    }
                    break;

                    case MAGAZINE_ZOOM_IN: {
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_GESTURE_TAG, OPT_LABEL_ZOOM_IN_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_ZOOM_IN_TAG);
                    }
                    break;

                    case MAGAZINE_ZOOM_OUT: {
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_GESTURE_TAG, OPT_LABEL_ZOOM_OUT_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_ZOOM_OUT_TAG);
                    }
                    break;

                    case MAGAZINE_BACK: {
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_BACK_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_BACK_TAG);
                    }
                    break;

                    case MAGAZINE_SEARCH: {
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SEARCH_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SEARCH_TAG);
                    }
                    break;

                    case MAGAZINE_SEARCH_GO: {
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SEARCH_GO_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SEARCH_GO_TAG);
                    }
                    break;

                    case MAGAZINE_OVERVIEW: {
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_OVERVIEW_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_OVERVIEW_TAG);
                    }
                    break;

                    case MAGAZINE_INDEX: {
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_INDEX_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_INDEX_TAG);
                    }
                    break;

                    case MAGAZINE_INDEX_JUMP_TO_PAGE: {
                        // The caller's label, typically a page number, is appended:
                        // "index_jump_to_page_" + "4" gives "index_jump_to_page_4".
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_INDEX_JUMP_TO_PAGE_TAG + label, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_INDEX_JUMP_TO_PAGE_TAG + label);
                    }
                    break;

                    case MAGAZINE_BOOKMARK: {
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_BOOKMARK_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_BOOKMARK_TAG);
                    }
                    break;

                    case MAGAZINE_BOOKMARK_ADD: {
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_BOOKMARK_ADD_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_BOOKMARK_ADD_TAG);
                    }
                    break;

                    case MAGAZINE_JUMP_TO_PAGE: {
                        // Same suffix scheme as the index jump, but with the "jump_to_page_"
                        // prefix.
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_JUMP_TO_PAGE_TAG + label, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_JUMP_TO_PAGE_TAG + label);
                    }
                    break;

                    case MAGAZINE_PURCHASE: {
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, OPT_LABEL_PURCHASE_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PURCHASE_TAG);
                    }
                    break;

                    case MAGAZINE_PURCHASE_YES: {
                        // Besides the event, this records IN_MAGAZINE as the point of sale. A
                        // later sendECommerceTrackingData call then writes "In Magazine" into the
                        // affiliation, overriding the value set at launch.
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, OPT_LABEL_PURCHASE_YES_TAG, null);

                        // Update POS
                        pointOfSale = TrackingActionLaunch.IN_MAGAZINE;

                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PURCHASE_YES_TAG);
                    }
                    break;

                    case MAGAZINE_PURCHASE_NO: {
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, OPT_LABEL_PURCHASE_NO_TAG, null);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PURCHASE_NO_TAG);
                    }
                    break;

                    case MAGAZINE_PURCHASE_SUCCESS: {
                        // The only case that forwards optValue, autoboxed to Long, as the event
                        // value. A whole-number price such as priceStringToLong produces fits
                        // here: "2,99 EUR" becomes 3.
                        mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, OPT_LABEL_PURCHASE_SUCCESS_TAG, optValue);
                        Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PURCHASE_SUCCESS_TAG);
                    }
                    break;

                    // Every current TrackingEventType constant has its own case, so this branch is
                    // reached only by a constant added later without a matching case. Such an
                    // event is dropped without any message.
                    default: {
                        // Nothing to do here
                    }
                    break;
                }
            }
        }
    }

    /**
     * Ends a measurement started by startTimeTrackingEvent, looked up by the id that method
     * returned. An unknown id, a null tracker or eventCanceled set to true sends nothing.
     * Otherwise the elapsed time is sent as a timing with category "information". The label is the
     * enum string for fixed types, the stored label for PAGE, DOWNLOAD_MAGAZINE and TIME_SPENT,
     * and TIME_SPENT uses the name "time_spent" instead of "response_Time".
     */
    public void stopTimeTrakingEvent(String trackId, boolean eventCanceled) {
        if (TRACKING_ENABLED) {
            if (mTracker != null) {
                TimeTrackingObject obj = mTimeTrackEventHolder.get(trackId);
                if (obj != null) {
                    if (!eventCanceled) {
                        long time;
                        switch (obj.getEventType()) {
                            case APP_LAUNCH:
                                // Elapsed milliseconds since the start call: started at 1,000,000
                                // and stopped at 1,002,500 gives 2500. The -1 result means no
                                // entry exists for the id.
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    // The enum string "app_launch" is the label here. The stored
                                    // label is the same text, because startTimeTrackingEvent
                                    // stored that string for this type.
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", TrackingEventResponseTime.APP_LAUNCH.getTrackingEventResponseTime());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;
                            case PAGE:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    // Uses the stored label because it carries the suffix given at
                                    // start: PAGE with "7" is reported as "page_7".
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", mTimeTrackEventHolder.get(trackId).getLabel());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case DOWNLOAD_MAGAZINE:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    // Same as PAGE: the stored label, for example
                                    // "download_magazine_" plus the caller's suffix, identifies
                                    // which download was timed.
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", mTimeTrackEventHolder.get(trackId).getLabel());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case PAGE_HOME_COVERFLOW:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    // The fixed types from here on send their enum string as the
                                    // label. The stored label matches it and is only logged.
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", TrackingEventResponseTime.PAGE_HOME_COVERFLOW.getTrackingEventResponseTime());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case PAGE_HOME_GRID:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", TrackingEventResponseTime.PAGE_HOME_GRID.getTrackingEventResponseTime());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case PAGE_HOME_LIST:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", TrackingEventResponseTime.PAGE_HOME_LIST.getTrackingEventResponseTime());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case PAGE_ARCHIVE:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", TrackingEventResponseTime.PAGE_ARCHIVE.getTrackingEventResponseTime());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case BUTTON_RESTORE:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case BUTTON_APP_ID:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", TrackingEventResponseTime.BUTTON_APP_ID.getTrackingEventResponseTime());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case BUTTON_SEARCH:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", TrackingEventResponseTime.BUTTON_SEARCH.getTrackingEventResponseTime());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case BUTTON_SEARCH_TEXT:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", TrackingEventResponseTime.BUTTON_SEARCH_TEXT.getTrackingEventResponseTime());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case PURCHASE_SUCCESS:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", TrackingEventResponseTime.PURCHASE_SUCCESS.getTrackingEventResponseTime());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case PAGE_PRICES:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", TrackingEventResponseTime.PAGE_PRICES.getTrackingEventResponseTime());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case PAGE_INDEX:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", TrackingEventResponseTime.PAGE_INDEX.getTrackingEventResponseTime());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case PAGE_THUMBNAILS:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "response_Time", TrackingEventResponseTime.PAGE_THUMBNAILS.getTrackingEventResponseTime());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;

                            case TIME_SPENT:
                                time = getTrackedTime(trackId);
                                if (time != -1) {
                                    // The only timing sent under the name "time_spent". Its label
                                    // is exactly the optionalParameter passed at start, with no
                                    // enum prefix.
                                    mTracker.trackTiming(ACTION_INFORMATION_TAG, time, "time_spent", mTimeTrackEventHolder.get(trackId).getLabel());
                                    Log.d("TrackingManager", ACTION_INFORMATION_TAG + ": " + time + " " + mTimeTrackEventHolder.get(trackId).getLabel());
                                }
                                break;
                        }
                        // Removing the entry after sending means a second stop with the same id
                        // finds nothing and sends nothing. Each measurement is therefore reported
                        // at most once.
                        mTimeTrackEventHolder.remove(trackId);
                    }
                }
            }
        }
    }

    /**
     * Always returns a new id, even when tracking is off, so callers can pass it to
     * stopTimeTrakingEvent unconditionally. In that case the stop call finds no entry. The start
     * time is the wall-clock System.currentTimeMillis value at this call. optionalParameter is
     * appended for PAGE and DOWNLOAD_MAGAZINE, used alone for TIME_SPENT and ignored otherwise. A
     * null eventType throws NullPointerException at the switch.
     */
    public String startTimeTrackingEvent(TrackingEventResponseTime eventType, String optionalParameter) {
        String trackId = getUniqueID();
        if (TRACKING_ENABLED) {
            if (mTracker != null) {
                switch (eventType) {
                    case APP_LAUNCH:
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.APP_LAUNCH.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                        break;
                    case PAGE:
                        // Concatenates the enum prefix with the caller's parameter: "page_" + "7"
                        // gives "page_7". A null parameter gives "page_null".
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE.getTrackingEventResponseTime() + optionalParameter, System.currentTimeMillis(), eventType));
                        break;
                    case DOWNLOAD_MAGAZINE:
                        // The download label is "download_magazine_" plus the caller's parameter,
                        // which stopTimeTrakingEvent later sends as the timing label.
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.DOWNLOAD_MAGAZINE.getTrackingEventResponseTime() + optionalParameter, System.currentTimeMillis(), eventType));
                        break;
                    case PAGE_HOME_COVERFLOW:
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_HOME_COVERFLOW.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                        break;
                    case PAGE_HOME_GRID:
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_HOME_GRID.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                        break;
                    case PAGE_HOME_LIST:
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_HOME_LIST.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                        break;
                    case PAGE_ARCHIVE:
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_ARCHIVE.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                        break;
                    case BUTTON_RESTORE:
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                        break;
                    case BUTTON_APP_ID:
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.BUTTON_APP_ID.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                        break;
                    case BUTTON_SEARCH:
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.BUTTON_SEARCH.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                        break;
                    case BUTTON_SEARCH_TEXT:
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.BUTTON_SEARCH_TEXT.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                        break;
                    case PURCHASE_SUCCESS:
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PURCHASE_SUCCESS.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                        break;
                    case PAGE_PRICES:
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_PRICES.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                        break;
                    case PAGE_INDEX:
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_INDEX.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                        break;
                    case PAGE_THUMBNAILS:
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_THUMBNAILS.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
                        break;
                    case TIME_SPENT:
                        // Unlike the other types, the label is the caller's parameter alone, so
                        // the "time_spent" enum string is not part of it.
                        mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(optionalParameter, System.currentTimeMillis(), eventType));
                        break;
                }
            }
        }
        return trackId;
    }

    /**
     * A random version-4 UUID in its 36-character text form. It is used as the map key, so
     * concurrent measurements of the same type each get their own entry.
     */
    public static String getUniqueID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Tracking actions
     */
    public enum TrackingActionLaunch {

        /**
         * The strings mirror the affiliation text written in sendECommerceTrackingData.
         * "coverflow" is also the launch label that trackEvent compares against.
         */
        COVERFLOW("coverflow"), LIST("list"), IN_MAGAZINE("In Magazine");
        private final String mAction;

        private TrackingActionLaunch(String action) {
            mAction = action;
        }

        public String getTrackingActionString() {
            return mAction;
        }

    }

    /**
     * The strings here are timing labels. PAGE and DOWNLOAD_MAGAZINE end with an underscore
     * because startTimeTrackingEvent appends a caller-supplied suffix to them.
     */
    public enum TrackingEventResponseTime {

        APP_LAUNCH("app_launch"),
        PAGE("page_"),
        DOWNLOAD_MAGAZINE("download_magazine_"),
        PAGE_HOME_COVERFLOW("page_home_coverflow"),
        PAGE_HOME_GRID("page_home_grid"),
        PAGE_HOME_LIST("page_home_list"),
        PAGE_ARCHIVE("page_archive"),
        BUTTON_RESTORE("button_restore"),
        BUTTON_APP_ID("button_appid"),
        BUTTON_SEARCH("button_search"),
        BUTTON_SEARCH_TEXT("button_search_text"),
        PURCHASE_SUCCESS("purchase_success"),
        PAGE_PRICES("page_prices"),
        PAGE_INDEX("page_index"),
        PAGE_THUMBNAILS("page_thumbnails"),
        TIME_SPENT("time_spent");

        private String mAction;

        private TrackingEventResponseTime(String action) {
            mAction = action;
        }

        public String getTrackingEventResponseTime() {
            return mAction;
        }

    }

    /**
     * Tracking classes
     */
    private class TimeTrackingObject {

        /**
         * The label that stopTimeTrakingEvent logs for every type and sends for PAGE,
         * DOWNLOAD_MAGAZINE and TIME_SPENT.
         */
        String mLabel;

        /**
         * Wall-clock milliseconds at start. getTrackedTime subtracts it from the current time, so
         * a device clock change between start and stop skews the result.
         */
        long mTimestamp;

        /**
         * Selects the branch in stopTimeTrakingEvent that decides which label and timing name are
         * sent.
         */
        TrackingEventResponseTime mEventType;

        TimeTrackingObject(String optionalParameter, long timestamp, TrackingEventResponseTime eventType) {
            mLabel = optionalParameter;
            mTimestamp = timestamp;
            mEventType = eventType;
        }

        public String getLabel() {
            return mLabel;
        }

        public TrackingEventResponseTime getEventType() {
            return mEventType;
        }

        public long getTimestamp() {
            return mTimestamp;
        }

    }

    /**
     * Each constant selects exactly one case in trackEvent, which fixes the category, action and
     * label, or label prefix, sent.
     */
    public enum TrackingEventType {

        APPLICATION_LAUNCHED, INFORMATION_ORIENTATION, INFORMATION_RESOLUTION, INFORMATION_COUNTRY, INFORMATION_LANGUAGE, INFORMATION_PLATFORM,
        INFORMATION_DEVICE_NAME, INFORMATION_APP_VERSION, INFORMATION_CONNECTIVITY, PAGE_HOME_COVERFLOW_PAGE_2, PAGE_HOME_TOP_NAV_SEARCH, PAGE_HOME_TOP_NAV_SEARCH_GO, PAGE_HOME_TOP_NAV_SETTINGS,
        PAGE_HOME_COVERFLOW_COVER, PAGE_HOME_GRID_COVER, PAGE_HOME_MAG_INDEX, PAGE_HOME_MAG_ARCHIVE, PAGE_HOME_ARCHIVE_PRICE, PAGE_HOME_MAG_PREVIEW, PAGE_HOME_MAG_PRICE, PAGE_HOME_ARCHIVE_COVER_CLICK,
        PAGE_HOME_CATEGORIES, PAGE_SETTINGS_DONE, PAGE_HELP_SUPPORT_EMAIL_SENT, PAGE_RESTORE_RESTORE_PURCHASES, PAGE_RESTORE_SUPPORT_EMAIL_SENT, PAGE_RESTORE_RESTORE_PURCHASES_SUCCESS,
        PAGE_RESTORE_RESTORE_PURCHASES_ERROR_3DZ, PAGE_RESTORE_RESTORE_PURCHASES_ERROR_GOOGLE, PAGE_RESTORE_RESTORE_PURCHASES_ERROR_AMAZON, PAGE_APP_ID_DEACTIVATE, PAGE_APP_ID_APP_ID_SENT,
        PAGE_APP_ID_SUPPORT_EMAIL_SENT, PAGE_APP_ID_APP_ID_CHANGED, PAGE_STORAGE_CACHE_DELETED, PAGE_STORAGE_LIMIT_SET, PAGE_STORAGE_MAG_START, PAGE_STORAGE_MAG_DELETED, PAGE_IMPROVEMENT_OPT_OUT,
        PAGE_IMPROVEMENT_OPT_IN, PAGE_POWERED_3DZ, MAGAZINE_PAGE, MAGAZINE_TITLE, MAGAZINE_ORIENTATION, MAGAZINE_ZOOM_IN, MAGAZINE_ZOOM_OUT, MAGAZINE_BACK, MAGAZINE_SEARCH,
        MAGAZINE_SEARCH_GO, MAGAZINE_OVERVIEW, MAGAZINE_INDEX, MAGAZINE_INDEX_JUMP_TO_PAGE, MAGAZINE_BOOKMARK, MAGAZINE_BOOKMARK_ADD, MAGAZINE_JUMP_TO_PAGE, MAGAZINE_PURCHASE,
        MAGAZINE_PURCHASE_YES, MAGAZINE_PURCHASE_NO, MAGAZINE_PURCHASE_SUCCESS;

    }

    // <editor-fold defaultstate="collapsed" desc="Price tracking">
    public static long priceStringToLong(String price) {
        // Price
        long longValuePrice = 0;
        // Requires a non-null price: replaceAll on null throws NullPointerException. Unlike
        // trackEvent, this static helper runs whether or not tracking is enabled.
        String trimmedPrice = price;

        // Commas become dots first so a decimal comma survives the next filter: "2,99" becomes
        // "2.99".
        trimmedPrice = trimmedPrice.replaceAll(",", ".");
        // Strips currency codes, symbols and spaces: "2,99 EUR" becomes "2.99". A price with both
        // separators, such as "1.299,00", becomes "1.299.00". That text then fails to parse and
        // yields 0.
        trimmedPrice = trimmedPrice.replaceAll("[^0-9.]*", "");    // keep numbers and dot only
        double doubleValuePrice = 0.0;
        try {
            // Empty or malformed text throws NumberFormatException, which is swallowed, so the
            // result stays 0.0 and the method returns 0.
            doubleValuePrice = Double.parseDouble(trimmedPrice);
        } catch (NumberFormatException ignored) {

        }

        // Remove decimals by rounding up or down
        longValuePrice = Math.round(doubleValuePrice);
        // Math.round rounds half up to a long: 2.99 gives 3, 2.49 gives 2 and 2.50 gives 3.
        return longValuePrice;
    }

    /**
     * Returns elapsed milliseconds for a stored start, or -1 when the id has no entry. It only
     * reads the map; removal is left to stopTimeTrakingEvent.
     */
    private long getTrackedTime(String trackId) {
        long time = -1;

        TimeTrackingObject obj = mTimeTrackEventHolder.get(trackId);
        if (obj != null) {
            time = System.currentTimeMillis() - obj.getTimestamp();
        }

        return time;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Ecommerce tracking">
    public void sendECommerceTrackingData(String transactionId, String productId, String magazineTitle, String price) {
        // Builds one transaction of one item at the parsed price and sends it. The affiliation
        // pieces are appended without separators, so COVERFLOW with "2,99 EUR" yields "Point of
        // Sale: coverflowCurrency: EURSingle Issue". The price string must be non-null, and its
        // first space-separated token must parse as a number.
        if (TRACKING_ENABLED) {
            if (mTracker != null) {
                // Construct affiliation (transaction type)
                StringBuilder affiliation = new StringBuilder();
                // POS
                affiliation.append("Point of Sale: ");
                // Requires pointOfSale to be set by an earlier trackEvent call, since switching on
                // null throws NullPointerException. All three current constants have cases, so the
                // default adds nothing.
                switch (pointOfSale) {
                    case COVERFLOW:
                        affiliation.append("coverflow");
                        break;
                    case IN_MAGAZINE:
                        affiliation.append("In Magazine");
                        break;
                    case LIST:
                        affiliation.append("list");
                        break;
                    default:
                        break;
                }
                // Currency
                String currency = getCurrencyFromPrice(price);
                // Parses the number before the first space. An unparsable token, such as one
                // carrying a currency symbol, throws NumberFormatException out of this method
                // before anything is sent.
                float productPrice = getProductPriceFromPriceString(price);
                // Locale.US pins the formatting so the affiliation text does not depend on the
                // device locale.
                affiliation.append(String.format(Locale.US, "Currency: %s", currency));

                // Product type
                affiliation.append("Single Issue");

                // Build the transaction
                long priceInMicros = (long) (1000000 * productPrice);

                // priceInMicros is 1,000,000 times the float price, truncated by the cast: 2.99
                // gives 2,990,000. It serves as both the transaction total and the single item's
                // unit price, with quantity 1 and zero tax and shipping.
                Transaction transaction = new Transaction.Builder(transactionId, priceInMicros)
                        .setAffiliation(affiliation.toString())
                        .setTotalTaxInMicros(0L)
                        .setShippingCostInMicros(0L)
                        .build();

                // Add products
                transaction.addItem(new Item.Builder(productId, magazineTitle, priceInMicros, 1L)
                        .setProductCategory("Media and Magazines")
                        .build());

                // Send to Analytics
                mTracker.trackTransaction(transaction);
            }
        }
    }

    /**
     * Returns everything after the first space, not just one word: "2,99 USD" gives "USD", and
     * "2,99 EUR incl. VAT" gives "EUR incl. VAT". A null price throws NullPointerException.
     */
    private String getCurrencyFromPrice(String price) {
        String currency = "EUR";
        int index = price.indexOf(" ");
        // With no space there is no currency text, so the "EUR" default stands. "2,99" is
        // therefore reported as EUR.
        if (index == -1) {
            // Assume "EUR"
        } else {
            currency = price.substring(index + 1);
        }
        return currency;
    }

    /**
     * Unlike priceStringToLong, this strips nothing but the part after the first space and does
     * not round. "2,99 EUR" gives 2.99f. "€2,99" or an empty string throws NumberFormatException,
     * which is not caught here.
     */
    private float getProductPriceFromPriceString(String price) {
        float value = 0;
        int index = price.indexOf(" ");
        if (index == -1) {
            // No space means the whole string is the number, after turning a decimal comma into a
            // dot: "4,49" gives 4.49f.
            value = Float.parseFloat(price.replace(",", "."));
        } else {
            // Only the text before the first space is parsed. "1.299,00 EUR" becomes "1.299.00",
            // which throws NumberFormatException.
            value = Float.parseFloat(price.substring(0, index).replace(",", "."));
        }
        return value;
    }
    // </editor-fold>

}

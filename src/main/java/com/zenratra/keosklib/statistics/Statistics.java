/*
 * Records reader activity in magazines as tracking events: when a connection is found they go to a
 * server under a per-magazine session, and otherwise they are stored in an offline tracking table
 * for a later CSV upload. Each public event method first runs a connectivity check with a
 * callback. Online paths look up the session id kept in mSessionIdHolder for the magazine; if
 * there is none, they open a visit through magazineOpenedEvent or a VisitRequest and replay the
 * event from a completion listener. A self-rescheduling Runnable on a Handler keeps sessions
 * alive, and closeVisit ends a session and drops its map entry.
 */
package com.zenratra.keosklib.statistics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CheckForInternetConnection;

import database.Purchase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

/**
 *
 * This class is singleton. It sends statistics events to the tracking server
 * or stores them for offline tracking.
 */


public class Statistics {

    /**
     * Keep-alive period in milliseconds: 10 * 60 * 1000 = 600000, so ten minutes pass between
     * keep-alive rounds.
     */
    private final static int KEEP_SESSION_ALIVE_INTERVAL = 10* 60* 1000;

    /**
     * Created lazily by getInstance; nothing else assigns it.
     */
    private static Statistics sInstance = null;
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that first
     * calls getInstance; that thread must have a Looper or construction throws, and every
     * keep-alive run is posted there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Fetched lazily from the DAO factory on the first offline insert and reused for all later
     * inserts.
     */
    private OfflineTrackingInterface mOfflineTracking;
    /**
     * These two fields hold the page numbers last reported by magazinePageOpenedEvent, with -1
     * meaning no page on that side; magazineOpenedEvent resets both so the first spread of a
     * reopened magazine counts as changed.
     */
    private int mRightPage = -1;
    private int mLeftPage = -1;

    /**
     * a map which stores the magID and the corresponding sessionID
     */
    private final HashMap<String, String> mSessionIdHolder = new HashMap<String, String>();

    /**
     * Each run sends one keep-alive per stored session and reposts itself ten minutes later;
     * reposting happens only in the connected branch, so an offline run clears every session and
     * ends the cycle, and later online events must open a new visit.
     */
    private final Runnable mKeepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            // An empty map ends the cycle without reposting; the next successful visit in
            // magazineOpenedEvent posts the runnable again.
            if(mSessionIdHolder.size() > 0) {
                // This is the synchronous form of the connectivity check, and its result decides
                // between renewing all sessions and dropping them.
                if(Util.checkForInternetConnection()) {
                    for ( String sessionID : mSessionIdHolder.values()) {
                        keepSessionOpen(sessionID);
                    }
                    mHandler.postDelayed(this, KEEP_SESSION_ALIVE_INTERVAL);
                } else {
                    // clear session id holder if no internet connection
                    mSessionIdHolder.clear();
                }
            }
        }
    };

    /**
     * Tracking event types and their type codes
     */
    public enum StatisticsEventType {

        /**
         * These codes are sent to the server with each event; offline rows store the code as a
         * decimal string, except MAG_START (see insertEventInDatabase).
         */
        PAGE_VIEW (1),
        VIDEO_PLAY (2),
        COMMENT (3),
        RATING (4),
        RECOMMENDATION (5),
        CLICK (6),
        TIMER_START (7),
        TIMER_STOP (8),
        VIDEO_STOP (9),
        LINK_CLICK (10),
        REQUEST (11),
        SEARCH_INTERN (12),
        SEARCH_EXTERN (13),
        EXIT (14),
        VIDEO_STARTFROM (15),
        MAG_DOWNLOAD (16),
        BUY (17),
        MAG_START (18);


        private final int mType;
        StatisticsEventType(int type){
            mType = type;
        }
        /**
         * Returns the number given in the constant's declaration, e.g. 14 for EXIT.
         */
        public int getTypeCode() {
            return mType;
        }
    }


    /**
     * Private so the only instance comes from getInstance.
     */
    private Statistics() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances, each with its own
     * session map, page state and Handler.
     */
    public static synchronized Statistics getInstance() {
        if (sInstance == null) {
            sInstance = new Statistics();
        }
        return sInstance;
    }


    /**
     * Function which triggers the send of the .csv File with offline tracking events
     */
    public void sendOfflineTracking(Context context) {
        // The client version is URL-encoded by getClientVersion and is empty if the package lookup
        // fails.
        CsvFileUpload csvGenerator = new CsvFileUpload(context, getClientVersion(context));
        csvGenerator.executeOnThreadPool();
    }

    /**
     * Function which creates a new offline event in the database
     *
     * @param eventType i.e. StatisticsEventType.EXIT
     * @param userID owner id as string
     * @param content depending on event, i.e. Base64-encoded query parameters
     */
    private void insertEventInDatabase(Context context, String userID, String magID, StatisticsEventType eventType, String content) {
        if (mOfflineTracking == null) {
            mOfflineTracking = DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(context);
        }

        // Rows store the type code as text, e.g. "14" for EXIT; MAG_START alone is stored as the
        // word "mag_start" rather than "18".
        String event = String.valueOf(eventType.getTypeCode());
        if (eventType == StatisticsEventType.MAG_START) {
            event = "mag_start";
        }
        // The timestamp is the insertion time. Null content becomes an empty string, so this
        // method never passes null to the content column.
        mOfflineTracking.insert(userID, magID, event, new Date(System.currentTimeMillis()), content != null ? content : "");
    }


    /**
     * Send visit request.
     */
    public void magazineOpenedEvent(final Context context, final String magId, final String ownerId, final boolean isOriginalGood,
                                    final SendTrackingEvent.SendTrackingEventListener sendTrackingEventListener) {
        // Resets the last reported pages so that after reopening, the first displayed pages are
        // reported again.
        mLeftPage = -1;
        mRightPage = -1;
        // The rest of the method runs inside the check's callback, choosing between the offline
        // row and the online visit.
        Util.checkForInternetConnection(new CheckForInternetConnection.InternetConnectionListener() {
            @Override
            public void onInternetConnectionCheckFinished(boolean isConnected) {
                if (!isConnected) {
                    // Offline tracking functionality
                    String base64EncodedData = "";
                    // Offline MAG_START content is a query string such as
                    // client=Reader&client_version=1.2&device=2&os=Android&os_version=28&resolution=1080x1920&mvm=open,
                    // stored in Base64 without line breaks.
                    StringBuilder parameters = new StringBuilder();
                    parameters.append("client=" + getClient(context));
                    parameters.append("&client_version=" + getClientVersion(context));
                    parameters.append("&device=" + "2");
                    parameters.append("&os=" + getDeviceOs());
                    try {
                        // The pieces from the helpers arrive already URL-encoded; the SDK level is
                        // encoded here, which leaves its digits unchanged.
                        parameters.append("&os_version=" + URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT), "UTF-8"));
                        parameters.append("&resolution=" + getDeviceResolution(context));
                        parameters.append("&mvm=" + getMagazineType(context, magId, isOriginalGood));
                        // If UTF-8 encoding throws, base64EncodedData stays empty and the
                        // MAG_START row is still inserted, with empty content.
                        base64EncodedData = Base64.encodeToString(parameters.toString().getBytes("UTF-8"), Base64.NO_WRAP);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    insertEventInDatabase(context, ownerId, magId, StatisticsEventType.MAG_START, base64EncodedData);
                } else {

                    // Send magazine opened event & get session id
                    VisitRequest visitRequest = getVisitRequest(context, magId, ownerId, isOriginalGood);
                    // The visit response supplies the session id. A null response stores no
                    // session, and the caller's listener is never called, so any event waiting on
                    // it is not sent.
                    visitRequest.setVisitRequestListener(new VisitRequest.VisitRequestListener() {
                        @Override
                        public void onVisitRequestFinished(VisitResponseObject visitResponseObject) {
                            if (visitResponseObject != null) {
                                // Keyed by magazine id; a second visit for the same magazine
                                // replaces the earlier session id.
                                mSessionIdHolder.put(magId, visitResponseObject.getSessionId());
                                // Starts a keep-alive cycle ten minutes from now; each successful
                                // visit posts the runnable again.
                                mHandler.postDelayed(mKeepAliveRunnable, KEEP_SESSION_ALIVE_INTERVAL);
                                // The caller's listener is attached to the MAG_START send. Replays
                                // in the other event methods therefore run only after this event
                                // has been sent and the session id is in the map.
                                reportEventToServer(visitResponseObject.getSessionId(), StatisticsEventType.MAG_START, magId, ownerId, null, sendTrackingEventListener);
                            }
                        }
                    });
                    visitRequest.executeOnThreadPool(new Void[0]);
                }
            }
        });


    }

    /**
     * Magazine close event. Reports event only if session id is present
     */
    public void magazineCloseEvent(final Context context, final String ownerId, final String magId) {
        Util.checkForInternetConnection(new CheckForInternetConnection.InternetConnectionListener() {
            @Override
            public void onInternetConnectionCheckFinished(boolean isConnected) {
                if (!isConnected) {
                    // Offline, the EXIT row is stored with empty content and no session is
                    // touched.
                    insertEventInDatabase(context, ownerId, magId, StatisticsEventType.EXIT, null);
                } else {
                    // Without a stored session, nothing is reported and nothing is stored.
                    final String sessionId = mSessionIdHolder.get(magId);
                    if (sessionId != null) {
                        // closeVisit runs from the send's completion listener, so the close
                        // request follows the EXIT event instead of being started alongside it.
                        SendTrackingEvent.SendTrackingEventListener sendTrackingEventListener = new SendTrackingEvent.SendTrackingEventListener() {
                            @Override
                            public void onSendTrackingEventFinished() {
                                closeVisit(magId, ownerId);
                            }
                        };
                        reportEventToServer(sessionId, StatisticsEventType.EXIT, magId, ownerId, null, sendTrackingEventListener);

                    }
                }
            }
        });

    }

    /**
     * sends page tracking event
     */
    private void sendMagazinePage(final Context context, final String magId, final String ownerId, final boolean isOriginalGood, final int pageNumber) {

        Util.checkForInternetConnection(new CheckForInternetConnection.InternetConnectionListener() {
            @Override
            public void onInternetConnectionCheckFinished(boolean isConnected) {
                if (!isConnected) {
                    // Offline content is the plain page number, e.g. "7", without the "page "
                    // prefix used online.
                    insertEventInDatabase(context, ownerId, magId, StatisticsEventType.PAGE_VIEW, String.valueOf(pageNumber));
                } else {
                    String sessionId = mSessionIdHolder.get(magId);
                    // Online content is "page N" URL-encoded, so page 7 becomes "page+7".
                    String urlEncodedPageNumber = "page " + pageNumber;
                    try {
                        urlEncodedPageNumber = URLEncoder.encode(urlEncodedPageNumber, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (sessionId != null) {
                        reportEventToServer(sessionId, StatisticsEventType.PAGE_VIEW, magId, ownerId, urlEncodedPageNumber, null);
                    } else {
                        // if session id was not set yet send magazineOpenedEvent
                        SendTrackingEvent.SendTrackingEventListener sendTrackingEventListener = new SendTrackingEvent.SendTrackingEventListener() {
                            @Override
                            public void onSendTrackingEventFinished() {
                                // if page was turned before magazine started event was send
                                String sessionId = mSessionIdHolder.get(magId);
                                if (sessionId != null) {
                                    String urlEncodedPageNumber = "page " + pageNumber;
                                    try {
                                        urlEncodedPageNumber = URLEncoder.encode(urlEncodedPageNumber, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    reportEventToServer(sessionId, StatisticsEventType.PAGE_VIEW, magId, ownerId, urlEncodedPageNumber, null);
                                }
                            }
                        };
                        // This call also resets mLeftPage and mRightPage to -1 when it runs, which
                        // is after the caller has already stored the new page.
                        magazineOpenedEvent(context, magId, ownerId, isOriginalGood, sendTrackingEventListener);
                    }
                }
            }
        });
    }


    /**
     * The rightPage and leftPage properties have the page numbers of the currently displayed pages
     * (-1 if not displayed).
     * Each page is reported only once: leftPage and rightPage are compared to the previously
     * received values, and only if the page number has changed a new event is reported.
     */
    public void magazinePageOpenedEvent(int leftPage, int rightPage, final Context context, final String magId, final String ownerId, final boolean isOriginalGood) {
        // For a two-page spread, each side is sent only if it differs from its last reported
        // value: going from (2,3) to (4,5) sends 4 and 5, while (2,3) to (2,5) sends only 5.
        if (leftPage != -1 && rightPage != -1) {
            if (mLeftPage != leftPage) {
                sendMagazinePage(context, magId, ownerId, isOriginalGood, leftPage);
                // The field is updated as soon as the send has been started, so a repeat call with
                // the same page is ignored even while the first send is still under way.
                mLeftPage = leftPage;
            }
            if (mRightPage != rightPage) {
                sendMagazinePage(context, magId, ownerId, isOriginalGood, rightPage);
                mRightPage = rightPage;
            }
        }
        else if (leftPage != -1) {
            // For a single left page, the right side is cleared to -1 so that a later spread
            // reports its right page again. If the left page is unchanged nothing happens: (4,5)
            // followed by (4,-1) keeps mRightPage at 5.
            if (mLeftPage != leftPage) {
                sendMagazinePage(context, magId, ownerId, isOriginalGood, leftPage);
                mLeftPage = leftPage;
                mRightPage = -1;
            }
        }
        else if (rightPage != -1) {
            // This mirrors the left case: (-1,1) after nothing shown sends page 1 and clears the
            // left side. When both arguments are -1 no branch runs, and the stored pages stay as
            // they were.
            if (mRightPage != rightPage) {
                sendMagazinePage(context, magId, ownerId, isOriginalGood, rightPage);
                mRightPage = rightPage;
                mLeftPage = -1;
            }
        }
    }

    /**
     * This event is reported after the user started to play a video.
     * The media file id is passed to the server as content.
     */
    public void magazineVideoStartedEvent(final Context context, final String magId, final String ownerId, final boolean isOriginalGood, String mediaFileId) {
        // Copied into a final local so the anonymous listeners can use it.
        final String mediaFileId1 = mediaFileId;
        Util.checkForInternetConnection(new CheckForInternetConnection.InternetConnectionListener() {
            @Override
            public void onInternetConnectionCheckFinished(boolean isConnected) {
                if (!isConnected) {
                    try {
                        // Offline content is the UTF-8 media file id in Base64 without line
                        // breaks, and a null id becomes empty content; online, the id is sent
                        // unencoded.
                        String base64Content = mediaFileId1 != null ? Base64.encodeToString(mediaFileId1.getBytes("UTF-8"), Base64.NO_WRAP) : "";
                        insertEventInDatabase(context, ownerId, magId, StatisticsEventType.VIDEO_PLAY, base64Content);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    final String sessionId = mSessionIdHolder.get(magId);
                    if (sessionId != null) {
                        reportEventToServer(sessionId, StatisticsEventType.VIDEO_PLAY, magId, ownerId, mediaFileId1, null);
                    } else {
                        // Same replay pattern as page views: open a visit, then send VIDEO_PLAY
                        // from the MAG_START completion callback if a session id has appeared.
                        SendTrackingEvent.SendTrackingEventListener sendTrackingEventListener = new SendTrackingEvent.SendTrackingEventListener() {
                            @Override
                            public void onSendTrackingEventFinished() {
                                String sessionId = mSessionIdHolder.get(magId);
                                if (sessionId != null) {
                                    reportEventToServer(sessionId, StatisticsEventType.VIDEO_PLAY, magId, ownerId, mediaFileId1, null);
                                }
                            }
                        };
                        magazineOpenedEvent(context, magId, ownerId, isOriginalGood, sendTrackingEventListener);
                    }
                }
            }
        });

    }

    /**
     * This event is reported after the user resumed to play a video that was already playing.
     * The stringified JSON-object is passed to the server as content.
     */
    public void magazineVideoResumedEvent(final Context context, final String magId, final String ownerId, final boolean isOriginalGood, String seconds, String mediaFileId) {
        // The strings are inserted unquoted, so callers supply JSON literals: seconds "12" and id
        // "34" give {"b_complete":false,"duration":12,"mediafile_id":34}.
        final String json ="{\"b_complete\":false,\"duration\":" + seconds + ",\"mediafile_id\":" + mediaFileId +"}";
        Util.checkForInternetConnection(new CheckForInternetConnection.InternetConnectionListener() {
            @Override
            public void onInternetConnectionCheckFinished(boolean isConnected) {
                if (!isConnected) {
                    try {
                        // Offline the JSON is stored Base64-encoded; online it is sent as plain
                        // text.
                        String base64Content = Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
                        insertEventInDatabase(context, ownerId, magId, StatisticsEventType.VIDEO_STARTFROM, base64Content);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    final String sessionId = mSessionIdHolder.get(magId);
                    if (sessionId != null) {
                        reportEventToServer(sessionId, StatisticsEventType.VIDEO_STARTFROM, magId, ownerId, json, null);
                    } else {
                        // Replayed after MAG_START in the same way as in
                        // magazineVideoStartedEvent.
                        SendTrackingEvent.SendTrackingEventListener sendTrackingEventListener = new SendTrackingEvent.SendTrackingEventListener() {
                            @Override
                            public void onSendTrackingEventFinished() {
                                String sessionId = mSessionIdHolder.get(magId);
                                if (sessionId != null) {
                                    reportEventToServer(sessionId, StatisticsEventType.VIDEO_STARTFROM, magId, ownerId, json, null);
                                }
                            }
                        };
                        magazineOpenedEvent(context, magId, ownerId, isOriginalGood, sendTrackingEventListener);
                    }
                }
            }
        });

    }

    /**
     * This event is reported after a playing video is paused or completed.
     * The stringified JSON-object is passed to the server as content.
     */
    public void magazineVideoStoppedEvent(final Context context, final String magId, final String ownerId, final boolean isOriginalGood, String isCompleted, String seconds, String mediaFileId) {
        // isCompleted is inserted verbatim as the b_complete value, e.g. "true", ahead of the
        // duration and the media file id.
        final String json ="{\"b_complete\":" + isCompleted + ",\"duration\":" + seconds + ",\"mediafile_id\":" + mediaFileId +"}";
        Util.checkForInternetConnection(new CheckForInternetConnection.InternetConnectionListener() {
            @Override
            public void onInternetConnectionCheckFinished(boolean isConnected) {
                if (!isConnected) {
                    try {
                        String base64Content = Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
                        insertEventInDatabase(context, ownerId, magId, StatisticsEventType.VIDEO_STOP, base64Content);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    final String sessionId = mSessionIdHolder.get(magId);

                    if (sessionId != null) {
                        reportEventToServer(sessionId, StatisticsEventType.VIDEO_STOP, magId, ownerId, json, null);
                    } else {
                        // Without a session, the stop event is replayed after the visit opens, as
                        // in the other video events.
                        SendTrackingEvent.SendTrackingEventListener sendTrackingEventListener = new SendTrackingEvent.SendTrackingEventListener() {
                            @Override
                            public void onSendTrackingEventFinished() {
                                String sessionId = mSessionIdHolder.get(magId);
                                if (sessionId != null) {
                                    reportEventToServer(sessionId, StatisticsEventType.VIDEO_STOP, magId, ownerId, json, null);
                                }
                            }
                        };
                        magazineOpenedEvent(context, magId, ownerId, isOriginalGood, sendTrackingEventListener);
                    }
                }
            }
        });

    }

    /**
     * This event is reported when the user clicks on a link within the page.
     * The link URL is passed to the server as content.
     */
    public void magazineLinkOpenedEvent(final Context context, final String magId, final String ownerId, final boolean isOriginalGood, String url) {
        final String regularLink = url;
        Util.checkForInternetConnection(new CheckForInternetConnection.InternetConnectionListener() {
            @Override
            public void onInternetConnectionCheckFinished(boolean isConnected) {
                // Only a connected branch exists, so a link click made while offline is neither
                // sent nor stored.
                if (isConnected) {
                    final String sessionId = mSessionIdHolder.get(magId);
                    if (sessionId != null) {
                        // The URL is sent exactly as given, with no URL encoding, both here and in
                        // the replay below.
                        reportEventToServer(sessionId, StatisticsEventType.LINK_CLICK, magId, ownerId, regularLink, null);
                    } else {
                        SendTrackingEvent.SendTrackingEventListener sendTrackingEventListener = new SendTrackingEvent.SendTrackingEventListener() {
                            @Override
                            public void onSendTrackingEventFinished() {
                                String sessionId = mSessionIdHolder.get(magId);
                                if (sessionId != null) {
                                    reportEventToServer(sessionId, StatisticsEventType.LINK_CLICK, magId, ownerId, regularLink, null);
                                }
                            }
                        };
                        magazineOpenedEvent(context, magId, ownerId, isOriginalGood, sendTrackingEventListener);
                    }
                }
            }
        });
    }

    /**
     * This event is reported when a magazine is downloaded.
     */
    public void magazineDownloadedEvent(final Context context, final String magId, final String ownerId) {
        Util.checkForInternetConnection(new CheckForInternetConnection.InternetConnectionListener() {
            @Override
            public void onInternetConnectionCheckFinished(boolean isConnected) {
                // As with link clicks, nothing is stored when offline.
                if (isConnected) {
                    String sessionId = mSessionIdHolder.get(magId);
                    if (sessionId != null) {
                        // Content is the fixed string "1".
                        reportEventToServer(sessionId, StatisticsEventType.MAG_DOWNLOAD, magId, ownerId, "1", null);
                    } else {
                        // Send magazine opened event & get session id
                        VisitRequest visitRequest = getVisitRequest(context, magId, ownerId, false);
                        // Without a session, this opens its own short visit instead of calling
                        // magazineOpenedEvent. It classifies the magazine with isOriginalGood
                        // false, sends MAG_DOWNLOAD in place of MAG_START, schedules no
                        // keep-alive, and closes the visit once the event is sent.
                        final SendTrackingEvent.SendTrackingEventListener sendTrackingEventListener = new SendTrackingEvent.SendTrackingEventListener() {
                            @Override
                            public void onSendTrackingEventFinished() {
                                closeVisit(magId, ownerId);
                            }
                        };
                        visitRequest.setVisitRequestListener(new VisitRequest.VisitRequestListener() {
                            @Override
                            public void onVisitRequestFinished(VisitResponseObject visitResponseObject) {
                                if (visitResponseObject != null) {
                                    // Stored so that closeVisit can find the id and remove it
                                    // after the send completes.
                                    mSessionIdHolder.put(magId, visitResponseObject.getSessionId());
                                    reportEventToServer(visitResponseObject.getSessionId(), StatisticsEventType.MAG_DOWNLOAD, magId, ownerId, "1", sendTrackingEventListener);
                                }
                            }
                        });
                        visitRequest.executeOnThreadPool(new Void[0]);
                    }
                }
            }
        });
    }

    /**
     * This event is reported when a user purchases a document.
     * The price ID is passed to the server as content.
     */
    public void magazineBuyEvent(final Context context, final String magId, final String ownerId, String weblinkAsPriceID) {
        final String priceID = weblinkAsPriceID;
        Util.checkForInternetConnection(new CheckForInternetConnection.InternetConnectionListener() {
            @Override
            public void onInternetConnectionCheckFinished(boolean isConnected) {
                if (isConnected) {
                    String sessionId = mSessionIdHolder.get(magId);
                    if (sessionId != null) {
                        // Content is the price id passed in as weblinkAsPriceID, sent unencoded.
                        reportEventToServer(sessionId, StatisticsEventType.BUY, magId, ownerId, priceID, null);
                    } else {
                        // Send magazine opened event & get session id
                        VisitRequest visitRequest = getVisitRequest(context, magId, ownerId, true);
                        // Mirrors magazineDownloadedEvent but passes isOriginalGood true, so the
                        // visit is classified as bought when a purchase row exists and as teaser
                        // otherwise, unless showroom mode gives demo.
                        final SendTrackingEvent.SendTrackingEventListener sendTrackingEventListener = new SendTrackingEvent.SendTrackingEventListener() {
                            @Override
                            public void onSendTrackingEventFinished() {
                                closeVisit(magId, ownerId);
                            }
                        };
                        visitRequest.setVisitRequestListener(new VisitRequest.VisitRequestListener() {
                            @Override
                            public void onVisitRequestFinished(VisitResponseObject visitResponseObject) {
                                if (visitResponseObject != null) {
                                    mSessionIdHolder.put(magId, visitResponseObject.getSessionId());
                                    reportEventToServer(visitResponseObject.getSessionId(), StatisticsEventType.BUY, magId, ownerId, priceID, sendTrackingEventListener);
                                }
                            }
                        });
                        visitRequest.executeOnThreadPool(new Void[0]);
                    }
                }
            }
        });
    }

    /**
     * Creates and fills VisitRequest object
     */
    private VisitRequest getVisitRequest(Context context, String magID, String uid, boolean isOriginalGood) {
        // Client, version, mvm and OS come URL-encoded from the helpers. The resolution is built
        // here unencoded, and device is the literal "Android" whatever market type getDeviceOs
        // reports.
        VisitRequest visitRequest = new VisitRequest();
        visitRequest.setMagid(magID);
        visitRequest.setUid(uid);
        visitRequest.setMvm(getMagazineType(context, magID, isOriginalGood));
        visitRequest.setClient(getClient(context));
        visitRequest.setClientVersion(getClientVersion(context));
        visitRequest.setDevice("Android");
        visitRequest.setOs(getDeviceOs());
        visitRequest.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
        // Uses the same width x height format and height argument as getDeviceResolution, so
        // online and offline resolutions match, e.g. 1080x1920.
        visitRequest.setResolution(Util.getScreenWidth(context) + "x" + Util.getScreenHeight(context, false));
        return visitRequest;
    }

    /**
     * Return App_name
     */
    private String getClient(Context context) {
        String UrlEncodedAppName = "";
        try {
            // URLEncoder turns spaces into plus signs, so an app name such as "My Reader" is sent
            // as "My+Reader"; if encoding throws, the result is empty.
            UrlEncodedAppName = URLEncoder.encode(context.getString(R.string.app_name), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return UrlEncodedAppName;
    }

    /**
     * Return versionName
     */
    private String getClientVersion(Context context) {
        String version = "";
        try {
            // Takes the versionName of this package and URL-encodes it; if the package is not
            // found or encoding throws, the method returns an empty string.
            version = URLEncoder.encode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, "UTF-8");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**

    Values:
     demo = showroom mode is active
     open = a document that is not for sale and was not purchased
     bought = a document the user has purchased
     teaser = a document for sale that was not purchased
     */
    private String getMagazineType(Context context, String magId, boolean isOriginalGood) {
        String magazineType = "";

        // Showroom mode is read from the private preference file "MyDataDocument" and overrides
        // every other classification.
        boolean isShowRoomMode = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).getBoolean("showroom", false);
        if (isShowRoomMode) {
            magazineType = "demo";
        } else {
            // The purchase lookup uses the active user id, not the ownerId that the event methods
            // receive.
            Purchase purchase = DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(context).select(DatabaseFacade.getActiveUserID(context), magId);
            // A purchase row gives bought whatever isOriginalGood is. Without one, the result is
            // open when isOriginalGood is false and teaser when it is true.
            if (!isOriginalGood && purchase == null) {
                magazineType = "open";
            } else if (purchase != null) {
                // If user have it then it is bought
                magazineType = "bought";
            } else {
                magazineType = "teaser";
            }
        }
        try {
            // All four values are plain lowercase words, so encoding leaves them unchanged.
            magazineType = URLEncoder.encode(magazineType, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return magazineType;
    }

    /**
     * Returns encoded device OS
     *
     * Kindle || Android
     */
    private String getDeviceOs() {
        String deviceOs = "";
        // Any market type other than AMAZON or GOOGLE leaves the OS as an empty string.
        switch (AppConfig.getInstance().getDeviceMarketType()) {
            case AMAZON:
                deviceOs = "Kindle";
                break;
            case GOOGLE:
                deviceOs = "Android";
                break;
            default:
                break;
        }
        try {
            deviceOs = URLEncoder.encode(deviceOs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return deviceOs;
    }

    /**
     * Returns encoded device resolution
     */
    private String getDeviceResolution(Context context) {
        String deviceResolution = "";
        try {
            // Encoded for the offline query string; digits and the letter x pass through encoding
            // unchanged.
            deviceResolution = URLEncoder.encode(Util.getScreenWidth(context) + "x" + Util.getScreenHeight(context, false), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return deviceResolution;
    }

    /**
     * Closes tracking session by magID and sends close request.
     */
    public void closeVisit(String magID, String uid) {
        // Does nothing when the magazine has no session, so a second call for the same magazine
        // sends nothing.
        String sessionId = mSessionIdHolder.get(magID);
        if (sessionId != null) {
            CloseRequest closeRequest = new CloseRequest();
            closeRequest.executeOnThreadPool(sessionId);
            // The entry is removed right after the close request starts. If it was the last entry,
            // the next keep-alive run finds the map empty and stops.
            mSessionIdHolder.remove(magID);
        }
    }

    /**
     * Function which send events to tracking
     */
    private void reportEventToServer(String sessionID, StatisticsEventType reportEventType, String magId, String ownerId, String content, SendTrackingEvent.SendTrackingEventListener sendTrackingEventListener) {
        SendTrackingEvent sendTrackingEvent = new SendTrackingEvent();
        // With a null listener, none is set on the request, so nothing follows the send.
        if(sendTrackingEventListener != null) {
            sendTrackingEvent.setSendTrackingEventListener(sendTrackingEventListener);
        }
        // The request carries the session id, the event type and the content, which is null for
        // MAG_START and EXIT.
        sendTrackingEvent.executeOnThreadPool(sessionID, reportEventType, content);
    }

    /**
     * Starts one keep-alive request for the given session on the thread pool; mKeepAliveRunnable
     * calls it once per stored session.
     */
    public void keepSessionOpen(String sessionID) {
        KeepSessionAlive keepSessionAlive = new KeepSessionAlive();
        keepSessionAlive.executeOnThreadPool(sessionID);
    }

}

/*
 * Shows one magazine's purchase options in a popup: store-priced product rows, then an optional
 * PAK row, then an optional promo code row. When it is shown, showAtLocation sends one price query
 * per product through PaymentDispatcher and registers ProductInfoBroadcastReceiver. The receiver
 * stores the results in mProductInfoResults and refreshes PricesListAdapter, which derives its row
 * count and row kinds from those results, the products response, hasPAK and hasPromoCode. The PAK
 * and promo rows open dialogs that store the entered code in shared fields and start a server
 * validation. The two listeners resend a call up to three times and dismiss the popup on success.
 */
package com.zenratra.keosklib.cover.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoQuery;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoResult;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.Constants.PaymentProvider;
import com.zenratra.keosklib.payment.Constants.PurchaseType;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.pak.AbstractGenericPrintAboConnApiCall;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionMagazineApiCall;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionResponseListener;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductItem;
import com.zenratra.keosklib.serverapi.promo.PromoCodeActivationApiCall;
import com.zenratra.keosklib.serverapi.promo.PromoCodeResponseListener;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * PopupWindow to show in/out-app purchase prices and related options.
 */
public class PricesPopupWindow extends PopupWindow {

    /**
     * Tag for printAbo api call retry counts
     */
    public static final String AUTH_RETRY_PAK_TAG = "pakAuthRetry";

    /**
     * Tag for promoCode api call retry counts
     */
    public static final String AUTH_RETRY_PROMO_TAG = "promoAuthRetry";
    /**
     * Log tag.
     */
    private static final String LOG_TAG = PricesPopupWindow.class.getSimpleName();

    //button width for printAbo dialogs
    private int mButtonWidth = 0;
    /**
     * True while a PAK validation should ask for reassignment. The reassign button sets it,
     * startPrintAboValidation receives it, and the PrintAboConnectionListener outcomes other than
     * a resend set it back to false.
     */
    public boolean mCodeReassign;
    /**
     * Last PAK code taken from the dialog. onCallNeedsToBeSentAgain and the reassign button resend
     * it, so it must hold the code of the call in flight.
     */
    private String mPakCode;
    private String mPromoCode;
    /**
     * Second PAK input. It stays null when Extsub has no code param name, because the dialogs only
     * read the param field in that case.
     */
    private String mOptionalPakParam;
    /**
     * Guards the IME GO handler in the PAK dialog against starting a second validation. It is set
     * after a GO is handled and cleared by other editor actions and by the PAK listener callbacks.
     */
    boolean mActionStarted = false;
    private String mOptionalPromoParam;
    /**
     * Resend counters keyed by AUTH_RETRY_PAK_TAG and AUTH_RETRY_PROMO_TAG. A missing key counts
     * as 0, and terminal callbacks write 0 back, so each new code entry gets three resends again.
     */
    private HashMap<String, Integer> mAuthRetry = new HashMap<String, Integer>();

    private final Activity mActivity;
    private final MagazineProductsApiCall.MagazineProductsResponse mMagazineProducts;
    private final String mMagazineTitle;
    private final MagazineInfoHeader mMagazineInfoHeader;
    private final ImageDownloader mImageDownloader;
    private final ProductInfoBroadcastReceiver mProductInfoReceiver;
    private final LinearLayout mDownloadingContainer;
    private final ListView mPricesListView;
    /**
     * Stays null until the hide animation in onProductInfosRetrievalFinished ends. While it is
     * null, getCount sizes product rows from the products response and getView hides their price
     * containers.
     */
    private ArrayList<ProductInfoResult> mProductInfoResults;
    /**
     * Pixel width applied to every dialog this popup opens: 400 dp on tablets or in landscape,
     * otherwise the full screen width.
     */
    private final int mPakDialogSize;
    /**
     * Id returned by startTimeTrackingEvent in showAtLocation. Both receiver callbacks hand it
     * back to stopTimeTrakingEvent.
     */
    private String mPagePriceTrackTimeId;

    /**
     * Create new prices popupwindow for the given magazine products response object.
     *
     * @param activity         Activity used for context.
     * @param magazineProducts Magazine products response object.
     */
    public PricesPopupWindow(final Activity activity, final MagazineProductsApiCall.MagazineProductsResponse magazineProducts, int width, int height) {
        super(activity);

        mActivity = activity;
        mMagazineProducts = magazineProducts;

        // A phone held in portrait is the only case that falls through to the screen width. For
        // example, a portrait phone that is 1080 px wide gets 1080 px dialogs, while a tablet at
        // density 2 gets 800 px.
        if (Dimensions.isTablet(mActivity.getResources())
                || !Util.deviceIsInPortrait(mActivity)) {
            mPakDialogSize = Util.convertDpToPx(mActivity, 400);
        } else {
            mPakDialogSize = Util.getScreenWidth(mActivity);
        }

        final View contentView = mActivity.getLayoutInflater().inflate(R.layout.prices_popup_view, null);
        mDownloadingContainer = (LinearLayout) contentView.findViewById(R.id.downloading_container);

        final CoverItem coverItem = magazineProducts.getCoverItem();
        mMagazineTitle = coverItem.getTitle();
        mMagazineInfoHeader = (MagazineInfoHeader) contentView.findViewById(R.id.magazine_info_header);
        // The header shows the cover item's data together with the small cover image that is
        // downloaded below.
        mMagazineInfoHeader.setup(null);
        mMagazineInfoHeader.showMagazineListView(coverItem, false);

        // Stays null when Paths throws MediaNotMountedException. The exception is only printed,
        // and construction goes on with a null cache directory.
        File coverImageCacheDir = null;
        try {
            coverImageCacheDir = Paths.createFolder(Paths.getPath(activity, Paths.PathType.COVERS, null));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        // initialize image downloader
        mImageDownloader = new ImageDownloader(true, coverImageCacheDir, 17, 30, -1, "png");

        // start image download
        final Drawable tempImage = activity.getResources().getDrawable(android.R.color.darker_gray);
        // The grey drawable at alpha 150 of 255 is passed as two of the downloadImage arguments,
        // so the image view shows a half-transparent grey while the cover loads.
        tempImage.setAlpha(150);
        mImageDownloader.downloadImage(coverItem.getSmallCoverUrl(), mMagazineInfoHeader.getImageView(), tempImage, tempImage, null, 0);

        // The adapter is attached before any prices exist, so the first layout already uses the
        // count computed before results arrive.
        mPricesListView = (ListView) contentView.findViewById(R.id.prices_list);
        mPricesListView.setAdapter(new PricesListAdapter());

        setWidth(width);
        setHeight(height);
        setContentView(contentView);
        // Outside-touchable plus focusable lets the popup receive key input and touches outside
        // its bounds. The background drawable also sets the framed look.
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.popup_full_dark));

        // receiver for product info broadcasts
        mProductInfoReceiver = new ProductInfoBroadcastReceiver();
    }

    @Override
    public void dismiss() {
        // Undoes the registration from showAtLocation and stops the cover download before the
        // window itself closes.
        PaymentDispatcher.unregisterBroadcastReceiver(mActivity, mProductInfoReceiver);
        mImageDownloader.cancelDownloads(true);

        super.dismiss();
    }

    @Override
    public void showAtLocation(View parent, final int gravity, final int x, final int y) {

        // A finishing activity gets no popup, no price query and no receiver registration.
        if (!mActivity.isFinishing()) {
            super.showAtLocation(parent, gravity, x, y);
            // With no products, no PAK and no promo code there is nothing to list, so the window
            // closes right after appearing.
            if (mMagazineProducts.getProducts() == null && !hasPAK() && !hasPromoCode()) {
                dismiss();
            } else if (AppConfig.getInstance().getPaymentProvider() != Constants.PaymentProvider.SAMSUNG) {
                if (mMagazineProducts.getProducts() != null) {
                    final String magazineID = mMagazineProducts.getCoverItem().getMagId();
                    final String externalMagazineID = mMagazineProducts.getCoverItem().getMagazineExternalId();

                    // One query per product, in product order; the results come back through the
                    // receiver, not as a return value.
                    final ArrayList<AbstractPaymentService.ProductInfoQuery> queries = new ArrayList<ProductInfoQuery>(mMagazineProducts.getProducts().size());
                    for (final MagazineProductsApiCall.MagazineProductItem productItem : mMagazineProducts.getProducts()) {
                        // The type string decides the purchase type: "subscription" and
                        // "autorenewable-subscription" give SUBSCRIPTION, and any other type stays
                        // SINGLE_ISSUE.
                        PurchaseType purchaseType = PurchaseType.SINGLE_ISSUE;
                        if (productItem.getType().equals("subscription") || productItem.getType().equals("autorenewable-subscription")) {
                            purchaseType = PurchaseType.SUBSCRIPTION;
                        }
                        final ProductInfoQuery query = new ProductInfoQuery(magazineID, externalMagazineID, productItem.getProduct_id(), purchaseType);
                        queries.add(query);
                    }

                    // Fades in the downloading message that the receiver callbacks animate away
                    // again.
                    final Animation showAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.prices_downloading_text_show);
                    mDownloadingContainer.startAnimation(showAnimation);

                    // Registering before getProductInformation is called ensures the receiver is
                    // in place before the request is sent, since the reply arrives as a broadcast.
                    PaymentDispatcher.registerBroadcastReceiver(mActivity, mProductInfoReceiver);
                    mPagePriceTrackTimeId=TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_PRICES, null);
                    PaymentDispatcher.getProductInformation(mActivity, queries);
                }
            }
        }
    }

    /**
     * Re-evaluated on every call rather than cached. It is true only when Extsub exists, has a
     * name and the print abo feature is enabled globally.
     */
    private boolean hasPAK() {
        boolean hasPAK = false;

        if (mMagazineProducts.getExtsub() != null && mMagazineProducts.getExtsub().getName() != null
                && AbstractGenericPrintAboConnApiCall.isPrintAboEnabled()) {
            hasPAK = true;
        }
        return hasPAK;
    }

    /**
     * True when the products response carries a promo code object; the object's own fields are not
     * checked here.
     */
    private boolean hasPromoCode() {
        boolean hasPromoCode = false;
        if (mMagazineProducts.getPromoCode() != null) {
            hasPromoCode = true;
        }
        return hasPromoCode;
    }

    /**
     * Each call builds a new API call and a new listener. The same listener is registered as both
     * the PrintAbo response listener and the general call listener, so both kinds of outcome reach
     * PrintAboConnectionListener. The loading animation started here is stopped in those
     * callbacks, and resends come back through this method.
     */
    public void startPrintAboValidation(String pakCode, String optionalParam, boolean codeReassign) {
        Util.startLoadingAnimation(mActivity);
        final String extMagId = mMagazineProducts.getCoverItem().getMagazineExternalId();
        final PrintAboConnectionMagazineApiCall printAboConnectionMagazineApiCall =
                new PrintAboConnectionMagazineApiCall(mActivity, extMagId, pakCode, optionalParam, codeReassign);
        final PrintAboConnectionListener listener = new PrintAboConnectionListener();
        printAboConnectionMagazineApiCall.setPrintAboConnResponseListener(listener);
        printAboConnectionMagazineApiCall.setListener(listener);
        printAboConnectionMagazineApiCall.executeOnThreadPool();
    }

    /**
     * Same flow as the PAK validation, but the listener is registered only through
     * setPromoCodeResponseListener. Resends from PromoCodeListener re-enter here with the stored
     * mPromoCode and mOptionalPromoParam.
     */
    public void startPromoCodeValidation(String promoCode, String optionalPromoParam) {
        Util.startLoadingAnimation(mActivity);
        final String extMagId = mMagazineProducts.getCoverItem().getMagazineExternalId();
        final PromoCodeActivationApiCall promoCodeActivationApiCall =
                new PromoCodeActivationApiCall(mActivity, extMagId, promoCode, optionalPromoParam);
        final PromoCodeListener listener = new PromoCodeListener();
        promoCodeActivationApiCall.setPromoCodeResponseListener(listener);
        promoCodeActivationApiCall.executeOnThreadPool();
    }

    // callback interface for product info broadcast receiver
    private class ProductInfoBroadcastReceiver extends PaymentBroadcastReceiver {
        /**
         * Logs every result, warns when nothing usable came back, then animates the downloading
         * message away. Only when that animation ends are the results stored and the list
         * refreshed, so the rows change after the message has gone. The tracking event is stopped
         * there with false.
         */
        @Override
        protected void onProductInfosRetrievalFinished(ArrayList<ProductInfoResult> productInfoResults, HashSet<String> invalidProductInfos) {
            for (final ProductInfoResult productInfoResult : productInfoResults) {
                Log.i(LOG_TAG, "product info received: magazine id: " + productInfoResult.magazineID + "; external mag id:"
                        + productInfoResult.externalMagazineID + "; product id: " + productInfoResult.productInfo.productID + "; price: " + productInfoResult.productInfo.price);
            }
            // if no valid product info could be retrieved --> show error message
            if (productInfoResults.size() == 0 && !hasPAK()) {
                // The warning depends only on PAK: with zero results and a PAK row there is no
                // toast, while a promo code alone does not suppress it.
                Toast.makeText(mActivity, R.string.magazine_product_load_failed, Toast.LENGTH_SHORT).show();
            }

            // hide downloading message
            final Animation hideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.prices_downloading_text_hide);
            // Only the end callback does work; start and repeat are required by the interface and
            // left empty.
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Log.d(LOG_TAG, "prices received, showing list:");
                    // Storing the results switches getCount to the results branch;
                    // notifyDataSetChanged then rebuilds the rows, and product rows now show their
                    // prices.
                    mProductInfoResults = productInfoResults;
                    ((BaseAdapter) mPricesListView.getAdapter()).notifyDataSetChanged();

                    final Animation fadeIn = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
                    mPricesListView.startAnimation(fadeIn);

                    // Closes the timing started in showAtLocation on the success path; the failure
                    // path passes true instead.
                    TrackingManager.getInstance().stopTimeTrakingEvent(mPagePriceTrackTimeId,false);
                }
            });
            mDownloadingContainer.startAnimation(hideAnimation);
        }

        @Override
        protected void onProductInfosRetrievalFailed(String errorMessage) {
            // mProductInfoResults stays null here, so product rows keep their price containers
            // hidden and only PAK and promo rows stay usable.
            Log.i(LOG_TAG, "product info retrievel failed: " + errorMessage);
            final Animation hideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.prices_downloading_text_hide);
            mDownloadingContainer.startAnimation(hideAnimation);
            TrackingManager.getInstance().stopTimeTrakingEvent(mPagePriceTrackTimeId,true);
            // show error message
            Toast.makeText(mActivity, R.string.magazine_product_load_failed, Toast.LENGTH_SHORT).show();
        }
    }

    //NOTE promoCode listener
    private class PromoCodeListener implements PromoCodeResponseListener {

        /**
         * Like the other terminal outcomes below, this stops the loading animation, resets the
         * promo resend counter to 0 and shows the server's message.
         */
        @Override
        public void onTryAgainLater(String errorMessage) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCodeInvalidForMagazine(String errorMessage) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onMaxReadersReached(String errorMessage) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
        }

        /**
         * The popup is dismissed before purchases are synchronized, which also unregisters the
         * price receiver.
         */
        @Override
        public void onSuccess() {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
            dismiss();
            PaymentDispatcher.synchronizePurchases(mActivity);
        }

        /**
         * Also reached from onCallNeedsToBeSentAgain once the resends are used up, and then it
         * carries the internet_error text.
         */
        @Override
        public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);

            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
        }

        /**
         * Counter trace: a missing key counts as 0. The first three resend requests store 1, 2 and
         * 3 and restart validation. A fourth finds 3 and aborts, and the abort resets the counter
         * to 0.
         */
        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            int counter;
            if(mAuthRetry.get(AUTH_RETRY_PROMO_TAG)==null) {
                counter=0;
            }else {
                counter=mAuthRetry.get(AUTH_RETRY_PROMO_TAG);
            }

            //NOTE do retry
            if(counter<3) {

                //NOTE increase counter
                mAuthRetry.put(AUTH_RETRY_PROMO_TAG,++counter);

                // With no stored code nothing is sent, although the counter has already been
                // raised.
                if(mPromoCode!=null) {
                    startPromoCodeValidation(mPromoCode,mOptionalPromoParam);
                }
            }else {
                // A resend limit is reported as a cancelled abort with status 0, and the abort
                // handler resets the counter and shows the message.
                onCallAborted(urlString,true,0,mActivity.getString(R.string.internet_error));
            }
        }

        /**
         * A finished call ends the loading state and resets the counter, so later resend requests
         * start from zero.
         */
        @Override
        public void onCallFinished(String urlString, Void response, int statusCode) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
        }
    }

    //NOTE printAbo listener
    private class PrintAboConnectionListener implements PrintAboConnectionResponseListener {

        /**
         * Ends a PAK call: reassignment, the GO guard and the resend counter are all reset for the
         * next attempt.
         */
        @Override
        public void onCallFinished(String urlString, Void response, int statusCode) {
            mCodeReassign = false;
            Util.stopLoadingAnimation();
            mActionStarted = false;
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
        }

        /**
         * Shared exit for a failed call and for an exhausted resend budget; besides the toast, it
         * clears the same state as onCallFinished.
         */
        @Override
        public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mCodeReassign = false;
            mActionStarted = false;

            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
        }

        /**
         * Same three-resend budget as the promo listener, kept under AUTH_RETRY_PAK_TAG. The
         * resend reuses mCodeReassign, so a reassignment attempt is resent as a reassignment.
         * mActionStarted is cleared before the call restarts.
         */
        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            int counter;
            if(mAuthRetry.get(AUTH_RETRY_PAK_TAG)==null) {
                counter=0;
            }else {
                counter=mAuthRetry.get(AUTH_RETRY_PAK_TAG);
            }

            //NOTE do retry
            if(counter<3) {

                //NOTE increase counter
                mAuthRetry.put(AUTH_RETRY_PAK_TAG,++counter);

                mActionStarted = false;
                if(mPakCode!=null) {
                    startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
                }
            }else {
                onCallAborted(urlString,true,0,mActivity.getString(R.string.internet_error));
            }
        }

        /**
         * This outcome and the three after it handle server-side failures the same way: stop
         * loading, reset the counter and both flags, then show the server's message.
         */
        @Override
        public void onOperationFailed(String errorMessage) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mActionStarted = false;
            mCodeReassign = false;
            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResourceNotFound(String errorMessage) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mActionStarted = false;
            mCodeReassign = false;
            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTryAgainLater(String errorMessage) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mActionStarted = false;
            mCodeReassign = false;
            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCodeInvalidForMagazine(String errorMessage) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mActionStarted = false;
            mCodeReassign = false;
            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
        }

        /**
         * If the server allows reassignment, a custom dialog shows the message with cancel and
         * reassign buttons. Otherwise the flag is cleared and the message is toasted.
         * mActionStarted is cleared in both cases so the input dialog can act again.
         */
        @Override
        public void onCodeAlreadyAssigned(String errorMessage, boolean codeReassignAllowed) {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mActionStarted = false;
            if (codeReassignAllowed) {
                // The dialog uses its own buttons from the inflated layout, not AlertDialog's
                // built-in buttons, so each button dismisses the dialog itself.
                final View codeReassignLayout = mActivity.getLayoutInflater().inflate(R.layout.pak_code_reassign_dialog_layout, null);
                final TextView codeReassignText = (TextView) codeReassignLayout.findViewById(R.id.print_abo_connection_error_text_view);
                final Button cancelButton = (Button) codeReassignLayout.findViewById(R.id.print_abo_reassign_cancel_button);
                final Button reassignButton = (Button) codeReassignLayout.findViewById(R.id.print_abo_reassign_button);

                final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setView(codeReassignLayout);
                builder.setCancelable(true);

                codeReassignText.setText(errorMessage);
                final AlertDialog alert = builder.create();

                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });

                reassignButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The flag is set before the validation call so startPrintAboValidation
                        // receives true.
                        mCodeReassign = true;
                        // Applies the same required-field rule as the input dialog. With a code
                        // param name, code and param must both be non-blank; otherwise only the
                        // code must be. For example, a code of "   " trims to empty and sends
                        // nothing.
                        boolean hasExtraField = mMagazineProducts.getExtsub().getCodeParamName() != null;
                        if (hasExtraField) {
                            if (mOptionalPakParam != null && !mOptionalPakParam.trim().equals("") && mPakCode != null && !mPakCode.trim().equals("")) {
                                startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
                            }
                        } else {
                            if (mPakCode != null && !mPakCode.trim().equals("")) {
                                startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
                            }
                        }
                        // The dialog closes whether or not a validation was started.
                        alert.dismiss();
                    }
                });

                // The dialog gets the shared dialog width and a wrap-content height once it is
                // showing.
                alert.show();
                alert.getWindow().setLayout(mPakDialogSize, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                mCodeReassign = false;
                Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Success closes the popup and synchronizes purchases, as the promo listener does.
         */
        @Override
        public void onSuccess() {
            Util.stopLoadingAnimation();
            mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
            mCodeReassign = false;

            dismiss();
            PaymentDispatcher.synchronizePurchases(mActivity);
        }
    }

    // adapter for the list view to show the prices
    private class PricesListAdapter extends BaseAdapter {

        /**
         * Rows are laid out as product rows first, then the PAK row, then the promo row last. For
         * example, with 3 products, PAK and promo, the count is 5 before results arrive. If 2
         * results come back, it becomes 2 + 1 + 1 = 4. SAMSUNG counts only the two optional rows.
         */
        @Override
        public int getCount() {
            int count = 0;

            if (AppConfig.getInstance().getPaymentProvider() == PaymentProvider.SAMSUNG) {
                count = (hasPAK() ? 1 : 0) + (hasPromoCode() ? 1 : 0);
            } else if (mMagazineProducts != null && mProductInfoResults != null) {
                count = mProductInfoResults.size() + (hasPAK() ? 1 : 0) + (hasPromoCode() ? 1 : 0);
            } else if (mMagazineProducts != null) {
                // With no products list, only the optional rows are counted.
                if (mMagazineProducts.getProducts() == null && (hasPAK() || hasPromoCode())) {
                    count = (hasPAK() ? 1 : 0) + (hasPromoCode() ? 1 : 0);
                } else {
                    count = mMagazineProducts.getProducts().size() + (hasPAK() ? 1 : 0) + (hasPromoCode() ? 1 : 0);
                }
            }
            return count;
        }

        /**
         * Rows are built from fields inside getView, so items and ids are not used.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * The PAK row sits just above the promo row, or last when there is no promo row, and is -1
         * without PAK. With a count of 4 and both rows present, PAK is at 2.
         */
        private int getPakPosition() {
            int pakPosition = -1;
            if (hasPAK() && !hasPromoCode()) {
                pakPosition = getCount() - 1;
            } else if (hasPAK() && hasPromoCode()) {
                pakPosition = getCount() - 2;
            }
            return pakPosition;
        }

        /**
         * The promo row is always the last position whenever it exists, and -1 otherwise.
         */
        private int getPromoCodePosition() {
            int promoCodePos = -1;
            if (hasPromoCode()) {
                promoCodePos = getCount() - 1;
            }
            return promoCodePos;
        }

        /**
         * Three row kinds come from the position. The PAK and promo rows are inflated fresh every
         * time, ignoring convertView. A product row reuses convertView only if it already contains
         * a price_item_container, so a recycled PAK or promo view is never reused for a product.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View pricesListItem = convertView;
            if (hasPAK() && position == getPakPosition()) {
                pricesListItem = mActivity.getLayoutInflater().inflate(R.layout.prices_pak_list_item, null);
                // The first row hides its top shadow; the product branch below does the same.
                if (position == 0) {
                    pricesListItem.findViewById(R.id.shadow_top).setVisibility(View.GONE);
                }

                final TextView printAboText = (TextView) pricesListItem.findViewById(R.id.print_abo_text);
                final Button printAboButton = (Button) pricesListItem.findViewById(R.id.print_abo_button);

                // Repeats the hasPAK conditions before filling in the headline and the button
                // label from Extsub.
                if (mMagazineProducts.getExtsub() != null) {
                    boolean hasName = mMagazineProducts.getExtsub().getName() != null;
                    if (hasName) {
                        if (AbstractGenericPrintAboConnApiCall.isPrintAboEnabled()) {
                            printAboText.setText(mMagazineProducts.getExtsub().getHeadline());
                            printAboButton.setText(R.string.print_abo_button_label);
                        }
                    }
                }

                // The click reads Extsub again, so the dialog opens only when that object is still
                // present.
                printAboButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mMagazineProducts.getExtsub() != null) {
                            showPrintAboAlertDialog();
                        }
                    }
                });
            } else if (hasPromoCode() && position == getPromoCodePosition()) {
                pricesListItem = mActivity.getLayoutInflater().inflate(R.layout.prices_promo_code_list_item, null);
                if (position == 0) {
                    pricesListItem.findViewById(R.id.shadow_top).setVisibility(View.GONE);
                }

                final TextView promoCodeText = (TextView) pricesListItem.findViewById(R.id.prices_promo_code_text);
                final Button promoCodeButton = (Button) pricesListItem.findViewById(R.id.prices_promo_code_button);

                // Both texts come straight from the promo code object that hasPromoCode checked
                // for null.
                promoCodeText.setText(mMagazineProducts.getPromoCode().getHeadline());
                promoCodeButton.setText(mMagazineProducts.getPromoCode().getButtonLabel());

                promoCodeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPromoCodeAlertDialog();
                    }
                });

            } else {

                // A null convertView, or one without the price container, is replaced by a freshly
                // inflated product row.
                if (pricesListItem == null || pricesListItem.findViewById(R.id.price_item_container) == null) {
                    pricesListItem = mActivity.getLayoutInflater().inflate(R.layout.prices_list_item, null);
                }

                final LinearLayout pricesContainer = (LinearLayout) pricesListItem.findViewById(R.id.price_item_container);
                // A reused view may have been hidden while prices were missing, so visibility is
                // reset before that decision is made again.
                pricesContainer.setVisibility(View.VISIBLE);

                // The position indexes mMagazineProducts directly, and the price is then found by
                // product ID among the results.
                if (position < mMagazineProducts.getProducts().size()) {
                    // Before results arrive, product rows stay in the list but show no content.
                    if (mProductInfoResults == null) {
                        pricesContainer.setVisibility(View.GONE);
                    } else {

                        final MagazineProductItem magazineProductItem = mMagazineProducts.getProducts().get(position);

                        if (position == 0) {
                            pricesListItem.findViewById(R.id.shadow_top).setVisibility(View.GONE);
                        }

                        final TextView detailsText = (TextView) pricesListItem.findViewById(R.id.price_details_text);
                        final Button purchaseButton = (Button) pricesListItem.findViewById(R.id.purchase_button);

                        // Every result is scanned, so if several share the product ID, the last
                        // match sets the text.
                        for (int i = 0; i < mProductInfoResults.size(); i++) {
                            final ProductInfoResult productInfoResult = mProductInfoResults.get(i);

                            // check if productid matches the product at the current position
                            if (productInfoResult.productInfo.productID.equals(magazineProductItem.getProduct_id())) {

                                // A null or empty price clears the text, so no row shows a bare
                                // label without an amount.
                                if (productInfoResult.productInfo.price != null && !"".equals(productInfoResult.productInfo.price)) {
                                    // determine pricetag depending on the type
                                    if (magazineProductItem.getType().equals("subscription") || magazineProductItem.getType().equals("autorenewable-subscription")) {
                                        // switch of the type and create appropriate description
                                        switch (magazineProductItem.getSubscriptionType()) {
                                            // The volume and time strings are formatted with the
                                            // name, the quantity and the store price, in that
                                            // order. Other subscription types leave the text as it
                                            // was.
                                            case VOLUME:
                                                detailsText.setText(String.format(Locale.US, mActivity.getString(R.string.purchase_volume_subscription_title),
                                                        magazineProductItem.getName(), magazineProductItem.getQuantity(), productInfoResult.productInfo.price));
                                                break;
                                            case TIME:
                                                detailsText.setText(String.format(Locale.US, mActivity.getString(R.string.purchase_time_subscription_title),
                                                        magazineProductItem.getName(), magazineProductItem.getQuantity(), productInfoResult.productInfo.price));
                                                break;
                                            default:
                                                break;
                                        }

                                    } else {
                                        // A single issue shows the this_issue_for label, a space
                                        // and the store price.
                                        detailsText.setText(mActivity.getString(R.string.this_issue_for) + " " + productInfoResult.productInfo.price);
                                    }
                                } else {
                                    detailsText.setText("");
                                }
                            }
                        }

                        purchaseButton.setText(R.string.purchase);

                        // On click, the results are scanned again by product ID. Only
                        // "autorenewable-subscription" starts a SUBSCRIPTION purchase; every other
                        // type, including plain "subscription", starts SINGLE_ISSUE.
                        purchaseButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                for (int i = 0; i < mProductInfoResults.size(); i++) {
                                    final ProductInfoResult productInfoResultClick = mProductInfoResults.get(i);
                                    if (productInfoResultClick.productInfo.productID.equals(mMagazineProducts.getProducts().get(position).getProduct_id())) {
                                        if (magazineProductItem.getType().equals("autorenewable-subscription")) {
                                            Log.i(LOG_TAG, "start purchase for product id: " + productInfoResultClick.productInfo.productID + " and magazine id:" + productInfoResultClick.magazineID);
                                            PaymentDispatcher.startPurchase(mActivity, productInfoResultClick.magazineID, productInfoResultClick.externalMagazineID, productInfoResultClick.productInfo.productID, mMagazineTitle, magazineProductItem.getSubscriptionId(), mMagazineProducts.getCoverItem().getOwnerId(), PurchaseType.SUBSCRIPTION);
                                        } else {
                                            Log.i(LOG_TAG, "start purchase for product id: " + productInfoResultClick.productInfo.productID + " and magazine id:" + productInfoResultClick.magazineID);
                                            PaymentDispatcher.startPurchase(mActivity, productInfoResultClick.magazineID, productInfoResultClick.externalMagazineID, productInfoResultClick.productInfo.productID, mMagazineTitle, magazineProductItem.getSubscriptionId(), mMagazineProducts.getCoverItem().getOwnerId(), PurchaseType.SINGLE_ISSUE);
                                        }
                                    }
                                }
                                // The popup closes after the click even when no result matched.
                                PricesPopupWindow.this.dismiss();
                            }
                        });
                    }
                }
            }
            return pricesListItem;
        }

        /**
         * Builds the promo code dialog from the promo code object. The second field appears only
         * when a code param name exists. A GO action from either field or the activate button
         * stores the code and param, starts validation, hides the keyboard and closes the dialog.
         * No blank check is made here.
         */
        public void showPromoCodeAlertDialog() {

            final AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            final LayoutInflater inflater = LayoutInflater.from(mActivity);
            final View promoCodeLayout = inflater.inflate(R.layout.promo_code_layout, null);
            alert.setView(promoCodeLayout);

            final AlertDialog dialog = alert.create();

            final TextView dialogTitle = (TextView) promoCodeLayout.findViewById(R.id.promo_code_title);
            final TextView promoCodeDescription = (TextView) promoCodeLayout.findViewById(R.id.promo_code_description);

            dialogTitle.setText(mMagazineProducts.getPromoCode().getHeadline());
            promoCodeDescription.setText(mMagazineProducts.getPromoCode().getDescription());

            final LinearLayout optionalParamLayout = (LinearLayout) promoCodeLayout.findViewById(R.id.promo_optional_button_layout);
            final TextView promoCodeParamTextLabel = (TextView) promoCodeLayout.findViewById(R.id.promo_code_param_text_label);
            final TextView promoCodePasswordParamLabel = (TextView) promoCodeLayout.findViewById(R.id.promo_optional_text_label);
            final EditText promoCodeParamEditText = (EditText) promoCodeLayout.findViewById(R.id.promo_code_param_edit_text);
            final EditText promoCodeOptionalParamEditText = (EditText) promoCodeLayout.findViewById(R.id.promo_optional_edit_text);

            promoCodeParamTextLabel.setText(mMagazineProducts.getPromoCode().getCodeName());
            final boolean hasExtraField = mMagazineProducts.getPromoCode().getCodeParamName() != null;

            // IME chaining: with two fields, the first moves on with NEXT and the second submits
            // with GO. With one field, the first submits directly and the param row is hidden.
            if (hasExtraField) {
                promoCodePasswordParamLabel.setText(mMagazineProducts.getPromoCode().getCodeParamName());
                promoCodeParamEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                promoCodeOptionalParamEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
            } else {
                promoCodeParamEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
                optionalParamLayout.setVisibility(View.GONE);
            }

            // One listener serves both fields. GO returns true to consume the action. NEXT only
            // moves focus and returns false, so the default handling still runs.
            final TextView.OnEditorActionListener editTextlistener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_GO) {

                        final boolean hasExtraField = mMagazineProducts.getPromoCode().getCodeParamName() != null;
                        String optionalCodeParam = null;
                        if (hasExtraField) {
                            optionalCodeParam = promoCodeOptionalParamEditText.getText().toString();
                        }

                        final String promoCodeText = promoCodeParamEditText.getText().toString();
                        // Stored in the fields, not just passed along, so PromoCodeListener can
                        // resend the same values.
                        mPromoCode = promoCodeText;
                        mOptionalPromoParam = optionalCodeParam;
                        startPromoCodeValidation(mPromoCode, mOptionalPromoParam);
                        hideKeyboard(v);
                        dialog.dismiss();
                        handled = true;
                    } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        promoCodeOptionalParamEditText.requestFocus();
                    }
                    return handled;
                }
            };

            promoCodeParamEditText.setOnEditorActionListener(editTextlistener);
            promoCodeOptionalParamEditText.setOnEditorActionListener(editTextlistener);

            final Button cancelButton = (Button) promoCodeLayout.findViewById(R.id.promo_code_cancel_button);
            final Button activateButton = (Button) promoCodeLayout.findViewById(R.id.promo_code_activate_button);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(v);
                    dialog.dismiss();
                }
            });

            activateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same steps as the GO action: the param is read only when a code param name
                    // exists, otherwise it stays null.
                    final boolean hasExtraField = mMagazineProducts.getPromoCode().getCodeParamName() != null;
                    String optionalCodeParam = null;
                    if (hasExtraField) {
                        optionalCodeParam = promoCodeOptionalParamEditText.getText().toString();
                    }

                    final String promoCodeText = promoCodeParamEditText.getText().toString();
                    mPromoCode = promoCodeText;
                    mOptionalPromoParam = optionalCodeParam;
                    startPromoCodeValidation(mPromoCode, mOptionalPromoParam);
                    hideKeyboard(v);
                    dialog.dismiss();
                }
            });
            // Nothing is shown for a finishing activity. The delayed focus and keyboard request is
            // posted only when the dialog was shown.
            if (!mActivity.isFinishing()) {
                dialog.show();
                dialog.getWindow().setLayout(mPakDialogSize, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Focus and the soft keyboard are requested 200 ms after show() through a Handler
                // on the current thread's looper, not inline.
                Handler hand = new Handler();
                hand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        promoCodeParamEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(promoCodeParamEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 200);
            }
        }

        /**
         * Builds the PAK dialog and lets modifyAlertLayout configure it. With a web button URL, it
         * first shows the web layout and switches to the input layout on demand; without one, it
         * opens straight on the input layout.
         */
        public void showPrintAboAlertDialog() {

            final boolean hasWebButtonUrl = mMagazineProducts.getExtsub().getWebButtonUrl() != null;
            final boolean hasDescription = mMagazineProducts.getExtsub().getDescription() != null;

            // The first build never masks the param field; only the switch from the web layout
            // rebuilds it with masking.
            final boolean usePasswordStyle = false;

            final AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            final LayoutInflater inflater = LayoutInflater.from(mActivity);
            final View pakRootLayout = inflater.inflate(R.layout.pak_layout, null);
            alert.setView(pakRootLayout);

            final AlertDialog dialog = alert.create();
            modifyAlertLayout(dialog, pakRootLayout, hasWebButtonUrl, hasDescription, usePasswordStyle);
            if (!mActivity.isFinishing()) {
                dialog.show();
                dialog.getWindow().setLayout(mPakDialogSize, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        /**
         * Configures one of two modes on the same view tree and can call itself again. Web mode
         * shows the link and description modules and hides the inputs, and its action button
         * re-enters with (false, false, true) to show the inputs with a masked param. Input mode
         * shows the code fields, hides any whose label is empty, and validates on the action
         * button.
         */
        private void modifyAlertLayout(final AlertDialog dialog, final View pakRootLayout, boolean hasWebButtonUrl, boolean hasDescription, boolean usePasswordStyle) {

            final LinearLayout pakWebModule = (LinearLayout) pakRootLayout.findViewById(R.id.pak_web_layout_module);
            final LinearLayout pakDescriptionModule = (LinearLayout) pakRootLayout.findViewById(R.id.pak_description_layout_module);
            final LinearLayout pakOptionalCodeModule = (LinearLayout) pakRootLayout.findViewById(R.id.pak_optional_code_module);
            final LinearLayout pakOptionalCodeParamModule = (LinearLayout) pakRootLayout.findViewById(R.id.pak_optional_param_module);
            final LinearLayout pakOptionalParamsModule = (LinearLayout) pakRootLayout.findViewById(R.id.pak_optional_params_layout_module);
            final RelativeLayout pakTitleContainer = (RelativeLayout) pakRootLayout.findViewById(R.id.pak_title_container);
            final TextView pakTitle = (TextView) pakTitleContainer.findViewById(R.id.pak_title);
            final TextView pakWebButtonText = (TextView) pakRootLayout.findViewById(R.id.pak_web_webbuttontext);
            final TextView pakWebTitle = (TextView) pakRootLayout.findViewById(R.id.pak_web_title);
            final Button pakWebButton = (Button) pakRootLayout.findViewById(R.id.pak_webbutton);
            final TextView pakDescriptionTitle = (TextView) pakRootLayout.findViewById(R.id.pak_description_title);
            final TextView pakDescriptionText = (TextView) pakRootLayout.findViewById(R.id.pak_description_text);
            final TextView pakCodeText = (TextView) pakRootLayout.findViewById(R.id.pak_code_text);
            final EditText pakCodeEditText = (EditText) pakRootLayout.findViewById(R.id.pak_code_edit_text);
            final TextView pakParamText = (TextView) pakRootLayout.findViewById(R.id.pak_param_text);
            final EditText pakParamEditText = (EditText) pakRootLayout.findViewById(R.id.pak_param_edit_text);
            final Button pakCancelButton = (Button) pakRootLayout.findViewById(R.id.pak_cancel_button);
            final Button pakActionButton = (Button) pakRootLayout.findViewById(R.id.pak_action_button);

            // Decides whether the param field is read and required, both in the GO handler and in
            // the action button.
            final boolean hasExtraField = mMagazineProducts.getExtsub().getCodeParamName() != null;

            // GO acts only while the dialog is showing and mActionStarted is false. After it runs,
            // the flag is set, so a repeated GO event is ignored until another editor action or a
            // PAK callback clears it. GO returns true even when ignored.
            final TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        if (dialog.isShowing() && !mActionStarted) {
                            String optionalCodeParam = null;
                            if (hasExtraField) {
                                optionalCodeParam = pakParamEditText.getText().toString();
                            }

                            final String pakCode = pakCodeEditText.getText().toString();
                            mPakCode = pakCode;
                            mOptionalPakParam = optionalCodeParam;

                            // Same required-field rule as the action button and the reassign
                            // dialog. A blank value shows print_abo_error_fields_required, and the
                            // dialog still closes.
                            if (hasExtraField) {
                                if (mOptionalPakParam != null && !mOptionalPakParam.trim().equals("") && mPakCode != null && !mPakCode.trim().equals("")) {
                                    startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
                                } else {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.print_abo_error_fields_required), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (mPakCode != null && !mPakCode.trim().equals("")) {
                                    startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
                                } else {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.print_abo_error_fields_required), Toast.LENGTH_SHORT).show();
                                }
                            }
                            hideKeyboard(v);
                            dialog.dismiss();
                            mActionStarted = true;
                        }
                        handled = true;
                    } else {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            pakParamEditText.requestFocus();
                        }
                        // Any non-GO action re-arms GO; NEXT also moves focus to the param field.
                        mActionStarted = false;
                    }
                    return handled;
                }
            };

            // Without a param field, the code field keeps the IME action set in its layout, and
            // only a GO action from it runs validation.
            pakCodeEditText.setOnEditorActionListener(listener);
            if (hasExtraField) {
                pakCodeEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                pakParamEditText.setOnEditorActionListener(listener);
                pakParamEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
            }

            // CANCEL
            pakCancelButton.setText(R.string.cancel_button);
            pakCancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideKeyboard(v);
                    dialog.dismiss();
                }
            });

            // TITLE
            pakTitle.setText(mMagazineProducts.getExtsub().getHeadline());

            // DESCRIPTION
            trySettingText(pakDescriptionTitle, mMagazineProducts.getExtsub().getButtonLabelText());
            trySettingText(pakDescriptionText, mMagazineProducts.getExtsub().getDescription());

            // ACTIVATE
            trySettingButtonText(pakActionButton, mActivity.getString(R.string.print_abo_button_label));

            // Web mode: labels come from Extsub. Both buttons are capitalized by
            // trySettingButtonText and measured into mButtonWidth.
            if (hasWebButtonUrl) {

                // WEBLAYOUT
                trySettingText(pakWebTitle, mMagazineProducts.getExtsub().getWebButtonLabel());
                trySettingText(pakWebButtonText, mMagazineProducts.getExtsub().getWebDescription());
                trySettingButtonText(pakWebButton, mMagazineProducts.getExtsub().getWebButton());
                trySettingButtonText(pakActionButton, mMagazineProducts.getExtsub().getButtonLabel());

                checkTextSize(mMagazineProducts.getExtsub().getWebButton(), (int) pakWebButton.getTextSize());
                checkTextSize(mMagazineProducts.getExtsub().getButtonLabel(), (int) pakActionButton.getTextSize());

                pakWebModule.setVisibility(View.VISIBLE);
                pakDescriptionModule.setVisibility(View.VISIBLE);
                pakOptionalParamsModule.setVisibility(View.GONE);

                //  BROWSE BUTTON
                pakWebButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
                        openUrlIntent.setData(Uri.parse(mMagazineProducts.getExtsub().getWebButtonUrl()));
                        mActivity.startActivity(openUrlIntent);
                    }
                });

                //ACTION BUTTON
                pakActionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Rebuilds the same dialog in input mode without description and with a
                        // masked param field, without opening a new dialog.
                        modifyAlertLayout(dialog, pakRootLayout, false, false, true);
                    }
                });

            } else {

                // INPUT LAYOUT
                pakWebModule.setVisibility(View.GONE);
                // Input mode hides the description title even when the description module is shown
                // below.
                pakDescriptionTitle.setVisibility(View.GONE);
                pakOptionalParamsModule.setVisibility(View.VISIBLE);
                pakOptionalCodeModule.setVisibility(View.VISIBLE);
                pakOptionalCodeParamModule.setVisibility(View.VISIBLE);

                // CODENAME
                trySettingText(pakCodeText, mMagazineProducts.getExtsub().getCodeName());
                trySettingText(pakParamText, mMagazineProducts.getExtsub().getCodeParamName());

                // A module is hidden when its label text equals the empty string, as
                // trySettingText sets when Extsub has no name for that field.
                if ("".equals(pakCodeText.getText())) {
                    pakOptionalCodeModule.setVisibility(View.GONE);
                }

                if ("".equals(pakParamText.getText())) {
                    pakOptionalCodeParamModule.setVisibility(View.GONE);
                }

                // ACTIVATE
                pakTitle.setText(mMagazineProducts.getExtsub().getButtonLabel());
                pakActionButton.setText(R.string.print_abo_button_label);

                checkTextSize(mActivity.getString(R.string.print_abo_button_label), (int) pakActionButton.getTextSize());

                //ACTION BUTTON
                pakActionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final boolean hasExtraField = mMagazineProducts.getExtsub().getCodeParamName() != null;
                        String optionalCodeParam = null;
                        if (hasExtraField) {
                            optionalCodeParam = pakParamEditText.getText().toString();
                        }

                        final String pakCode = pakCodeEditText.getText().toString();
                        mPakCode = pakCode;
                        mOptionalPakParam = optionalCodeParam;

                        if (hasExtraField) {
                            if (mOptionalPakParam != null && !mOptionalPakParam.trim().equals("") && mPakCode != null && !mPakCode.trim().equals("")) {
                                startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
                            } else {
                                Toast.makeText(mActivity, mActivity.getString(R.string.print_abo_error_fields_required), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (mPakCode != null && !mPakCode.trim().equals("")) {
                                startPrintAboValidation(mPakCode, mOptionalPakParam, mCodeReassign);
                            } else {
                                Toast.makeText(mActivity, mActivity.getString(R.string.print_abo_error_fields_required), Toast.LENGTH_SHORT).show();
                            }
                        }
                        hideKeyboard(v);
                        dialog.dismiss();
                    }
                });

                // Both branches set the same title; only the description module's visibility
                // depends on hasDescription.
                if (hasDescription) {
                    pakTitle.setText(mMagazineProducts.getExtsub().getButtonLabel());
                    pakDescriptionModule.setVisibility(View.VISIBLE);
                } else {
                    pakTitle.setText(mMagazineProducts.getExtsub().getButtonLabel());
                    pakDescriptionModule.setVisibility(View.GONE);
                }
            }

            // All five widths are the widest measured label plus 10 dp. For example, 180 px
            // measured at density 3 gives 180 + 30 = 210 px. mButtonWidth only grows, so later
            // dialogs keep widths from earlier labels.
            pakActionButton.setWidth(mButtonWidth + Util.convertDpToPx(mActivity, 10));
            pakCancelButton.setWidth(mButtonWidth + Util.convertDpToPx(mActivity, 10));
            pakWebButton.setWidth(mButtonWidth + Util.convertDpToPx(mActivity, 10));
            pakCodeEditText.setWidth(mButtonWidth + Util.convertDpToPx(mActivity, 10));
            pakParamEditText.setWidth(mButtonWidth + Util.convertDpToPx(mActivity, 10));

            // Masking is applied only when usePasswordStyle is true; otherwise the input type set
            // in the layout stays.
            if (usePasswordStyle) {
                pakParamEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }

            // Focuses the code field and asks for the keyboard 200 ms later. This runs on every
            // build, including the switch from web mode.
            Handler hand = new Handler();
            hand.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pakCodeEditText.requestFocus();
                    final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(pakCodeEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);
        }

        /**
         * A null value becomes the empty string, which the input mode then treats as an absent
         * field.
         */
        private void trySettingText(TextView view, String text) {
            if (text != null) {
                view.setText(text);
            } else {
                view.setText("");
            }
        }

        /**
         * Upper-cases the first character and lower-cases the rest, in the default locale. For
         * example, "ACTIVATE NOW" becomes "Activate now". An empty string throws
         * StringIndexOutOfBoundsException at substring(0, 1).
         */
        private String capitalizeFistLetter(String capitalizeString) {
            final String temp = capitalizeString.substring(0, 1).toUpperCase() +
                    capitalizeString.substring(1).toLowerCase();
            return temp;
        }

        /**
         * A null label gives an empty button instead of reaching capitalizeFistLetter.
         */
        private void trySettingButtonText(Button view, String text) {
            if (text != null) {
                view.setText(capitalizeFistLetter(text));
            } else {
                view.setText("");
            }
        }

        /**
         * Measures the string with a new Paint at the given text size, which comes from
         * getTextSize in pixels. It truncates the result and raises mButtonWidth if that is wider,
         * so 152.7 becomes 152 and replaces a width of 120. The width never shrinks.
         */
        private void checkTextSize(String stringToCheck, int textSize) {

            Paint p = new Paint();
            p.setTextSize(textSize);
            float size = p.measureText(stringToCheck);
            final int dpSize = (int) size;

            if (dpSize > mButtonWidth) {
                mButtonWidth = dpSize;
            }
        }

        /**
         * Uses the window token of the view that triggered the action, so the keyboard of that
         * dialog's window is closed.
         */
        private void hideKeyboard(View view) {
            final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

package com.zenratra.keosklib.serverapi.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.overview.AbstractGenericOverviewApiCall;
import com.zenratra.keosklib.util.Log;

import java.util.List;

/**
 * Downloads the products of a magazine: the store products, the print subscription (extsub) and the promo code.
 */
public class MagazineProductsApiCall extends AbstractGenericOverviewApiCall<MagazineProductsApiCall.MagazineProductsResponse> {
    private static final String LOG_TAG = MagazineProductsApiCall.class.getSimpleName();

    private final CoverItem mCoverItem;

    public MagazineProductsApiCall(Context context, CoverItem coverItem) {
        super(context);
        mCoverItem = coverItem;
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/magazines/" + coverItem.getMagazineExternalId() + "/products");
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onOverviewApiCallResponseReceived(String result, int statusCode) {
        MagazineProductsResponse response = null;
        if (statusCode == 200) {
            try {
                response = new Gson().fromJson(result, MagazineProductsResponse.class);
            } catch (JsonSyntaxException e) {
                Log.e(LOG_TAG, "products could not be parsed: " + e.getLocalizedMessage());
            }
        }
        if (getGenericListener() != null) {
            if (response != null) {
                response.coverItem = mCoverItem;
                getGenericListener().onCallFinished(getUrlString(), response, statusCode);
            } else {
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, Util.parseErrorJson(result));
            }
        }
    }

    public static class MagazineProductsResponse {
        private transient CoverItem coverItem;
        private List<MagazineProductItem> products;
        private Extsub extsub;
        private PromoCode promo_code;

        public CoverItem getCoverItem() {
            return coverItem;
        }

        public List<MagazineProductItem> getProducts() {
            return products;
        }

        public Extsub getExtsub() {
            return extsub;
        }

        public PromoCode getPromoCode() {
            return promo_code;
        }
    }

    public enum SubscriptionType {
        VOLUME, TIME
    }

    public static class MagazineProductItem {
        private String product_id;
        private String type;
        private SubscriptionType subscription_type;
        private String name;
        private int quantity;
        private int subscription_id;

        public String getProduct_id() {
            return product_id;
        }

        public String getType() {
            return type;
        }

        public SubscriptionType getSubscriptionType() {
            return subscription_type;
        }

        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }

        public int getSubscriptionId() {
            return subscription_id;
        }
    }

    /**
     * The print subscription (PAK) that can be connected to the magazine.
     */
    public static class Extsub {
        private String name;
        private String headline;
        private String code_name;
        private String code_param_name;
        private String description;
        private String button_label;
        private String button_label_text;
        private String web_button;
        private String web_button_label;
        private String web_description;
        private String web_button_url;

        public String getName() {
            return name;
        }

        public String getHeadline() {
            return headline;
        }

        public String getCodeName() {
            return code_name;
        }

        public String getCodeParamName() {
            return code_param_name;
        }

        public String getDescription() {
            return description;
        }

        public String getButtonLabel() {
            return button_label;
        }

        public String getButtonLabelText() {
            return button_label_text;
        }

        public String getWebButton() {
            return web_button;
        }

        public String getWebButtonLabel() {
            return web_button_label;
        }

        public String getWebDescription() {
            return web_description;
        }

        public String getWebButtonUrl() {
            return web_button_url;
        }
    }

    public static class PromoCode {
        private String headline;
        private String button_label;
        private String description;
        private String code_name;
        private String code_param_name;

        public String getHeadline() {
            return headline;
        }

        public String getButtonLabel() {
            return button_label;
        }

        public String getDescription() {
            return description;
        }

        public String getCodeName() {
            return code_name;
        }

        public String getCodeParamName() {
            return code_param_name;
        }
    }
}

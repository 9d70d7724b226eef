/*
 * Shows the text of one magazine page in a text view whose size can be changed. onCreate reads the
 * magazine id from the intent, looks up the saved page number for it, wires the two size buttons
 * and then loads the page-to-text map. The map comes either from the offline copy or from a
 * download. Once the map is available, that page's HTML text is rendered and the loading bar is
 * hidden.
 */
package com.zenratra.keosklib.viewer.text;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.magazine.search.MagazineTextXmlDownloader;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.offline.MagazineOfflineTextCheck;
import com.zenratra.keosklib.viewer.MagazineViewerAbstract;

/**
 * Shows magazine text for the search function.
 */
public class MagazineTextViewer extends FragmentActivity {

    // bundle keys
    public static final String BUNDLE_MAG_ID = "magId";

    /**
     * These are the bounds and start value for the text size, applied through
     * TextView.setTextSize, which treats the value as scaled pixels.
     */
    private static final int MIN_TEXT_SIZE = 10;
    private static final int MAX_TEXT_SIZE = 40;
    private static final float INITIAL_TEXT_SIZE = 20;

    /**
     * This is the page whose text is shown; it is read once in onCreate and used as the key into
     * the text map.
     */
    private int mInitialPageNo;
    private float mTextSize;

    private ProgressBar mLoadingBar;
    private String mArticleText;
    private TextView mContentTextView;

    private ImageButton mDecreaseTextSizeButton;
    private ImageButton mIncreaseTextSizeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_view_layout);

        // preconditions
        String magId = getIntent().getExtras().getString(BUNDLE_MAG_ID);
        // The page number must be set before the map loads, because copyPageTextData reads it as
        // the lookup key.
        mInitialPageNo = MagazineViewerAbstract.getPreferencesMagPage(this, magId);

        mLoadingBar = (ProgressBar) findViewById(R.id.loading_progress);

        mContentTextView = (TextView) findViewById(R.id.content_text_view);
        mTextSize = INITIAL_TEXT_SIZE;
        mContentTextView.setTextSize(mTextSize);

        // handle text size button clicks
        mDecreaseTextSizeButton = (ImageButton) findViewById(R.id.decrease_font_size_button);
        mDecreaseTextSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTextSizes(false);
            }
        });
        mIncreaseTextSizeButton = (ImageButton) findViewById(R.id.increase_font_size_button);
        mIncreaseTextSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTextSizes(true);
            }
        });

        // Loading starts last, after the text view and loading bar exist, since the offline path
        // fills them synchronously.
        downloadMagazineTextXml(magId);
    }

    /**
     * Downloads the magazine text xml file, which maps from page to
     * article text.
     */
    private void downloadMagazineTextXml(String magId) {
        // check if xml is already downloaded and available on device
        final MagazineOfflineTextCheck offlineTextCheck = new MagazineOfflineTextCheck(this, Util.getMagazineTextViewPath(magId));
        TextXmlMap textMap = offlineTextCheck.getTextXml();

        // A null map from the offline check means there is no usable local copy, so the same path
        // is fetched through the downloader and rendered in its completion callback.
        if (textMap == null) {
            // offline text check not successful > download needed
            MagazineTextXmlDownloader searchXmlDownloader = new MagazineTextXmlDownloader(getCacheDir(), getApplicationContext());
            searchXmlDownloader.downloadXml(Util.getMagazineTextViewPath(magId), new BaseDataDownloadListener<TextXmlMap>() {
                @Override public void onDownloadComplete(TextXmlMap data, boolean memoryCacheHit) {
                    copyPageTextData(data);
                }
            });
        } else {
            copyPageTextData(textMap);
        }
    }

    /**
     * Gets the article text for the current magazine page.
     */
    private void copyPageTextData(TextXmlMap data) {
        // A page with no entry yields null, which is shown as empty text instead of being passed
        // to Html.fromHtml.
        mArticleText = data.getMap().get(mInitialPageNo);
        mContentTextView.setText(mArticleText == null ? "" : Html.fromHtml(mArticleText));
        mLoadingBar.setVisibility(View.GONE);
    }

    /**
     * Changes text view's size using the given variable.
     * @param increaseSize if true, size is increased else it is decreased
     */
    private void changeTextSizes(boolean increaseSize){
        // adjust text size
        if(increaseSize && mTextSize < MAX_TEXT_SIZE){
            // Each click moves the size by one unit. From 20, twenty increases reach 40, and
            // further clicks leave it at 40; ten decreases reach the floor of 10.
            mTextSize ++;
        }else if(!increaseSize && mTextSize > MIN_TEXT_SIZE){
            mTextSize --;
        }
        // The size is reapplied on every click, even when a bound kept it unchanged.
        mContentTextView.setTextSize(mTextSize);
    }
}

package com.zenratra.keosklib.cover.search;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;

import java.util.Locale;

/**
 * Searches the title and group title of the given covers for a text, ignoring case.
 */
public class CoverflowSearch extends AsyncTaskThreadPool<CoverItemList, Void, CoverItemList> {

    private final String mTextToSearch;
    private CoverflowSearchListener mListener;

    public interface CoverflowSearchListener {
        void onSearchFinished(CoverItemList searchResult);

        void onSearchAborted(boolean cancelled, String errorMessage);
    }

    public CoverflowSearch(String textToSearch) {
        mTextToSearch = textToSearch.toLowerCase(Locale.getDefault());
    }

    public void setListener(CoverflowSearchListener listener) {
        mListener = listener;
    }

    @Override
    protected CoverItemList doInBackground(CoverItemList... coversToSearch) {
        CoverItemList result = new CoverItemList();
        if (coversToSearch[0] != null && coversToSearch[0].getCoverItems() != null) {
            for (CoverItem coverItem : coversToSearch[0].getCoverItems()) {
                if (contains(coverItem.getTitle()) || contains(coverItem.getGroupTitle())) {
                    result.getCoverItems().add(coverItem);
                }
            }
        }
        return result;
    }

    private boolean contains(String text) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(mTextToSearch);
    }

    @Override
    protected void onPostExecute(CoverItemList searchResult) {
        if (mListener != null) {
            mListener.onSearchFinished(searchResult);
        }
    }

    @Override
    protected void onCancelled() {
        if (mListener != null) {
            mListener.onSearchAborted(true, null);
        }
    }
}

package com.zenratra.keosklib.viewer;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * All action bar related functions of the MagazineViewer.
 */
@SuppressLint("NewApi")
public class MagazineViewerActionBar extends MagazineViewerAbstract {

    private SearchView mSearchView;
    private MenuItem mSearchItem;
    private EditText mEditTextJumpToPage;
    private TextView mJumpToPageButton;

    /**
     * Sets mSearchItem and mSearchView. isSearchActive and collapseSearch use them without a null
     * check, so the menu must be created before those run.
     */
    @Override
    protected void createSearchMenuItem(Menu menu) {
        // Rewrite search icon
        mSearchItem = menu.findItem(R.id.magazine_viewer_search_button);

        // Search is clicked
        View.OnClickListener searchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Hide the EditText if not used for jump to page (prevent two displayed views)
                if (isActionBarVisible()) {
                    //Reset the jump to page menu item
                    if (mEditTextJumpToPage.isShown()) {
                        // Same reset as after an editor action: hide the field, drop its text and
                        // focus, and show the button again.
                        mEditTextJumpToPage.setVisibility(View.GONE);
                        mEditTextJumpToPage.setText("");
                        mEditTextJumpToPage.clearFocus();
                        mJumpToPageButton.setVisibility(View.VISIBLE);
                    }

                    if (arePopupWindowsVisible()) {
                        hidePopupWindows(false);
                    }

                } else {
                    //Hide either keyboard or open popup windows... If it were prehoneycomb the menu would be overflown, which would already hide everything
                    hidePopupAndKeyboard();
                }
            }
        };

        // SearchView initialization
        mSearchView = (SearchView) menu.findItem(R.id.magazine_viewer_search_button).getActionView();
        mSearchView.setQueryHint(getString(R.string.search_hint));
        mSearchView.setOnSearchClickListener(searchClick);

        // Only a submitted query searches. Returning true marks the submit as handled; returning
        // false on change leaves typing to the SearchView's default handling.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                searchForText(query);
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

    }

    @Override
    protected void createJumpToPageMenuItem(Menu menu) {
        // Rewrite jump_to_page menu item
        FrameLayout jumpToPageView = (FrameLayout) menu.findItem(R.id.magazine_viewer_page_jump).getActionView();
        mJumpToPageButton = (TextView) jumpToPageView.findViewById(R.id.action_jump_button);
        mEditTextJumpToPage = (EditText) jumpToPageView.findViewById(R.id.action_jump_edit);

        // Jump to page button
        mJumpToPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MenuItem.collapseActionView exists only from API 14 (Ice Cream Sandwich), so
                // older versions clear focus and query by hand.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mSearchView.clearFocus();
                    mSearchView.setQuery("", false);
                } else {
                    collapseSearch();
                }
                // Refresh the hint before the field is shown, so it displays the current page
                // text.
                setTextForJumpToPage();
                showJumpToPageEditText();
                //Show the keyboard
                mInputMethodManager.toggleSoftInput(0, 0);
            }
        });
    }

    @Override
    protected void onSearchButtonTouched() {
        // Not needed here because the SearchWidget takes care of it
    }

    @Override
    protected void onJumpToPageButtonTouched() {
        // Not needed here because the Field appears automatically
    }

    /**
     * isShown is false when any ancestor is hidden, so a hidden action bar also counts as
     * inactive.
     */
    @Override
    protected boolean isJumpToPageActive() {
        return mEditTextJumpToPage.isShown();
    }

    @Override
    protected boolean isSearchActive() {
        return mSearchView.hasFocus();
    }

    @Override
    protected void showActionBar() {
        getActionBar().show();
    }

    @Override
    protected void hideActionBar() {
        getActionBar().hide();
    }

    @Override
    protected boolean isActionBarVisible() {
        return getActionBar().isShowing();
    }

    /**
     * The null checks allow this to run before the menu items have been created.
     */
    @Override
    protected void hidePopupAndKeyboard() {

        //Hide the EditText
        if (mEditTextJumpToPage != null && mEditTextJumpToPage.isShown()) {
            mInputMethodManager.hideSoftInputFromWindow(mEditTextJumpToPage.getWindowToken(), 0);
            //Make sure it is properly reset
            mEditTextJumpToPage.setText("");
            mEditTextJumpToPage.setVisibility(View.GONE);
            mJumpToPageButton.setVisibility(View.VISIBLE);
        }

        //Hide the SearchBar
        if (mSearchView != null && mSearchView.hasFocus()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mSearchView.clearFocus();
                mSearchView.setQuery("", false);
            } else {
                collapseSearch();
            }

        }
    }

    @SuppressLint("NewApi")
    private void collapseSearch() {
        if (mSearchView.hasFocus() || mSearchView.isEnabled()) {
            mSearchItem.collapseActionView();
            setTextForJumpToPage();
        }
    }

    @Override
    protected void updateJumpToPageText(String text) {
        // Update the EditText (if exists), here always to prevent removing a possibly added hint like "Jumping to page...". Would not be nice to remove Jumping to page.
        if (mEditTextJumpToPage != null) {
            mEditTextJumpToPage.setHint(text);
        }
        if (mJumpToPageButton != null) {
            mJumpToPageButton.setText(text);
        }
    }

    /**
     * Posted to this thread's looper, so the swap and focus run after the current click handling,
     * including the search collapse, has finished.
     */
    private void showJumpToPageEditText() {
        Handler han = new Handler();
        han.post(new Runnable() {
            @Override
            public void run() {
                mJumpToPageButton.setVisibility(View.GONE);
                mEditTextJumpToPage.setVisibility(View.VISIBLE);
                //Focus and show keyboard
                mEditTextJumpToPage.requestFocus();
                // Replaces any listener set by an earlier call, so repeated opens never stack
                // listeners.
                mEditTextJumpToPage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // A soft keyboard action arrives with a null event. A hardware Enter sends
                        // DOWN and UP, and only UP is acted on.
                        if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                            //This is called twice for some reason, but it is important to make sure the code above is always called
                            if (!mEditTextJumpToPage.getText().toString().equals("")) {
                                editTextJumpToPageAction();
                            }
                            //Reset the jump to page menu item
                            mEditTextJumpToPage.setVisibility(View.GONE);
                            mJumpToPageButton.setVisibility(View.VISIBLE);

                            mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        //Consume the event (in case the event is not called twice)
                        return true;
                    }
                });
            }
        });
    }

    private void editTextJumpToPageAction() {
        // parseInt throws on text that is not a decimal int, for example more than ten digits. The
        // caller filters out only empty text.
        int page = Integer.parseInt(mEditTextJumpToPage.getText().toString());
        // Out-of-range pages are ignored silently. The text is cleared either way.
        if (page > 0 && page <= mMagazineContent.getPageCount()) {
            jumpToMagazinePage(page); // start 1-based
        }
        mEditTextJumpToPage.setText("");
    }
}

/*
 * Lets a reader list, search, add and delete bookmarks for the open magazine inside one popup. A
 * ViewFlipper holds two screens: the bookmark list with a search box, and a new-bookmark form with
 * a page thumbnail, a name field and an OK button. The new-bookmark button picks a page in one of
 * three ways: page 1 on a single first page, the page passed to the constructor, or a choice from
 * a two-button dialog. Each way sets mBookmarkPage, loads that page's thumbnail, suggests a name
 * and flips to the form. OK reads mBookmarkPage, writes through BookmarkInterface, rebuilds the
 * list adapter and flips back. A tap on a list row asks mListener to jump to that page, and a long
 * press asks to delete it.
 */
package com.zenratra.keosklib.viewer.bookmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.BookmarkInterface;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.magazine.bookmarks.BookmarkListAdapter;
import com.zenratra.keosklib.magazine.bookmarks.MagazineBookmark;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;

import database.Bookmark;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The Activity passed in must implement MagazineContainerInterface; magazine id, owner, current
 * pager item and settings all come from it.
 */
public class BookmarksPopupWindow extends PopupWindow {

    private InputMethodManager mInputMethodManager;

    private Activity mActivity;
    private ImageDownloader mImageDownloader;
    private Drawable mTempImage;
    private BookmarkInterface mBookmarkInterface;
    private MagazineBookmark mBookmarkItem;
    private Dialog mSelectPageDialog;
    /**
     * This is the page the form is for. It is set by every page-choice path before the form shows,
     * read by the OK handler, and reset to 0 while the page dialog is open.
     */
    private int mBookmarkPage;
    /**
     * This listener is optional; row taps do nothing when it is null.
     */
    private BookmarksPopupWindow.BookmarksPopupListener mListener;

    /**
     * A bookmarkPage of -1 means no page is given, and the user picks one of the two pages of the
     * current spread.
     */
    public BookmarksPopupWindow(Activity activity, int width, int height, final int bookmarkPage) {
        super(activity);

        // This check runs first because every handler below casts mActivity to
        // MagazineContainerInterface.
        if (!(activity instanceof MagazineContainerInterface)) {
            throw new RuntimeException("Activity must implement the MagazineContainerInterface.");
        }

        mActivity = activity;
        mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        mBookmarkInterface = DatabaseManager.getInstance().getDAOFactory().getBookmarkDAO(mActivity);
        final String magID = ((MagazineContainerInterface) mActivity).getMagazineContent().getMagId();
        final int ownerID = ((MagazineContainerInterface) mActivity).getMagazineContent().getOwnerId();

        File imgFolder = null;
        // If storage is not mounted, the stack trace is printed and imgFolder stays null when the
        // ImageDownloader is built.
        try {
            imgFolder = Paths.createFolder(Paths.getPath(mActivity, Paths.PathType.MAG_THUMBNAILS, String.valueOf(magID)));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
        mImageDownloader = new ImageDownloader(true, imgFolder, 50, 30, -1, "jpg");
        mTempImage = mActivity.getResources().getDrawable(android.R.color.black);

        mBookmarkItem = new MagazineBookmark(mActivity, magID, ownerID);

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View mainBookmarksLayout = inflater.inflate(R.layout.bookmark_viewflipper, null);
        View listView = inflater.inflate(R.layout.bookmark_layout, null);
        View imageView = inflater.inflate(R.layout.bookmark_layout_new, null);
        // Child order matters: the list is child 0 and the form is child 1. showNext therefore
        // opens the form, and showPrevious returns to the list.
        final ViewFlipper flip = (ViewFlipper) mainBookmarksLayout.findViewById(R.id.bookmark_flipper);
        flip.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        flip.addView(listView);
        flip.addView(imageView);

        Button backToBookmarks = (Button) imageView.findViewById(R.id.back_to_bookmarks);
        final ImageView bookmarkImageView = (ImageView) imageView.findViewById(R.id.new_bookmark_image_view);
        final EditText bookmarkDescription = (EditText) imageView.findViewById(R.id.bookmark_name);
        final Button bookmarkOkButton = (Button) imageView.findViewById(R.id.bookmarks_ok_button);

        Button newBookmarkButton = (Button) listView.findViewById(R.id.new_bookmark_button);
        final ListView bookmarkList = (ListView) listView.findViewById(R.id.bookmarks_list);
        final EditText textToSearch= (EditText) listView.findViewById(R.id.search_bookmarks);
        final Button cancelSearch =(Button) listView.findViewById(R.id.bookmaks_cancel_button);

        // Returning false lets the EditText still handle the touch (focus and cursor) after the
        // cancel button is shown.
        textToSearch.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cancelSearch.setVisibility(View.VISIBLE);
                return false;
            }
        });

        cancelSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the TextWatcher, which refilters with an empty string so
                // the full list comes back.
                textToSearch.setText("");
                mInputMethodManager.hideSoftInputFromWindow(textToSearch.getWindowToken(), 0);
                cancelSearch.setVisibility(View.GONE);
            }
        });

        bookmarkOkButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //Tracking new bookmarks
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_BOOKMARK_ADD, null, 0);

                //add bookmarks into db
                if (mBookmarkInterface.select(magID, mBookmarkPage).size() != 0) {
                    mBookmarkInterface.update(magID, mBookmarkPage, bookmarkDescription.getText().toString());
                } else {
                    mBookmarkInterface.insert(magID, bookmarkDescription.getText().toString(), "page_" + mBookmarkPage, mBookmarkPage);
                }

                // The list is reloaded and given a new adapter, which also drops any filter
                // applied to the old one.
                List<Bookmark> newList = mBookmarkItem.getItemList(magID, mActivity);

                //Update list of bookmarks
                final BookmarkListAdapter adapter = new BookmarkListAdapter(mActivity, newList, magID);
                bookmarkList.setAdapter(adapter);

                //Hide soft keyboard
                mInputMethodManager.hideSoftInputFromWindow(bookmarkOkButton.getWindowToken(), 0);

                //Animation
                flip.setInAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.go_prev_in));
                flip.setOutAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.go_prev_out));
                flip.showPrevious();
                flip.invalidate();
            }
        });

        newBookmarkButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MagazineContainerInterface magazineContainer = (MagazineContainerInterface) BookmarksPopupWindow.this.mActivity;
                // The pager shows two pages per item, so the item index is doubled; item 3 becomes
                // 6. Page 0 without startsWith2Pages means the first item holds a single page, so
                // page 1 is used without asking. This branch is checked before the bookmarkPage
                // argument.
                int page = magazineContainer.getPagerCurrentItem();
                page *= 2;

                if (page == 0 && !magazineContainer.getMagazineContent().getSettings().startsWith2Pages()) {

                    //downloading Image first page
                    cancelSearch.setVisibility(View.GONE);
                    textToSearch.setText("");
                    mImageDownloader.downloadImage("file:page_1", bookmarkImageView, mTempImage , null , null , 0);

                    // Animation
                    flip.setInAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.go_next_in));
                    flip.setOutAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.go_next_out));
                    flip.showNext();

                    //Set suggestion bookmark name
                    mBookmarkPage = 1;
                    // The suggested name fills the bookmark_default_text format with the page
                    // number and magazine title. Locale.US keeps the formatting independent of the
                    // device language.
                    bookmarkDescription.setText(String.format(Locale.US, mActivity.getString(R.string.bookmark_default_text), String.valueOf(mBookmarkPage), magazineContainer.getMagazineContent().getSettings().getTitle()));

                    //Hide soft keyboard  in any case
                    mInputMethodManager.hideSoftInputFromWindow(textToSearch.getWindowToken(), 0);

                } else {
                    cancelSearch.setVisibility(View.GONE);
                    textToSearch.setText("");

                    // Here the form is not shown yet; DialogPageButtonListener loads the thumbnail
                    // and flips once a page is chosen.
                    if (bookmarkPage == -1) {			// no page given, let the user pick one
                        showBookmarkCustomDialog(flip, bookmarkImageView, bookmarkDescription);

                    } else {
                        //downloading Image
                        mImageDownloader.downloadImage("file:page_" + bookmarkPage, bookmarkImageView, mTempImage, null, null, 0);

                        // Animation
                        flip.setInAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.go_next_in));
                        flip.setOutAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.go_next_out));
                        flip.showNext();

                        //Set suggestion bookmark name
                        mBookmarkPage = bookmarkPage;
                        bookmarkDescription.setText(String.format(Locale.US, mActivity.getString(R.string.bookmark_default_text), String.valueOf(mBookmarkPage), magazineContainer.getMagazineContent().getSettings().getTitle()));

                        //Hide soft keyboard
                        mInputMethodManager.hideSoftInputFromWindow(textToSearch.getWindowToken(), 0);
                    }
                }
            }
        });

        backToBookmarks.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                flip.setInAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.go_prev_in));
                flip.setOutAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.go_prev_out));
                flip.showPrevious();
            }
        });

        List<Bookmark> bookmarks = mBookmarkItem.getItemList(magID, mActivity);

        BookmarkListAdapter adapter = new BookmarkListAdapter(mActivity, bookmarks, magID);

        bookmarkList.setAdapter(adapter);
        bookmarkList.setVisibility(View.VISIBLE);
        bookmarkList.setLongClickable(true);

        bookmarkList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The position indexes the filtered list, so getFilteredBookmarks is read rather
                // than the full list. While a search is active, row 0 is the first match. The page
                // number, not the row id, identifies the bookmark to delete.
                int bookmarkSelectedID = ((BookmarkListAdapter)bookmarkList.getAdapter()).getFilteredBookmarks().get(position).getPage();

                BookmarksPopupWindow.this.deleteBookmark(bookmarkList, bookmarkSelectedID);

                // Returning true consumes the long press, so the row's click handler does not also
                // jump to the page.
                return true;
            }
        });

        bookmarkList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                // selected item
                int page = ((BookmarkListAdapter)bookmarkList.getAdapter()).getFilteredBookmarks().get(position).getPage();
                if(mListener != null) {
                    mListener.jumpToMagazinePage(page);
                }
            }
        });

        // The watcher looks up the adapter at each change, so filtering keeps working after OK or
        // a delete replaces the adapter.
        TextWatcher filterTextWatcher = new TextWatcher() {
            public void afterTextChanged (Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((BookmarkListAdapter)bookmarkList.getAdapter()).filterBookmarks(s.toString());
            }
        };

        textToSearch.addTextChangedListener(filterTextWatcher);

        setContentView(mainBookmarksLayout);
        setWidth(width);
        setHeight(height);
        setOutsideTouchable(true);
        // Making the popup focusable lets its EditTexts receive keyboard input.
        setFocusable(true);
        setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.popup_full_dark));
    }

    public interface BookmarksPopupListener {

        boolean jumpToMagazinePage(int page);

    }


    public BookmarksPopupWindow.BookmarksPopupListener getListener() {
        return mListener;
    }

    public void setListener(BookmarksPopupWindow.BookmarksPopupListener listener) {
        this.mListener = listener;
    }

    @Override
    public void dismiss() {
        // The page dialog is closed too, so it is not left on screen after the popup goes away.
        if(mSelectPageDialog != null && mSelectPageDialog.isShowing()) {
            mSelectPageDialog.dismiss();
        }
        super.dismiss();
    }

    /**
     * This offers the two pages of the current spread. Pager item 2 gives page 4; with
     * startsWith2Pages it becomes 5, so the buttons read 5 and 6, and without it they read 4 and
     * 5.
     */
    private void showBookmarkCustomDialog(final ViewFlipper flip,final ImageView imageView, final EditText bookmarkDescription) {
        int page;
        final MagazineContainerInterface magazineContainer = (MagazineContainerInterface) mActivity;
        // mBookmarkPage stays 0 until one of the page buttons is pressed; Cancel leaves it at 0
        // and does not flip.
        mBookmarkPage = 0;

        page = magazineContainer.getPagerCurrentItem();
        page *= 2;

        if (magazineContainer.getMagazineContent().getSettings().startsWith2Pages()) {
            page++;
        }
        final int pageLeft = page;
        final int pageRight = page + 1;

        mSelectPageDialog = new Dialog(mActivity);

        mSelectPageDialog.setContentView(R.layout.bookmark_custom_dialog_view);
        mSelectPageDialog.setTitle(R.string.new_bookmark);

        Button buttonLeft = (Button) mSelectPageDialog.findViewById(R.id.page_left);
        Button buttonRight = (Button) mSelectPageDialog.findViewById(R.id.page_right);
        Button buttonCancel = (Button) mSelectPageDialog.findViewById(R.id.cancel);

        buttonLeft.setText("Page " + pageLeft);
        buttonRight.setText("Page " + pageRight);

        // Each page button gets its own listener holding its page number, so one class serves
        // both.
        buttonLeft.setOnClickListener(new DialogPageButtonListener(pageLeft,flip,mSelectPageDialog,imageView,bookmarkDescription));
        buttonRight.setOnClickListener(new DialogPageButtonListener(pageRight,flip,mSelectPageDialog,imageView,bookmarkDescription));

        buttonCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mSelectPageDialog.dismiss();
            }
        });
        mSelectPageDialog.show();
    }

    /**
     * Deletion waits for confirmation. The positive button removes the bookmark for this magazine
     * and page and rebuilds the list; the negative button only closes the dialog.
     */
    private void deleteBookmark(final ListView bookmarkList, final int pageNo){
        MagazineContainerInterface magazineContainer = (MagazineContainerInterface) mActivity;
        final String magID =magazineContainer.getMagazineContent().getMagId();
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setTitle(mActivity.getString(R.string.bookmark_delete_title));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.bookmark_delete), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                mBookmarkInterface.delete(magID, pageNo);
                //Update list of bookmarks
                List<Bookmark> newList = mBookmarkItem.getItemList(magID, mActivity);
                BookmarkListAdapter adapter = new BookmarkListAdapter(mActivity, newList, magID);
                // A new adapter replaces the old one, so the deleted row disappears and any search
                // filter is cleared.
                bookmarkList.setAdapter(adapter);

            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.show();
    }


    /**
     * This listener handles a page chosen in the dialog. It repeats the direct path's steps for
     * that page: load the thumbnail, flip to the form, set mBookmarkPage and suggest a name.
     */
    private class DialogPageButtonListener implements OnClickListener {

        private final int mPage;
        private final ViewFlipper mFlip;
        private final Dialog mDialog;
        private final ImageView mImageView;
        private final EditText mBookmarkDescription;

        public DialogPageButtonListener(int nr,final ViewFlipper flip,final Dialog dialog ,final ImageView imageView, final EditText bookmarkDescription) {
            mPage = nr;
            mFlip = flip;
            mDialog = dialog;
            mImageView = imageView;
            mBookmarkDescription = bookmarkDescription;
        }

        public void onClick(View v) {
            //downloading Image
            mImageDownloader.downloadImage("file:page_"+ mPage, mImageView, mTempImage , null , null , 0);

            // Animation
            mFlip.setInAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.go_next_in));
            mFlip.setOutAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.go_next_out));
            mFlip.showNext();

            //Set suggestion bookmark name
            mBookmarkPage = mPage;

            mBookmarkDescription.setText(String.format(Locale.US, mActivity.getString(R.string.bookmark_default_text), String.valueOf(mBookmarkPage), ((MagazineContainerInterface) mActivity).getMagazineContent().getSettings().getTitle()));

            //closes custom dialog once, one of the two buttons gets pressed
            mDialog.dismiss();
        }
    }
}

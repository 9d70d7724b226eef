/*
 * Viewer for platforms without an action bar, where an overlay TextView stands in for it, showing
 * the page text and opening a jump-to-page dialog when tapped. Searches go through the platform
 * search dialog. A query comes back as an ACTION_SEARCH intent, either at creation or through
 * onNewIntent, and handleIntent passes it to searchForText. The abstract viewer's hooks for
 * showing, hiding and querying the bar map onto the overlay's visibility, and the hooks for inline
 * widgets are no-ops.
 */
package com.zenratra.keosklib.viewer;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.misc.Util;

public class MagazineViewerPreHoneycomb extends MagazineViewerAbstract {

	private TextView mCurrentPageView;
	//Used to show the TextView before it has been created
	private String mJumpToPageText;
	
	  @Override
	public void onCreate(Bundle savedInstanceState) {
			// Window features must be requested before any content is added, so this runs ahead of
			// super.onCreate.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			
			handleIntent(getIntent());
			
	        super.onCreate(savedInstanceState);
	    	
	        //Pre-Honeycomb has this overlay TextView instead of an actionbar
	        mCurrentPageView = (TextView) findViewById(R.id.current_page_view);
	        // The listener returns true for every event so the overlay keeps the gesture, and it
	        // opens the dialog only on ACTION_UP, so one tap opens one dialog.
	        mCurrentPageView.setOnTouchListener(new View.OnTouchListener()
	        {
	            @Override
	            public boolean onTouch(View v, MotionEvent event)
	            {
	            	//Touching the text view should fire the jump to page listener
	            	if (event.getAction() == MotionEvent.ACTION_UP){
	            		onJumpToPageButtonTouched();
	            	}
	               return true;
	            }
	        });
	        
	  }
	  
		protected void onNewIntent(Intent intent) {
	        // Replaces the stored intent so later getIntent() calls see the new search intent
	        // rather than the one that launched the activity.
	        setIntent(intent);
	        handleIntent(intent);
	    }

	    private void handleIntent(Intent intent) {
	        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	            String query = intent.getStringExtra(SearchManager.QUERY);
	            searchForText(query);
	        }
	    }

	    public boolean onSearchRequested() {
	       // Opens the search UI with no initial query and no app data, as a local search;
	       // returning true marks the request as handled.
	       startSearch(null, false, null, false);
	       return true;
	    }
	    
		@Override
		protected void createSearchMenuItem(Menu menu) {
			//Not needed
		}

		@Override
		protected void createJumpToPageMenuItem(Menu menu) {
			//Not needed
		}

		@Override
		protected void onSearchButtonTouched() {
	    	//Start search overwritten from onSearchRequested
			onSearchRequested();
		}

		@Override
		protected void onJumpToPageButtonTouched() {
			  AlertDialog.Builder builder = new AlertDialog.Builder(this);
			  View dialogView = getLayoutInflater().inflate(R.layout.dialog_jump_to_page, null);
			 
			  final EditText jumpToPageEditText = (EditText) dialogView.findViewById(R.id.jump_to_page);
			  
				// Uses the last page text from updateJumpToPageText as the hint, so the field
				// shows the current page until the user types.
				if(mJumpToPageText != null){
					jumpToPageEditText.setHint(mJumpToPageText);
				}
			  
			  builder.setTitle(R.string.jump_to_page);
			  builder.setView(dialogView);
			  builder.setPositiveButton(R.string.go_button,
					  new DialogInterface.OnClickListener() {
				  
			         	@Override
			            public void onClick(DialogInterface dialog, int which) {
			         		// Input that is not an integer is ignored and the dialog just closes,
			         		// so parseInt never sees text it would reject.
			         		if(Util.isInteger(jumpToPageEditText.getText().toString())){
			         			jumpToMagazinePage(Integer.parseInt((jumpToPageEditText.getText()).toString()));
			         		}
			         	}
				     });
			  
			  builder.setNegativeButton(R.string.cancel_button,
					    new DialogInterface.OnClickListener() {
				         
				         @Override
				         public void onClick(DialogInterface dialog, int which) {
				         	dialog.dismiss();
				         }
				     });
			 
			  // Skips the dialog while the activity is finishing, since showing one on a closing
			  // window fails.
			  if (!isFinishing())
			     {
			         
				  builder.create().show();
			     }
		}

		@Override
		protected void hidePopupAndKeyboard() {
			//Not needed
		}
		
		@Override
		protected boolean isJumpToPageActive(){
			// No inline jump field or search widget exists here, so neither can be active.
			return false;
		}
		
		@Override
		protected boolean isSearchActive(){
			return false;
		}

		@Override
		protected void updateJumpToPageText(String text) {
			// Kept in a field as well, so a dialog opened later can show the same text as its
			// hint.
			mJumpToPageText = text;
			mCurrentPageView.setText(mJumpToPageText);
		}

		@Override
		protected void showActionBar() {
			// Visibility changes before the fade starts, so isActionBarVisible reflects the new
			// state at once.
			mCurrentPageView.setVisibility(View.VISIBLE);
			mCurrentPageView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		}
		
		@Override
		protected void hideActionBar() {
			mCurrentPageView.setVisibility(View.GONE);
			mCurrentPageView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		}
		
		@Override
		protected boolean isActionBarVisible(){
			return mCurrentPageView.getVisibility() == View.VISIBLE;
		}
}

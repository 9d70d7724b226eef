/*
 * Places a strip of social-sharing buttons on a magazine page at the page object's position. The
 * preload task builds the strip on the main thread: it picks a horizontal or vertical layout and
 * shows only the networks the page object enables. The load task does no background work and only
 * reports the element as loaded. Tapping a button builds a share address from the magazine's
 * external ID and title, opens it with a view intent and records a link-opened statistic;
 * getMagazineUrl and its encoder build the web-reader address being shared.
 */
package com.zenratra.keosklib.viewer.elements;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class MagazineElementRecommend extends MagazineElement{

    /**
     * Inflated button strip; stays null until the preload task's main-thread callback has run
     * setUpRecommendLayout.
     */
    private LinearLayout mRecommendContainerLayout;

    public MagazineElementRecommend(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract magazineObjectsContainerParent, boolean outerElement, boolean aboveMagazine) {
        super(context, pageObject, magazineObjectsContainerParent, outerElement, true, aboveMagazine);

        // The element sizes itself to its content and is placed only through the left and top
        // margins taken from the page object, so it ignores any width or height the page object
        // might carry.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( 0,0 );
        lp.leftMargin = (int) mPageObject.getX();
        lp.topMargin = (int) mPageObject.getY();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP;
        setLayoutParams( lp );

        setBackgroundColor( mPageObject.getColorWithAlpha() );

    }

    @Override
    public void onVisibilityChanged(boolean nowVisible) {

    }

    @Override
    protected void loadContent() {
        // The background step returns null, so the main-thread step receives null and only signals
        // the listener that this element is ready.
        LoadManager.WorkerCallable _tmpLoadTask = new LoadManager.WorkerCallable( LoadManager.WorkerCallable.Priority.LOAD) {
            @Override
            public void doOnMainThread(Object data) {
                //Call if loading is done
                mObjectLoadedListener.objectLoaded( MagazineElementRecommend.this );
            }

            @Override
            public Object doInBackground() {
                return null;
            }
        };

        //execute load task
        mLoadTask = (( MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker( _tmpLoadTask );
    }

    @Override
    protected void preloadContent() {

        // Inflating and wiring the buttons touches views, so it runs in doOnMainThread; the
        // background step has nothing to compute.
        LoadManager.WorkerCallable _tmpPreloadTask = new LoadManager.WorkerCallable( LoadManager.WorkerCallable.Priority.PRELOAD) {
            @Override
            public void doOnMainThread(Object data) {
                setUpRecommendLayout();
            }

            @Override
            public Object doInBackground() {
                return null;
            }
        };

        //execute preload task
        mPreloadTask = (( MagazineContainerInterface ) getContext()).getLoadManager().executeLoadWorker( _tmpPreloadTask );
    }

    @Override
    protected void unloadContent() {
        //remove still running tasks
        if ( mLoadTask != null )
            (( MagazineContainerInterface ) getContext()).getLoadManager().removeLoadWorker( mLoadTask );
        // Each pending task is removed separately because either one may be null if its load or
        // preload step never started.
        if ( mPreloadTask != null )
            (( MagazineContainerInterface ) getContext()).getLoadManager().removeLoadWorker( mPreloadTask );

    }

    @Override
    protected void unloadOuterElementContent() {

    }

    @Override
    protected void setAlphaPreHoneycomb(float alpha) {

    }

    private void setUpRecommendLayout(){
        // Remembered so the MORE entry can choose between the full label (horizontal) and a short
        // ellipsis (vertical).
        boolean isHorizontal = true;
        if ( mPageObject.getOrientation() == MagazinePageObject.RecommendOrientation.hor ) {
            mRecommendContainerLayout = (LinearLayout) View.inflate( getContext(), R.layout.recommend_object_layout_horizontal, null );
        }else{
            mRecommendContainerLayout = (LinearLayout) View.inflate( getContext(), R.layout.recommend_object_layout_vertical, null );
            isHorizontal = false;
        }
        // Each call inflates and adds a fresh strip and repoints the field to it.
        addView(mRecommendContainerLayout);

        //apply the specific Social Network buttons.
        for ( SocielNetworks soc : SocielNetworks.values() ){

            // Every network follows the same pattern: if its page-object flag is set, its view
            // gets a click listener and is made visible, and a cleared flag leaves that view as
            // the layout defines it. MORE is the only case that also sets text and color.
            switch ( soc ) {
                case FACEBOOK: {
                    if ( mPageObject.getFacebook()) {
                        View image = mRecommendContainerLayout.findViewById(R.id.image_recommend_facebook);
                        image.setOnClickListener(new ClickListener());
                        image.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case MYSPACE: {
                    if ( mPageObject.getMyspace()) {
                        View image = mRecommendContainerLayout.findViewById(R.id.image_recommend_myspace);
                        image.setOnClickListener(new ClickListener());
                        image.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case TWITTER: {
                    if ( mPageObject.getTwitter()) {
                        View image = mRecommendContainerLayout.findViewById(R.id.image_recommend_twitter);
                        image.setOnClickListener(new ClickListener());
                        image.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case DELICIOS: {
                    if ( mPageObject.getDelicious()) {
                        View image = mRecommendContainerLayout.findViewById(R.id.image_recommend_delicious);
                        image.setOnClickListener(new ClickListener());
                        image.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case DIGG: {
                    if ( mPageObject.getDigg()) {
                        View image = mRecommendContainerLayout.findViewById(R.id.image_recommend_digg);
                        image.setOnClickListener(new ClickListener());
                        image.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case LINKEDIN: {
                    if ( mPageObject.getLinkedin()) {
                        View image = mRecommendContainerLayout.findViewById(R.id.image_recommend_linkedin);
                        image.setOnClickListener(new ClickListener());
                        image.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case STUMBLEUPON: {
                    if ( mPageObject.getStumbleupon()) {
                        View image = mRecommendContainerLayout.findViewById(R.id.image_recommend_stumbleupon);
                        image.setOnClickListener(new ClickListener());
                        image.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case MORE: {
                    if ( mPageObject.getMenu()) {
                        // The MORE entry is gated by getMenu, not by a flag of its own name.
                        TextView tv = (TextView) mRecommendContainerLayout.findViewById(R.id.textview_recommend_more);
                        tv.setVisibility(View.VISIBLE);
                        tv.setOnClickListener( new ClickListener() );
                        tv.setTextColor(mPageObject.getTextColor());
                        if ( isHorizontal ){
                            try {
                                // URLDecoder turns '+' into a space and %XX sequences into
                                // characters. The text is upper-cased with the US locale so the
                                // result does not depend on the device language. If decoding
                                // throws, the text stays as the layout set it.
                                tv.setText( URLDecoder.decode(mPageObject.getMoreText(), "UTF-8").toUpperCase(Locale.US));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else{
                            tv.setText("...");
                        }
                    }
                    break;
                }
            }

        }

    }

    /**
     * One listener class serves every button; it tells them apart by the clicked view's ID, so any
     * new button needs both a new ID branch here and a new case in setUpRecommendLayout.
     */
    private class ClickListener implements TextView.OnClickListener{
        private final String mBaseAddThisURL = "https://api.addthis.com/oexchange/0.8";
        @Override
        public void onClick(View view) {
            //URl's are:
            //  Facebook:    https://api.addthis.com/oexchange/0.8/forward/facebook/offer?url=https://www.reader.example&title=test&pubid=YOUR_PUBID
            //  Myspace:     https://api.addthis.com/oexchange/0.8/forward/myspace/offer?url=https://www.reader.example&title=test&pubid=YOUR_PUBID
            //  Twitter:     https://api.addthis.com/oexchange/0.8/forward/twitter/offer?url=https://www.reader.example&title=test&username=example_publisher
            //  Del.icio.us: https://api.addthis.com/oexchange/0.8/forward/delicious/offer?url=https://www.reader.example&title=test&username=example_publisher
            //  DIGG:        https://api.addthis.com/oexchange/0.8/forward/digg/offer?url=https://www.reader.example&title=test&username=example_publisher
            //  LinkedIn:    https://api.addthis.com/oexchange/0.8/forward/linkedin/offer?url=https://www.reader.example&title=test&username=example_publisher
            //  StumbleUpon: https://api.addthis.com/oexchange/0.8/forward/stumbleupon/offer?url=https://www.reader.example&title=test&username=example_publisher
            //  All:         https://api.addthis.com/oexchange/0.8/offer?url=https://www.reader.example&title=test&username=example_publisher

            //get magazine title & ID
            MagazineContainerInterface magazineContainer = ( MagazineContainerInterface ) getContext();
            // The shared address uses the external magazine ID from the container, while the
            // statistics call below uses the content's own ID.
            String magID = magazineContainer.getMagazineExternalMagID();
            String magTitle = magazineContainer.getMagazineContent().getSettings().getTitle();

            String magURL = getMagazineUrl(magID, magTitle);
            // Uri.encode escapes every character except unreserved ones, so a title such as Mag &
            // News becomes Mag%20%26%20News. The same encoding is applied to the whole reader
            // address, which is then passed as one query value.
            String offer = String.format( Locale.US , "/offer?url=%s&title=%s&username=%s", Uri.encode(magURL), Uri.encode(magTitle), "example_publisher" );
            String url = "";
            // Each network gets a forward/<name> path segment before the offer query. The MORE
            // text uses the base address without a forward segment, and any other view ID leaves
            // only the relative query string.
            if ( view.getId() == R.id.image_recommend_facebook)     url = mBaseAddThisURL+"/forward/facebook"+offer;
            else if ( view.getId() == R.id.image_recommend_myspace) url = mBaseAddThisURL+"/forward/myspace"+offer;
            else if ( view.getId() == R.id.image_recommend_twitter) url = mBaseAddThisURL+"/forward/twitter"+offer;
            else if ( view.getId() == R.id.image_recommend_delicious) url = mBaseAddThisURL+"/forward/delicious"+offer;
            else if ( view.getId() == R.id.image_recommend_digg)    url = mBaseAddThisURL+"/forward/digg"+offer;
            else if ( view.getId() == R.id.image_recommend_linkedin)    url = mBaseAddThisURL+"/forward/linkedin"+offer;
            else if ( view.getId() == R.id.image_recommend_stumbleupon)    url = mBaseAddThisURL+"/forward/stumbleupon"+offer;
            else if ( view.getId() ==  R.id.textview_recommend_more)    url = mBaseAddThisURL+offer;
            else url = offer;
            // The statistic below is logged only after startActivity returns, so if no activity
            // accepts the view intent and it throws, no event is recorded.
            Intent i = new Intent( Intent.ACTION_VIEW);
            i.setData( Uri.parse(url) );
            getContext().startActivity(i);

            MagazineContent content = ( (MagazineContainerInterface) getContext()).getMagazineContent();
            // getIsForSale is passed on as the front-page flag of the statistics event.
            boolean isFrontPage = (( MagazineContainerInterface) getContext()).getIsForSale();
            Statistics.getInstance().magazineLinkOpenedEvent( getContext(), content.getMagId(), String.valueOf(content.getOwnerId()), isFrontPage, url );
        }
    }

    /**
     * @return the address of the magazine in the web reader
     */
    public static String getMagazineUrl(String magID, String magTitle) {
        // For ID 123 and title Sport Weekly the address ends in read/123/epaper-Sport_Weekly,
        // because keoskEncode turns the space into an underscore.
        return "https://www.reader.example/read/"+magID+"/epaper-" + keoskEncode(magTitle);
    }

    /**
     * Encode String for use in the reader URL path
     * @param in            Input string
     * @return Encoded string
     */
    private static String keoskEncode(String in) {
        // in2 and out2 are parallel arrays: the character at index j is replaced by the string at
        // the same index, and any character not listed is copied through unchanged.
        String out = "", s;
        String[] in2 = { ";" , "/" , "?" , ":"   , "@"   , "&"  , "="  , "+"   , "$"   , ","   , "["   , "]"   , "#"   , "!"   , "'"   , "("   , ")"   , "*"   , " " , "\ufffd" };
        String[] out2 = { "%3B","_" ,"%3F","%3A","%40","%26","%3D","%2B","%24","%2C","%5B","%5D","%23","%21","%27","%28","%29","%2A","_","%C3%A4" };
        int i,j;
        // The input is processed one UTF-16 char at a time. For example, A/B C? gives A_B_C%3F,
        // because both '/' and space map to '_' and '?' maps to %3F.
        for(i=0;i<in.length();i++) {
            s=""+in.charAt(i);
            // The scan keeps going after a match, but a replacement never equals a later
            // single-character entry, so each char is replaced at most once.
            for(j=0;j<in2.length;j++){
                if(s.equals(in2[j]))
                    s=out2[j];
            }
            // The output is rebuilt by concatenation on every char, so the work grows with the
            // square of the title length.
            out=out.concat(s);
        }
        return out;
    }

    /** Social network buttons that can be shown. **/
    private enum SocielNetworks{
        FACEBOOK,
        MYSPACE,
        TWITTER,
        DELICIOS,
        DIGG,
        LINKEDIN,
        STUMBLEUPON,
        MORE
    }

}

package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.serverapi.viewer.PdfFileItemIdList;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * MagazinePageObject provides basic
 * information about an object on a
 * {@link com.zenratra.keosklib.magazine.MagazinePage}.
 * Objects can be e.g. of type image,
 * audio, video, text etc.<br>
 *
 *
 */
public class MagazinePageObject implements XmlModel, Serializable {
    /**
     * Stored page objects can only be restored while this value matches. The lazily built
     * start-page array and the parent link are serialized with the object.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This is not set from the XML.
     */
    private PdfFileItemIdList.PdfFileItem mPdfFileItem;

    /**
     * Numeric attributes that are absent keep Java's default of 0 (0.0 for floats).
     */
    @Attribute(name = "id", required = false)
    private int mId;

    @Attribute(name = "type", required = false)
    private ObjectType mObjectType;

    @Attribute(name = "x", required = false)
    private float mX;

    @Attribute(name = "y", required = false)
    private float mY;

    @Attribute(name = "width", required = false)
    private float mWidth;

    @Attribute(name = "height", required = false)
    private float mHeight;

    @Attribute(name = "scaleX", required = false)
    private float mScaleX;

    @Attribute(name = "scaleY", required = false)
    private float mScaleY;

    /**
     * Read as a percentage by getColorWithAlpha, so 0 to 100 covers transparent to opaque.
     */
    @Attribute(name = "alpha", required = false)
    private float mAlpha;

    @Attribute(name = "filename", required = false)
    private String mFileName;

    @Attribute(name = "file2", required = false)
    private String mFile2;

    @Attribute(name = "link", required = false)
    private String mLink;


    @Attribute(name = "gotoDoublePage", required = false)
    private int mGotoDoublePage;

    /**
     * Not read from XML. shouldStartOnPage fills it from mStartOnPages on first use and never
     * resets it, so setStartOnPages has no effect once it is filled.
     */
    private int[] mStartOnPagesArray;

    @Attribute(name = "effectColor", required = false)
    private int mEffectColor;

    @Attribute(name = "effect", required = false)
    private EffectType mEffectType;

    @Attribute(name = "color", required = false)
    private int mColor;

    @Attribute(name = "text", required = false)
    private String mText;

    @Attribute(name = "thickness", required = false)
    private int mThickness;

    @Attribute(name = "size", required = false)
    private int mFontSize;

    @Attribute(name = "sharpness", required = false)
    private int mSharpness;

    @Attribute(name = "displayColor", required = false)
    private int mDisplayColor;

    @Attribute(name = "buttonColor", required = false)
    private int mButtonColor;

    /**
     * Boolean wrappers stay null when the attribute is absent. Getters that return Boolean pass
     * that null on to callers. Getters that return boolean map null to false.
     */
    @Attribute(name = "showControls", required = false)
    private Boolean mShowControls;

    /**
     * Defaults to -1 rather than 0 when the attribute is absent. isAnimated returns true only for
     * 1, so -1 and 0 both read as not animated.
     */
    @Attribute(name = "animated", required = false)
    private int mAnimated = -1;

    @Attribute(name = "loop", required = false)
    private Boolean mLoopAudio;

    @Attribute(name = "loopVideo", required = false)
    private Boolean mLoopVideo;

    /**
     * Read from the hideBack attribute. isTransparentPdf maps an absent value to false.
     */
    @Attribute(name = "hideBack", required = false)
    private Boolean mIsTransparentPdf;

    @Attribute(name = "youtube", required = false)
    private String mYoutubeLink;

    @Attribute(name = "playerSize", required = false)
    private int mPlayerSize;

    @Attribute(name = "playerType", required = false)
    private PlayerType mPlayerType;

    @Attribute(name = "showPlayer", required = false)
    private Boolean mShowPlayer;

    /**
     * Read from the blink attribute and returned by showVideoFullscreen, which may return null.
     */
    @Attribute(name = "blink", required = false)
    private Boolean mShowVideoFullscreen;

    @Attribute(name = "gallery", required = false)
    private int mGallery;

    @Attribute(name = "autostart", required = false)
    private Boolean mAutostart;

    @Attribute(name = "stopOnOther", required = false)
    private Boolean mStopOnOther;

    /**
     * Inline list: image elements sit directly inside this object's element with no wrapping
     * element. The list is null when there are none.
     */
    @ElementList(entry = "image", inline = true, required = false)
    private List<MagazineGalleryObject> mGalleryImageObjects;

    @Attribute(name = "name", required = false)
    private String mName;

    /**
     * Child objects of the same type. This nesting is what setUpContentBoxRelations walks.
     */
    @ElementList(name = "objects", required = false)
    private ArrayList<MagazinePageObject> mObjectList;

    // CONTENT BOX ATTRIBUTES
    @Attribute(name = "uniqueID", required = false)
    private String mUniqueID;

    @Attribute(name = "showCloseButton", required = false)
    private Boolean mShowCloseButton;

    @Attribute(name = "closeOnClick", required = false)
    private Boolean mCloseOnClick;

    @Attribute(name = "remainOpen", required = false)
    private Boolean mRemainOpen;

    @Attribute(name = "startWithContainer", required = false)
    private Boolean mStartWithContainer;

    @Attribute(name = "startOnPage", required = false)
    private int mStartOnPage;

    //  the extra pages additionally to the mStartOnPage, comma separated: e.g.: "2,5,7,9"
    @Attribute(name = "startOnPages", required = false)
    private String mStartOnPages;

    @Attribute(name = "runItem", required = false)
    private String mRunItem;

    @Attribute(name = "transition", required = false)
    private ContentBoxTransition mTransition;

    @Attribute(name = "direction", required = false)
    private ContentBoxTransitionDirection mDirection;

    /**
     * Not read from XML. It is set by setUpContentBoxRelations on the parent side and stays null
     * for top-level ContentBoxes and for objects that are not boxes.
     */
    private MagazinePageObject mParentContentBox;


    // RECOMMEND ATTRIBUTES
    @Attribute(name = "facebook", required = false)
    private Boolean mFacebook;

    @Attribute(name = "myspace", required = false)
    private Boolean mMyspace;

    @Attribute(name = "twitter", required = false)
    private Boolean mTwitter;

    @Attribute(name = "delicious", required = false)
    private Boolean mDelicious;

    @Attribute(name = "digg", required = false)
    private Boolean mDigg;

    @Attribute(name = "linkedin", required = false)
    private Boolean mLinkedin;

    @Attribute(name = "stumbleupon", required = false)
    private Boolean mStumbleupon;


    /**
     * Integer so that absence can be seen. getPage still maps null to 0.
     */
    @Attribute(name = "page", required = false)
    private Integer mPage;

    @Attribute(name = "orientation", required = false)
    private RecommendOrientation mOrientation;

    /**
     * Integer so that absence can be seen. getTextColor maps null to 0 before adding alpha.
     */
    @Attribute(name = "textColor", required = false)
    private Integer mTextColor;

    @Attribute(name = "moreText", required = false)
    private String mMoreText;

    @Attribute(name = "menu", required = false)
    private Boolean mMenu;


    /**
     * Empty public constructor used internally by Simple Framework.
     */
    public MagazinePageObject() {
    }

    /*
    *   GETTERS AND SETTERS
    */
    public ObjectType getObjectType() {
        return this.mObjectType;
    }

    public int getId() {
        return this.mId;
    }

    public float getX() {
        return this.mX;
    }

    public float getY() {
        return this.mY;
    }

    public float getScaleX() {
        return this.mScaleX;
    }

    public float getScaleY() {
        return this.mScaleY;
    }

    public float getAlpha() {
        return this.mAlpha;
    }

    public String getFileName() {
        return this.mFileName;
    }

    public String getFile2() {
        return this.mFile2;
    }

    public String getLink() {
        // The stored link is URL-decoded on every call. For example, "a%20b" becomes "a b", and
        // "+" also becomes a space.
        String link;
        if (this.mLink == null) {
            link = null;
        } else {
            link = this.mLink;
            // UTF-8 is always available, so the catch should not run; if it did, the raw link
            // would be returned. A malformed escape such as "%zz" throws IllegalArgumentException,
            // which is not caught here.
            try {
                link = URLDecoder.decode(this.mLink, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return link;
    }

    public int getGotoDoublePage() {
        return this.mGotoDoublePage;
    }

    public int getEffectColor() {
        return this.mEffectColor;
    }

    public EffectType getEffectType() {
        return this.mEffectType;
    }

    public int getColor() {
        return this.mColor;
    }

    public float getWidth() {
        return this.mWidth;
    }

    public float getHeight() {
        return this.mHeight;
    }

    public String getText() {
        return this.mText;
    }

    public int getThickness() {
        return this.mThickness;
    }

    public int getFontSize() {
        return this.mFontSize;
    }

    public int getSharpness() {
        return this.mSharpness;
    }

    public Boolean getLoopAudio() {
        return this.mLoopAudio;
    }

    public Boolean getLoopVideo() {
        return this.mLoopVideo;
    }

    public Boolean getShowPlayer() {
        return this.mShowPlayer;
    }

    public Boolean getShowControls() {
        return this.mShowControls;
    }

    public boolean isTransparentPdf() {
        // An absent hideBack attribute counts as not transparent.
        return this.mIsTransparentPdf != null && this.mIsTransparentPdf;
    }

    public String getYoutubeLink() {
        return this.mYoutubeLink;
    }

    public PlayerType getPlayerType() {
        return this.mPlayerType;
    }

    public Boolean showVideoFullscreen() {
        return this.mShowVideoFullscreen;
    }

    public boolean isGallery() {
        // Only exactly 1 marks the object as a gallery.
        return this.mGallery == 1;
    }

    public boolean isAnimated() {
        return this.mAnimated == 1;
    }

    public List<MagazineGalleryObject> getGalleryImageList() {
        return this.mGalleryImageObjects;
    }

    public int getDisplayColor() {
        return this.mDisplayColor;
    }

    public int getbuttonColor() {
        return this.mButtonColor;
    }

    public String getName() {
        return this.mName;
    }

    public int getPlayerSize() {
        return this.mPlayerSize;
    }

    public boolean getAutoStart() {
        // An absent autostart attribute counts as false.
        return this.mAutostart != null ? this.mAutostart : false;
    }

    public boolean getStopOnOther() {
        return this.mStopOnOther != null ? this.mStopOnOther : false;
    }

    // END GETTERS AND SETTERS FOR XML ATTRIBUTES

    public int getColorWithAlpha() {
        // Alpha is scaled from percent to a byte and shifted into the top byte. For example, 50
        // gives (0.5 * 255) = 127, and 127 << 24 = 0x7F000000, OR'ed with the color. An absent
        // alpha of 0 gives a fully transparent color.
        int alpha = (int) ((this.mAlpha / 100.0f) * 255);
        alpha <<= 24;
        return this.mColor | alpha;
    }

    /**
     * Getter for the String ID that can be assigned for ContentBox elements
     *
     * @return mUniqueID
     */
    public String getUniqueID() {
        return this.mUniqueID;
    }

    /**
     * Sets the UniqueID of a PageObject
     * @param uniqueID the UniqueID to set
     */
    public void setUniqueID(String uniqueID) {
        this.mUniqueID = uniqueID;
    }

    /**
     * Getter for the showCloseButton value
     *
     * @return mShowCloseButton
     */
    public Boolean getShowCloseButton() {
        return this.mShowCloseButton;
    }

    public void setShowCloseButton(Boolean showCloseButton) {
        this.mShowCloseButton = showCloseButton;
    }

    /**
     * Getter for the closeOnClick value
     *
     * @return mCloseOnClick
     */
    public Boolean getCloseOnClick() {
        return this.mCloseOnClick;
    }

    /**
     * Getter for the mPdfFileItem set for this MagazinePageObject.
     *
     * @return the {@link com.zenratra.keosklib.magazine.MagazinePageObject}'s mPdfFileItem
     */
    public PdfFileItemIdList.PdfFileItem getPdfFileItem() {
        return this.mPdfFileItem;
    }

    /**
     * Setter for the mPdfFileItem.
     *
     * @param pdfFileItem the {@link PdfFileItemIdList.PdfFileItem} instance to set
     */
    public void setPdfFileItem(PdfFileItemIdList.PdfFileItem pdfFileItem) {
        this.mPdfFileItem = pdfFileItem;
    }

    /**
     * Setter for the closeOnClick value
     *
     * @param closeOnClick the value to set
     */
    public void setCloseOnClick(Boolean closeOnClick) {
        this.mCloseOnClick = closeOnClick;
    }

    /**
     * Getter for the remainOpen value
     *
     * @return mRemainOpen
     */
    public Boolean getRemainOpen() {
        return this.mRemainOpen;
    }

    /**
     * Setter for the remainOpen value
     *
     * @param remainOpen the value to set
     */
    public void setRemainOpen(Boolean remainOpen) {
        this.mRemainOpen = remainOpen;
    }

    /**
     * Getter for the startWithContainer value
     *
     * @return mStartWithContainer
     */
    public Boolean getStartWithContainer() {
        return this.mStartWithContainer;
    }

    /**
     * Setter for the startWithContainer value
     *
     * @param startWithContainer value to set
     */
    public void setStartWithContainer(Boolean startWithContainer) {
        this.mStartWithContainer = startWithContainer;
    }

    /**
     * Getter for the startOnPage value
     *
     * @return mStartOnPage
     */
    public int getStartOnPage() {
        return this.mStartOnPage;
    }

    /**
     * Setter for the startOnPage value
     *
     * @param startOnPage the startOnPage value to set
     */
    public void setStartOnPage(int startOnPage) {
        this.mStartOnPage = startOnPage;
    }

    /**
     * Getter for the startOnPages value, which is a comma separated list of page numbers on which the MagazinePageObject should start automatically
     *
     * @return startOnPages
     */
    public String getStartOnPages() {
        return this.mStartOnPages;
    }

    /**
     * Setter for the startOnPages value,
     * which can be set to a comma separated list of
     * page numbers on which the MagazinePageObject should start automatically
     *
     * @param startOnPages value to set
     */
    public void setStartOnPages(String startOnPages) {
        this.mStartOnPages = startOnPages;
    }

    /**
     * Getter for the runItem value
     *
     * @return mRunItem
     */
    public String getRunItem() {
        return this.mRunItem;
    }

    /**
     * Setter for the runItem
     *
     * @param runItem the value to set
     */
    public void setRunItem(String runItem) {
        this.mRunItem = runItem;
    }

    /**
     * Getter for the transition value
     *
     * @return mTransition
     */
    public ContentBoxTransition getTransition() {
        return this.mTransition;
    }

    /**
     * Setter for the transition enum
     *
     * @param transition the value to set
     */
    public void setTransition(ContentBoxTransition transition) {
        this.mTransition = transition;
    }

    /**
     * Getter for the direction enum
     *
     * @return mDirection
     */
    public ContentBoxTransitionDirection getDirection() {
        return this.mDirection;
    }

    /**
     * Setter for the direction enum
     *
     * @param direction the direction value to set
     */
    public void setDirection(ContentBoxTransitionDirection direction) {
        this.mDirection = direction;
    }

    /**
     * Getter for the  an ArrayList of MagazinePageObjects (which can contain further MagazinePageObjects)
     *
     * @return mObjectList
     */
    public ArrayList<MagazinePageObject> getObjectList() {
        return this.mObjectList;
    }

    /**
     * Is set by {@link MagazineContent#setUpContentBoxRelations()}.
     *
     * @return the {@link com.zenratra.keosklib.magazine.MagazinePageObject} which is the parent content box object of this ContentBox page object
     */
    public MagazinePageObject getParentContentBox() {
        return this.mParentContentBox;
    }

    /**
     * Sets the parent content box of this ContentBox page objects instances.
     *
     * @param parentContentBox the parent {@link MagazinePageObject} of this {@link MagazinePageObject}
     */
    public void setParentContentBox(MagazinePageObject parentContentBox) {
        this.mParentContentBox = parentContentBox;
    }


    /**
     * Sets up the relations to the {@link com.zenratra.keosklib.magazine.MagazinePageObject}s
     * representing ContentBox containers. Especially important for nested ContentBoxes.
     * Iterates over the list of child {@link com.zenratra.keosklib.magazine.MagazinePageObject}s and for every
     * child that is again a ContentBox sets this object as its parent and calls
     * {@link #setUpContentBoxRelations()} on it. Children not of type ObjectType.CONTENTBOX are skipped.
     */
    public void setUpContentBoxRelations() {

        // Only recurses into children that are ContentBoxes. A ContentBox nested below a child of
        // another type is not visited and gets no parent. A null child list ends the recursion.
        if (this.mObjectList != null) {
            for (MagazinePageObject magazinePageObject : this.mObjectList) {

                //if it is type ObjectType.CONTENTBOX this object becomes its parent
                if (magazinePageObject.getObjectType() == ObjectType.CONTENTBOX) {

                    //set ContentBox parent
                    magazinePageObject.setParentContentBox(this);

                    //call to set up the ContentBox relations
                    magazinePageObject.setUpContentBoxRelations();
                }
            }
        }
    }

    /**
     * Function to check if a {@link MagazinePageObject} object should be started / play, when a new mag page was entered
     *
     * @param pageNr the page number of the page to check if the {@link MagazinePageObject} should start on the page
     * @return true if the {@link MagazinePageObject} should start on the entered page, false otherwise
     */
    public boolean shouldStartOnPage(int pageNr) {
        boolean shoulStart = false;
        // startOnPage defaults to 0 when absent, so a call with pageNr 0 returns true for any
        // object without that attribute.
        if (this.mStartOnPage == pageNr) {
            shoulStart = true;
        } else if (this.mStartOnPagesArray != null || this.mStartOnPages != null) {

            // The comma list is parsed once and cached. For example, "2,5,7,9" becomes {2, 5, 7,
            // 9}. parseInt does not trim, so "2, 5" throws NumberFormatException. The array is
            // assigned before the loop, so a failed parse leaves it partly filled with zeros, and
            // later calls compare against that array.
            if (this.mStartOnPagesArray == null) {
                String[] pages = this.mStartOnPages.split(",");
                this.mStartOnPagesArray = new int[pages.length];
                for (int i = 0; i < pages.length; i++) {
                    this.mStartOnPagesArray[i] = Integer.parseInt(pages[i]);
                }
            }

            for (int i = 0; i < this.mStartOnPagesArray.length; i++) {
                if (this.mStartOnPagesArray[i] == pageNr) {
                    // Returns as soon as a listed page matches. The flag is only used for the
                    // startOnPage match.
                    return true;
                }
            }
        }

        return shoulStart;
    }


    public Boolean getFacebook() {
        return this.mFacebook;
    }

    public Boolean getMyspace() {
        return this.mMyspace;
    }

    public Boolean getTwitter() {
        return this.mTwitter;
    }

    public Boolean getDelicious() {
        return this.mDelicious;
    }

    public Boolean getDigg() {
        return this.mDigg;
    }

    public Boolean getLinkedin() {
        return this.mLinkedin;
    }

    public Boolean getStumbleupon() {
        return this.mStumbleupon;
    }

    public int getPage() {
        return this.mPage != null ? this.mPage : 0;
    }

    public RecommendOrientation getOrientation() {
        return this.mOrientation;
    }

    public int getTextColor() {
        int alpha = 255;
        alpha <<= 24;
        // Forces full opacity. An absent textColor gives 0xFF000000, opaque black, and 0x336699
        // gives 0xFF336699.
        return (this.mTextColor != null ? this.mTextColor : 0) | alpha;
    }

    public String getMoreText() {
        return this.mMoreText;
    }

    public Boolean getMenu() {
        return this.mMenu;
    }

    /*
    *   ENUMS
    */

    public enum ObjectType {
        /**
         * Each constant carries the XML text it stands for, and get maps that text back to the
         * constant.
         */
        IMAGE("image"), AUDIO("audio"), VIDEO("video"),
        TEXT("text"), RICH_TEXT("richtext"), RECOMMEND("recommend"), CONTENTBOX("contentbox"), MAG("mag"), UNSUPPORTED("unsupported");

        private static final Map<String, ObjectType> LOOKUP = new HashMap<>();

        static {
            // Built once when the class loads. Two constants with the same text would leave only
            // the later one in the map.
            for (ObjectType s : EnumSet.allOf(ObjectType.class))
                LOOKUP.put(s.getType(), s);
        }

        private final String mType;

        ObjectType(String s) {
            mType = s;
        }

        /**
         * Returns null for unknown or null text, not UNSUPPORTED. Callers must handle null.
         */
        public static ObjectType get(String s) {
            return LOOKUP.get(s);
        }

        public String getType() {
            return this.mType;
        }
    }

    public enum EffectType {
        NONE("none"), DROP_SHADOW("dropShadow"), GLOW("glow"),
        BLUR("blur"), BLINK("blink"), THREE_DIMENSION("3d"),
        HOLOGRAM("hologram"), PULSE("pulse");

        private static final Map<String, EffectType> LOOKUP = new HashMap<>();

        static {
            for (EffectType s : EnumSet.allOf(EffectType.class))
                LOOKUP.put(s.getType(), s);
        }

        private String mType;

        EffectType(String s) {
            this.mType = s;
        }

        /**
         * Returns null for text that matches no effect.
         */
        public static EffectType get(String s) {
            return LOOKUP.get(s);
        }

        public String getType() {
            return this.mType;
        }
    }

    public enum PlayerType {
        /**
         * The text values are the digits "0", "1" and "2"; get returns null for any other text.
         */
        TYPE_0("0"),
        TYPE_1("1"),
        TYPE_2("2");

        private static final Map<String, PlayerType> LOOKUP = new HashMap<>();

        static {
            for (PlayerType s : EnumSet.allOf(PlayerType.class))
                LOOKUP.put(s.getType(), s);
        }

        private final String mType;

        PlayerType(String s) {
            this.mType = s;
        }

        public static PlayerType get(String s) {
            return LOOKUP.get(s);
        }

        public String getType() {
            return this.mType;
        }
    }

    /**
     * Simple binds enum attributes by constant name, so these lower-case names are the exact XML
     * values. Renaming a constant changes which attribute text it matches.
     */
    public static enum ContentBoxTransition {
        zoom, rotation, fade, move, slide, show
    }

    public static enum ContentBoxTransitionDirection {
        tl, tr, bl, br, none
    }

    public static enum RecommendOrientation {
        hor, ver
    }
}

package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * MagazinePage models a page in a
 * {@link com.zenratra.keosklib.magazine.MagazineContent} magazine.
 * It provides methods to access all the elements of an individual
 * mag page and holds e.g. it's page number (position in the mag), color, if it
 * allows animation etc.<br>
 *
 *
 */
@SuppressWarnings("unused")
@Root(name = "page")
public class MagazinePage implements XmlModel, Serializable {

    /**
     * Stored pages can only be restored while this value matches.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The ID var is here <i>id</i> in the XML.
     */
    @Attribute(name = "id", required = false)
    private int mPageNumber;

    /**
     * nr of page in page group
     */
    private int mPageGroupNumber;

    /**
     * Read as an int and treated as true only when exactly 1. An absent attribute leaves 0, which
     * means false.
     */
    @Attribute(name = "allowAnimation", required = false)
    private int mAllowAnimation;

    /**
     * Same rule as allowAnimation: only 1 means texts are shown.
     */
    @Attribute(name = "showTexts", required = false)
    private int mShowTexts;

    /**
     * Absent means 0. getColorForView turns that into opaque black.
     */
    @Attribute(name = "color", required = false)
    private int mColor;

    /**
     * An ArrayList of MagazinePageObjects (which can contain further MagazinePageObjects)
     */
    @ElementList(name = "objects", required = false)
    private ArrayList<MagazinePageObject> mObjectList;

    /**
     * Null when the page has no scenes element.
     */
    @ElementList(name = "scenes", required = false)
    private ArrayList<MagazinePageScene> mScenesList;

    /**
     * Used to restore a parsed / de-serialized MagazinePage
     *
     * @param pageNumber pageNumber of MagazinePage
     */

    public MagazinePage(
            @Attribute(name = "id") int pageNumber
    ) {
        // Simple uses this constructor to inject the id attribute. The no-argument constructor
        // leaves the page number at 0.
        this.mPageNumber = pageNumber;
    }

    /**
     * MagazinePage constructor. Creates a MagazinePage object.
     */
    public MagazinePage() { }


    /* GETTERS AND SETTERS */

    /**
     * Getter for the page number
     *
     * @return mPageNumber
     */
    public int getPageNumber() {
        return this.mPageNumber;
    }


    /**
     * Getter for the page group number
     *
     * @return mPageGroupNumber
     */
    public int getPageGroupNumber() {
        // Not read from XML; it stays 0 until setPageGroupNumber is called.
        return this.mPageGroupNumber;
    }

    /**
     * Call this after construction for setting the page group number.
     *
     * @param pageGroupNumber the page group number to set
     */
    public void setPageGroupNumber(int pageGroupNumber) {
        this.mPageGroupNumber = pageGroupNumber;
    }

    public void setFileItemId() {
    }

    /**
     * GETTER
     * Function for accessing the allowAnimation of the MagazinePage
     *
     * @return <code>true</code> if animation is allowed on the page
     */
    public boolean getAllowAnimation() {
        // Only exactly 1 counts; 0, 2 and -1 all return false.
        return this.mAllowAnimation == 1;
    }

    /**
     * Getter for the showTexts flag.
     * @return <code>true</code> if texts can be displayed.
     */
    public boolean showTexts() {
        return this.mShowTexts == 1;
    }

    /**
     * Set this page's color value
     * @param color the color value to set
     */
    public void setColor(int color) {
        this.mColor = color;
    }

    /**
     * Getter for the color of the page
     *
     * @return color (integer-value)
     */
    public int getColor() {
        return this.mColor;
    }

    /**
     * Setter for the PageObject ArrayList
     * of MagazinePageObjects (which can contain further MagazinePageObjects).
     * This effectively sets the list of contained/overlaid objects for this
     * MagazinePage.
     *
     * @param objectList ArrayList of MagazinePageObjects
     */
    public void setObjectList(ArrayList<MagazinePageObject> objectList) {
        this.mObjectList = objectList;
    }

    /**
     * Getter for  an ArrayList of MagazinePageObjects (which can contain further MagazinePageObjects)
     *
     * @return objectList
     */
    public ArrayList<MagazinePageObject> getObjectList() {
        return this.mObjectList;
    }

    /**
     * Returns
     * the {@link MagazinePageScene}s list
     * of this {@link MagazinePage}
     * or <code>null</code>, if not set.
     *
     * @return the {@link MagazinePageScene}s list
     */
    public ArrayList<MagazinePageScene> getScenesList() {
        return this.mScenesList;
    }

    /**
     * Sets/assigns the {@link MagazinePageScene}s list
     * of this {@link MagazinePage}.
     *
     * @param scenesList {@link MagazinePageScene} list to be set
     */
    public void setScenesList(ArrayList<MagazinePageScene> scenesList) {
        this.mScenesList = scenesList;
    }

    /**
     * @return the {@link MagazinePage}'s color with alpha
     * taking the color value from {@link #getColor()} and adding an alpha value of 255
     * for full opacity.
     */
    public int getColorForView() {
        // Forces the top byte to 0xFF. For example, color 0x336699 gives 0xFF336699. Any alpha
        // bits already in mColor are overridden by the OR, so the result is always fully opaque.
        int alpha = 255;
        alpha <<= 24;
        return this.mColor | alpha;
    }


    /**
     * Sets up the relations to the {@link com.zenratra.keosklib.magazine.MagazinePageObject}s
     * representing ContentBox containers iterating from {@link MagazinePage}
     * side and stepping down the hierarchical tree of
     * {@link com.zenratra.keosklib.magazine.MagazinePageObject}s.
     */
    public void setUpContentBoxRelations() {
        // A null object list does nothing. Only top-level ContentBox objects start the recursion,
        // and their own parent stays null, which marks them as top-level.
        if (this.mObjectList != null) {
            for (MagazinePageObject magazinePageObject : this.mObjectList) {
                if (magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                    magazinePageObject.setUpContentBoxRelations();
                }
            }
        }
    }
}

package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Responsible for holding the mag content.
 * e.g. mag's ID, #pages, a list of it's pages,
 * where each page can contain multiple
 * magazine page objects,
 * like image objects, video objects, text objects etc.
 * Note: since the Serializable interface is
 * implemented, the MagazineContent
 * can be stored for later re-instantiation.<br>
 *
 *
 */
@SuppressWarnings("unused")
@Root(name = "mag")
public class MagazineContent implements XmlModel, Serializable {

    /**
     * Stored instances can only be restored while this value matches. Change it when field changes
     * make older stored data unreadable.
     */
    private static final long serialVersionUID = 1L;
    
    /*ELEMENTS*/
    private final String mMagId;

    /**
     * These four values come in through the annotated constructor parameters, so the fields can
     * stay final. The getters carry the same attribute names so Simple can match parameter to
     * property.
     */
    private final int mOwnerId;
    
    private final int mGroupId;

    private final int mPageCount;
    
    /**
     * Optional attribute; it stays null when absent from the XML.
     */
    @Attribute(name = "crc", required = false)
    private String mCrc;

    @Attribute(name = "thumbs", required = false)
    private String mThumbs;
    
    /**
     * Required by Simple's default, so a mag element without settings fails to parse.
     */
    @Element(name = "settings")
    private MagazineSettings mSettings;
    
    /**
     * Required, so a parsed mag always has a page list. setUpContentBoxRelations iterates it
     * without a null check and relies on this.
     */
    @ElementList(name = "pages")
    private ArrayList<MagazinePage> mPageList;

    /**
     * Optional; getBackObjects returns null when there is no back element.
     */
    @Element(name = "back", required = false)
    private MagazinePage mBackObjects;
    
    
    /**
     * @param magId the mag ID
     * @param ownerId the mag owner ID
     * @param groupId the mag group ID
     * @param pageCount the count of pages in the mag
     */
    public MagazineContent(
            @Attribute(name = "id") String magId,
            @Attribute(name = "o") int ownerId,
            @Attribute(name = "g") int groupId,
            @Attribute(name = "npt") int pageCount
    ) {
        this.mMagId = magId;
        this.mOwnerId = ownerId;
        this.mGroupId = groupId;
        this.mPageCount = pageCount;
    }

    @Attribute(name = "id")
    public String getMagId() {
        return this.mMagId;
    }

    @Attribute(name = "o")
    public int getOwnerId() {
        return this.mOwnerId;
    }

    @Attribute(name = "g")
    public int getGroupId() {
        return this.mGroupId;
    }

    @Attribute(name = "npt")
    public int getPageCount() {
        return this.mPageCount;
    }

    /**
     * @return the mag's CRC
     */
    public String getCrc() {
        return this.mCrc;
    }
    
    /**
     * @return <code>true</code>, if the mag
     * has thumbnails, <code>false</code> otherwise
     */
    public boolean hasThumbnails() {
        // Only null and the empty string mean no thumbnails. Any other value, even "0", returns
        // true.
        return this.mThumbs != null && !"".equals(this.mThumbs);
    }
    
    /**
     * Returns a {@link com.zenratra.keosklib.magazine.MagazineSettings} objects
     * with the settings of this mag {@link com.zenratra.keosklib.magazine.MagazineContent} object
     * or <code>null</code>, if not set.
     * 
     * @return the {@link com.zenratra.keosklib.magazine.MagazineSettings} objects
     * with the settings of this mag {@link com.zenratra.keosklib.magazine.MagazineContent} object
     * or <code>null</code>, if not set.
     */
    public MagazineSettings getSettings() {
        return this.mSettings;
    }
    
    /**
     * Get this {@link com.zenratra.keosklib.magazine.MagazineContent}'s
     * list of {@link com.zenratra.keosklib.magazine.MagazinePage}s.
     * 
     * @return this {@link com.zenratra.keosklib.magazine.MagazineContent}'s
     * list of {@link com.zenratra.keosklib.magazine.MagazinePage}s.
     */
    public List<MagazinePage> getPageList() {
        // Returns the internal list itself, so changes made by callers change this object.
        return this.mPageList;
    }

    /**
     * Get this {@link com.zenratra.keosklib.magazine.MagazineContent}'s
     * page with the back objects in it.
     *
     * @return this MagazineContent's
     * page with the back objects in it
     * @see #getPageList()
     */
    public MagazinePage getBackObjects() {
        return this.mBackObjects;
    }


    /**
     * Sets up the relations of the {@link com.zenratra.keosklib.magazine.MagazinePageObject}s
     * representing ContentBox containers on all pages of the mag.
     * Especially important for nested ContentBoxes.
     */
    public void setUpContentBoxRelations() {

        //iterate over all pages
        for (MagazinePage magazinePage : this.mPageList) {

            //call to the page to set up the ContentBox relations for the page
            magazinePage.setUpContentBoxRelations();
        }
    }
}

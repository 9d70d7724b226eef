package com.zenratra.keosklib.index;

import com.zenratra.keosklib.XmlModel;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A class representing an entry element of the INDEX.XML model.
 */
@Root( name = "entry" )
public class IndexItem implements XmlModel
{
    /**
     * Starting boundary of the page range
     */
    private final int mFrom;
    /**
     * Boundary of the page range, equal to 0 if there is only one page.
     */
    private final int mTo;
    /**
     * File name of the image, which represents this content
     */
    private final String mImageFileName;
    /**
     * The category/section title
     */
    private final String mSection;
    /**
     * A title of the entry
     */
    private final String mHeadline;
    /**
     * A longer text of the entry
     */
    @Element( name = "description", required = false )
    private String mDescription;

    @Element( name = "icons" )
    private IndexItemIcons mIndexItemIcons;

    private int mOwnerId;
    private int mMagId;

    public IndexItem( @Attribute( name = "from" ) int from,
                      @Attribute( name = "to" ) int to,
                      @Attribute( name = "image" ) String imageFileName,
                      @Element( name = "section", required = false ) String section,
                      @Element( data = true, name = "headline", required = false ) String headline )
    {
        this.mFrom = from;
        this.mTo = to;
        this.mImageFileName = imageFileName;
        this.mSection = section;
        this.mHeadline = headline;
    }

    @Attribute( name = "from" )
    public int getFrom()
    {
        return mFrom;
    }

    /**
     * @return Boundary of the page range, equal to 0 if there is only one page.
     */
    @Attribute( name = "to" )
    public int getTo()
    {
        return mTo;
    }

    @Attribute( name = "image" )
    public String getImageFileName()
    {
        return mImageFileName;
    }

    @Element( name = "section", required = false )
    public String getSection()
    {
        return mSection;
    }

    @Element( name = "headline", required = false )
    public String getHeadline()
    {
        return mHeadline;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public IndexItemIcons getIndexItemIcons()
    {
        return mIndexItemIcons;
    }

    /**
     * Get the owner id of this index item.
     * @return the owner id.
     */
    public int getOwnerId()
    {
        return mOwnerId;
    }

    public void setOwnerId( int ownerId )
    {
        this.mOwnerId = ownerId;
    }

    /**
     * Returns the magazine id of the magazine this item belongs to.
     * @return the id of this magazine
     */
    public int getMagId()
    {
        return mMagId;
    }

    public void setMagId( int magId )
    {
        this.mMagId = magId;
    }

    @Override
    public String toString()
    {
        return "From: " + String.valueOf( getFrom() )
                + ", To: " + String.valueOf( getTo() )
                + ", Image: " + String.valueOf( getImageFileName() )
                + ", Section: " + String.valueOf( getSection() )
                + ", Headline: \"" + String.valueOf( getHeadline() ) + "\"";
    }
}

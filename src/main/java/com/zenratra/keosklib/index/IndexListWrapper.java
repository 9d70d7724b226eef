package com.zenratra.keosklib.index;

import com.zenratra.keosklib.XmlModel;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The "mag" element of the index xml, holding the owner id, the magazine id
 * and the optional index item list of a magazine.
 */
@Root( name = "mag" )
public class IndexListWrapper implements XmlModel
{
    /**
     * The owner id of the magazine
     */
    private final int mOwnerId;
    /**
     * The magazine id
     */
    private final int mMagId;
    @Element( name = "index", required = false )
    private IndexItemList mIndexItems;

    public IndexListWrapper( @Attribute( name = "o" ) int mOwnerId,
                             @Attribute( name = "id" ) int mMagId )
    {
        this.mOwnerId = mOwnerId;
        this.mMagId = mMagId;
    }

    @Attribute( name = "o" )
    public int getOwnerId()
    {
        return mOwnerId;
    }

    @Attribute( name = "id" )
    public int getMagId()
    {
        return mMagId;
    }

    public IndexItemList getIndexItemList()
    {
        return mIndexItems;
    }
}

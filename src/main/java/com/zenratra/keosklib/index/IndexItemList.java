/*
 * Models the "index" element of the index XML: an optional zip attribute naming the archive of
 * index images, and the inline list of entry elements. Simple XML fills both final fields through
 * the annotated constructor, and the matching annotated getters let it write the element back.
 */
package com.zenratra.keosklib.index;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.misc.Util;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root( name = "index" )
public class IndexItemList implements XmlModel
{
    /**
     * The name of the zip file containing the index images
     */
    private final String mIndexImagesZipFileName;
    private final ArrayList<IndexItem> mIndexItemList;

    public IndexItemList( @Attribute( name = "zip", required = false ) String indexFileName,
                          @ElementList( inline = true ) ArrayList<IndexItem> indexItemList )
    {
        mIndexImagesZipFileName = indexFileName;
        mIndexItemList = indexItemList;
    }

    @Attribute( name = "zip", required = false )
    public String getIndexImagesZipFileName()
    {
        return mIndexImagesZipFileName;
    }

    @ElementList( inline = true )
    public ArrayList<IndexItem> getIndexItemList()
    {
        return mIndexItemList;
    }

    /**
     * Builds the archive location from the owner id, the external magazine id and the stored zip
     * name, which may be null because the attribute is optional.
     */
    public String getIndexImagesZipFileName( int ownerId, String magExtId )
    {
        return Util.getIndexZipFileUrl( ownerId, magExtId, mIndexImagesZipFileName );
    }
}

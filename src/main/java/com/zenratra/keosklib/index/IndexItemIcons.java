package com.zenratra.keosklib.index;

import com.zenratra.keosklib.XmlModel;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A class representing the icon flags of an INDEX.XML entry.
 */
@Root( name = "icons" )
public class IndexItemIcons implements XmlModel
{
    /**
     * Gallery icon flag, 1 shows the icon
     */
    @Attribute( name = "gallery" )
    private int mGallery;
    /**
     * Video icon flag, 1 shows the icon
     */
    @Attribute( name = "video" )
    private int mVideo;
    /**
     * Audio icon flag, 1 shows the icon
     */
    @Attribute( name = "audio" )
    private int mAudio;
    /**
     * Link icon flag, 1 shows the icon
     */
    @Attribute( name = "link" )
    private int mLink;
    /**
     * Download icon flag, 1 shows the icon
     */
    @Attribute( name = "download" )
    private int mDownload;

    public boolean hasVideo()
    {
        return mVideo == 1;
    }

    public boolean hasAudio()
    {
        return mAudio == 1;
    }

    public boolean hasGallery()
    {
        return mGallery == 1;
    }

    public boolean hasDownload()
    {
        return mDownload == 1;
    }

    public boolean hasLink()
    {
        return mLink == 1;
    }
}

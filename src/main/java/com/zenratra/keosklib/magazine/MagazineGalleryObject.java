package com.zenratra.keosklib.magazine;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A MagazineGalleryObject describes an image, that is a part of a gallery. They all together can constitute a gallery.
 * The image provides a filename and an optional subtext,
 * which describes the image.
 * 
 */
@Root(name = "image")
public class MagazineGalleryObject implements Serializable {


    /**
     * Stored gallery images can only be restored while this value matches.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The image filename
     */
    @Attribute(name = "filename")
    private String mFileName;
    
    /**
     * Optional subtext to describe the gallery image.
     */
    @Attribute(name = "subtext", required = false)
    private String mSubText;
    
    /**
     * @return the filename of the gallery image file
     */
    public String getFileName() {
        // Comes from the required filename attribute, so an image element without it fails to
        // parse.
        return this.mFileName;
    }
    
    /**
     * @return the subtext describing the gallery image
     */
    public String getSubText() {
        // Null when the subtext attribute is absent.
        return this.mSubText;
    }
}

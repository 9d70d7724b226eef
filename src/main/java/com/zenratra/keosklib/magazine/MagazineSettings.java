/*
 * Model for the XML "settings" element as read by the Simple XML framework. Title, page width and
 * page height come in through the annotated constructor and stay final, while startWith2Pages and
 * animation are bound straight to fields. The getters carry matching @Element names so the same
 * element names are used when writing. AnimationType maps each lowercase XML code to a constant
 * through a static lookup table.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "settings")
public class MagazineSettings implements XmlModel, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed so that a missing element stays null; startsWith2Pages turns that null into false.
     */
    @Element(name = "startWith2Pages", required = false)
    private Boolean mStartsWith2Pages;
    /**
     * The type of the transition between two pages.
     */
    @Element(name = "animation")
    private AnimationType mAnimationType;

    private final int mPageHeight;

    private final int mPageWidth;

    private final String mTitle;

    public MagazineSettings(@Element(data = true, name = "title") String title,
                     @Element(name = "pageWidth") int pageWidth,
                     @Element(name = "pageHeight") int pageHeight) {
        mTitle = title;
        mPageWidth = pageWidth;
        mPageHeight = pageHeight;
    }

    @Element(name = "title")
    public String getTitle() {
        return mTitle;
    }

    @Element(name = "pageWidth")
    public int getPageWidth() {
        return mPageWidth;
    }

    @Element(name = "pageHeight")
    public int getPageHeight() {
        return mPageHeight;
    }

    /**
     * True, if the magazine should start with 2 pages.
     */
    public boolean startsWith2Pages() {
        return mStartsWith2Pages != null ? mStartsWith2Pages : false;
    }

    public AnimationType getAnimationType() {
        return mAnimationType;
    }

    public enum AnimationType {
        FADE("fade"), MOVE("move"), NONE("none");

        /**
         * Filled once in the static block from each constant's code, e.g. "fade" maps to FADE. get
         * returns null for any code not in the table, including case variants such as "Fade".
         */
        private static final Map<String, AnimationType> LOOKUP = new HashMap<String, AnimationType>();

        static {
            for (AnimationType s : EnumSet.allOf(AnimationType.class))
                LOOKUP.put(s.getType(), s);
        }

        private String mType;

        private AnimationType(String animationTypeCode) {
            mType = animationTypeCode;
        }

        public static AnimationType get(String typeCode) {
            return LOOKUP.get(typeCode);
        }

        public String getType() {
            return mType;
        }
    }
}

/*
 * Holds one named rectangle read from XML attributes: position x/y and size w/h as floats, plus an
 * optional name. Every attribute is optional, so a missing one leaves its field at the Java
 * default (0 for the floats, null for the name). The getters and setters read and write the fields
 * unchanged, and the class is Serializable with a fixed serial version so saved instances stay
 * readable.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

public class MagazinePageScene implements XmlModel, Serializable {
    private static final long serialVersionUID = 1L;
    @Attribute(name = "h", required = false)
    private float mSceneH;
    @Attribute(name = "name", required = false)
    private String mSceneName;
    @Attribute(name = "w", required = false)
    private float mSceneW;
    @Attribute(name = "x", required = false)
    private float mSceneX;
    @Attribute(name = "y", required = false)
    private float mSceneY;

    public String getSceneName() {
        return mSceneName;
    }

    public float getSceneX() {
        return mSceneX;
    }

    public float getSceneY() {
        return mSceneY;
    }

    public float getSceneWidth() {
        return mSceneW;
    }

    public float getSceneHeight() {
        return mSceneH;
    }

    public void setSceneName(String sceneName) {
        this.mSceneName = sceneName;
    }

    public void setSceneX(float sceneX) {
        this.mSceneX = sceneX;
    }

    public void setSceneY(float sceneY) {
        this.mSceneY = sceneY;
    }

    public void setSceneWidth(float sceneWidth) {
        this.mSceneW = sceneWidth;
    }

    public void setSceneHeight(float sceneHeight) {
        this.mSceneH = sceneHeight;
    }
}

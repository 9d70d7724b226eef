/*
 * Simple XML mapping of the tracking reply: a root "tracking" element with success and id
 * attributes, plus inline "type" elements whose id attribute becomes the Integer map key and whose
 * text becomes the value. VisitRequest fills it through Persister.
 */
package com.zenratra.keosklib.statistics;

import com.zenratra.keosklib.XmlModel;

import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(name = "tracking")
public class VisitResponseObject implements XmlModel {

    @Attribute(name = "success")
    private String mSuccess;

    @Attribute(name = "id")
    private String mId;

    @ElementMap(entry = "type", key = "id", attribute = true, inline = true)
    private Map<Integer, String> mMap;

    /**
     * Persister needs this no-argument constructor to create the object before filling its fields.
     */
    public VisitResponseObject() {
    }

    public String getSuccess() {
        return mSuccess;
    }

    public String getSessionId() {
        return mId;
    }

    public Map<Integer, String> getMap() {
        return mMap;
    }
}

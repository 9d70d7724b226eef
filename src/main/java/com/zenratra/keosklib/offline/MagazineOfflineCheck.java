/*
 * Loads a stored magazine description by id from the local database and deserializes it into
 * MagazineContent with Simple XML. getMagazineXml checks that a Magazine row exists, takes its XML
 * bytes and reads them non-strictly. The Persister uses CustomEnumMatcher, which supplies a
 * Transform for four enum types so their text values become enum constants through each enum's get
 * method. Every other type is left to CustomBooleanMatcher. The last parsed content stays in a
 * field and is returned again when a lookup finds no row or parsing fails.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.util.CustomBooleanMatcher;

import database.Magazine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Transform;

public class MagazineOfflineCheck implements XmlModel {

    /**
     * The matcher is asked for a Transform each time the Persister must convert a type to or from
     * text.
     */
    private final Serializer mXmlSerializer = new Persister(new CustomEnumMatcher());
    private MagazineContent mMagazineContent = null;
    private final MagazineInterface mTempMagazine;

    /**
     * Constructor
     * @param appContext - The context from calling activity
     */
    public MagazineOfflineCheck(Context appContext) {

        this.mTempMagazine = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(appContext);
    }

    public MagazineContent getMagazineXml(boolean downloaded, long checksum, String magId, int ownerID, int groupID, int pages) {

        // A null result means no stored magazine, so parsing is skipped and the field keeps its
        // earlier value.
        if (mTempMagazine.select(magId) != null) {

            try {
                // If the stored XML bytes are null, the ByteArrayInputStream constructor throws
                // NullPointerException, which is caught and printed here.
                mMagazineContent = localMagazineParssing(getMagazineXmlFormDatabase(magId));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return mMagazineContent;
    }

    /**
     * Get the magazine xml from the database
     * @return magazine xml in byte format.
     */
    private byte[] getMagazineXmlFormDatabase(String magIdFilename) {

        byte[] data = null;
        // Looked up again by the same id; a missing row gives null bytes.
        final Magazine tempMagazine = mTempMagazine.select(magIdFilename);
        if(tempMagazine != null)
        {
            data = tempMagazine.getMagXML();
        }
        return data;
    }


    private MagazineContent localMagazineParssing(byte[] xmlString) throws Exception {


        final InputStream is = new ByteArrayInputStream(xmlString);

        // Non-strict read, so XML content without a matching field in MagazineContent is ignored.
        final MagazineContent mx = mXmlSerializer.read(MagazineContent.class, is, false);

        is.close();

        return mx;
    }





    /**
     * A special matcher that maps String values to the magazine enum types
     */

    private static class CustomEnumMatcher extends CustomBooleanMatcher {

        /**
         * Types are compared by identity and the first match wins: a field of type
         * MagazinePageObject.EffectType gets an EffectTypeTransform, while a boolean field reaches
         * the parent matcher.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Transform<?> match(Class type) throws Exception {

            if (type == MagazineSettings.AnimationType.class) {
                return new AnimationTypeTransform();
            }
            if (type == MagazinePageObject.ObjectType.class) {
                return new ObjectTypeTransform();
            }
            if (type == MagazinePageObject.EffectType.class) {
                return new EffectTypeTransform();
            }
            if (type == MagazinePageObject.PlayerType.class) {
                return new PlayerTypeTransform();
            }


            return super.match(type);
        }
    }

    /**
     * Reads through PlayerType.get and writes with toString, so a value survives a round trip only
     * if get accepts the text toString produces; the other three transforms below follow the same
     * rule.
     */
    private static class PlayerTypeTransform implements Transform<MagazinePageObject.PlayerType> {


        @Override
        public MagazinePageObject.PlayerType read(String value) throws Exception {
            return MagazinePageObject.PlayerType.get(value);
        }


        @Override
        public String write(MagazinePageObject.PlayerType value) throws Exception {
            return value.toString();
        }

    }

    private static class EffectTypeTransform implements Transform<MagazinePageObject.EffectType> {


        @Override
        public MagazinePageObject.EffectType read(String value) throws Exception {
            return MagazinePageObject.EffectType.get(value);
        }


        @Override
        public String write(MagazinePageObject.EffectType value) throws Exception {
            return value.toString();
        }

    }

    private static class ObjectTypeTransform implements Transform<MagazinePageObject.ObjectType> {


        @Override
        public MagazinePageObject.ObjectType read(String value) throws Exception {
            return MagazinePageObject.ObjectType.get(value);
        }


        @Override
        public String write(MagazinePageObject.ObjectType value) throws Exception {
            return value.toString();
        }

    }

    /**
     * Used for MagazineSettings values, unlike the other three, which serve MagazinePageObject.
     */
    private static class AnimationTypeTransform implements Transform<MagazineSettings.AnimationType> {


        @Override
        public MagazineSettings.AnimationType read(String value) throws Exception {
            return MagazineSettings.AnimationType.get(value);
        }


        @Override
        public String write(MagazineSettings.AnimationType value) throws Exception {
            return value.toString();
        }
    }
}

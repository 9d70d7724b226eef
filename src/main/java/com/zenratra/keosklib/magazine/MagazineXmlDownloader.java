/*
 * Downloads a magazine's content XML, parses it into MagazineContent and stores the raw bytes in
 * the local magazine table. The constructor fixes the cache age and the POST parameters. The base
 * downloader then calls deserializeFromInputStream, which buffers the whole stream so the same
 * bytes can be logged, parsed and saved. Parsing uses a Persister whose matcher sends four enum
 * types to transforms that look values up by their XML codes and leaves every other type to the
 * inherited boolean matcher.
 */
package com.zenratra.keosklib.magazine;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.CustomBooleanMatcher;
import com.zenratra.keosklib.util.Log;

import database.Magazine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Transform;

public class MagazineXmlDownloader extends AbstractXmlDownloader<MagazineContent> implements XmlModel {
    /**
     * 5 * 60 = 300, in whatever unit the base class uses for cache age.
     */
    private static final int CONTENT_XML_MAX_CACHE_FILE_AGE = 5 * 60;

    private final Serializer mXmlSerializer = new Persister(new CustomEnumMatcher());
    private final MagazineInterface mMagazineInterface;

    public MagazineXmlDownloader(File cacheDirectory, Context context, String magExtId) {
        super(cacheDirectory, CONTENT_XML_MAX_CACHE_FILE_AGE, false);
        setPutParamDataType(AbstractGenericAPICall.PutParamDataType.POST);
        // Sent with the POST request; mag_un_id carries the magazine id passed in by the caller.
        getPutParameters().put("mag_un_id", magExtId);
        getPutParameters().put("vn", "1.4.08");
        getPutParameters().put("d", "2");
        mMagazineInterface = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(context);
    }

    public void setMagazineAccessType(String magazineAccessType) {
        // Adds the access type as a parameter name with an empty value, so each different type
        // that is set adds another key rather than replacing the previous one.
        getPutParameters().put(magazineAccessType, "");
    }

    @Override
    protected MagazineContent deserializeFromInputStream(InputStream inputStream) throws Exception {
        // The stream is read fully into memory because the same bytes are used three times: they
        // are logged, parsed and stored in the database.
        byte[] xmlContent = Util.readBytes(inputStream);
        Log.d(getClass().getSimpleName(), "magazine xml: " + new String(xmlContent));

        InputStream newInputStream = new ByteArrayInputStream(xmlContent);
        // Passing false turns off strict parsing, so XML elements or attributes with no matching
        // field are skipped instead of failing the read.
        MagazineContent magazineContent = mXmlSerializer.read(MagazineContent.class, newInputStream, false);
        // Runs after parsing so that the returned object already has its content-box relations
        // set.
        magazineContent.setUpContentBoxRelations();
        // getCrc is parsed as a decimal long; a missing or non-numeric value throws
        // NumberFormatException out of this method before anything is stored.
        insertIntoDatabase(magazineContent.getMagId(), magazineContent.getOwnerId(), magazineContent.getPageCount(), magazineContent.getGroupId(), Long.parseLong(magazineContent.getCrc()), xmlContent);
        newInputStream.close();
        return magazineContent;
    }

    /**
     * Inserts a new row when the magazine id is unknown. For a known id it rewrites the row only
     * when the checksum differs: stored 42 and new 42 leaves the row as it is, while stored 42 and
     * new 43 updates it.
     */
    private void insertIntoDatabase(String magId, int ownerID, int pages, int groupID, long checksum, byte[] xmlContent) {
        Magazine existingMagazineEntry = mMagazineInterface.select(magId);
        if (existingMagazineEntry != null) {
            long databaseCRC = existingMagazineEntry.getChecksum();
            if (checksum != databaseCRC) {
                mMagazineInterface.update(checksum, groupID, magId, xmlContent, ownerID, pages);
            }
        } else {
            mMagazineInterface.insert(checksum, groupID, magId, xmlContent, ownerID, pages, 0L);
        }
    }


    private static class PlayerTypeTransform implements Transform<MagazinePageObject.PlayerType> {

        @Override
        public MagazinePageObject.PlayerType read(String val) throws Exception {
            return MagazinePageObject.PlayerType.get(val);
        }

        @Override
        public String write(MagazinePageObject.PlayerType value) throws Exception {
            return value.toString();
        }

    }

    private static class EffectTypeTransform implements Transform<MagazinePageObject.EffectType> {

        @Override
        public MagazinePageObject.EffectType read(String val) throws Exception {
            return MagazinePageObject.EffectType.get(val);
        }

        @Override
        public String write(MagazinePageObject.EffectType value) throws Exception {
            return value.toString();
        }

    }

    private static class ObjectTypeTransform implements Transform<MagazinePageObject.ObjectType> {

        @Override
        public MagazinePageObject.ObjectType read(String val) throws Exception {
            return MagazinePageObject.ObjectType.get(val);
        }

        @Override
        public String write(MagazinePageObject.ObjectType value) throws Exception {
            return value.toString();
        }

    }

    private static class AnimationTypeTransform implements Transform<MagazineSettings.AnimationType> {

        @Override
        public MagazineSettings.AnimationType read(String val) throws Exception {
            return MagazineSettings.AnimationType.get(val);
        }

        @Override
        public String write(MagazineSettings.AnimationType val) throws Exception {
            return val.toString();
        }

    }

    private static class CustomEnumMatcher extends CustomBooleanMatcher {
        @Override
        @SuppressWarnings("rawtypes")
        public Transform<?> match(Class type) throws Exception {
            // Checks the four enum types in turn and returns a new transform for the first match;
            // any other type falls through to CustomBooleanMatcher.match.
            return type == MagazineSettings.AnimationType.class ? new AnimationTypeTransform() : type == MagazinePageObject.ObjectType.class ? new ObjectTypeTransform() : type == MagazinePageObject.EffectType.class ? new EffectTypeTransform() : type == MagazinePageObject.PlayerType.class ? new PlayerTypeTransform() : super.match(type);
        }
    }
}

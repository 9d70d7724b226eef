/*
 * Keeps one set of cover attributes per magazine ID. These are counts of audio, videos, links,
 * galleries, pages and downloads, plus byte size, sale and index flags, title, publish timestamp
 * and cover URLs at five sizes. insert calls select and delete before adding a row, so after an
 * insert each magazine ID maps to at most one row. update edits the first row matching the
 * magazine ID in place and changes nothing when no row matches. All access goes through the
 * greenDAO DAO taken from the database helper for the given context.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagazineCoverAttributesInterface;

import database.MagazineCoverAttributes;
import database.MagazineCoverAttributesDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

public class MagazineCoverAttributesGreenDAO implements MagazineCoverAttributesInterface {

    /**
     * The greenDAO DAO for the cover attributes table, set once at construction.
     */
    private final MagazineCoverAttributesDao mMagazineCoverAttributesDao;
    private MagazineCoverAttributes mMagazineCoverAttributes;

    public MagazineCoverAttributesGreenDAO(final DatabaseHelperInterface databaseHelper, final Context context) {
        mMagazineCoverAttributesDao = databaseHelper.getConnectionGreenDao(context).getMagazineCoverAttributesDao();
    }


    @Override
    public long insert(final int audio, final int bytes, final String details, final int downloads, final int galleries, final int groupID, final boolean hasEarlierIssues,
                       final boolean hasIndex, final boolean forSale, final int links, final String magID, final int ownerID, final int pages,
                       final long publishtimestamp, final String title, final int videos, final String xsmallCoverUrl, final String smallCoverUrl, final String mediumCoverUrl,
                       final String largeCoverUrl, final String xlargeCoverUrl, final String magExtId, final String groupExternalID, final boolean articles) {

        // Removing any earlier row first keeps one row per magazine ID; inserting "m1" twice
        // leaves only the second set of values.
        if (select(magID).size() > 0) {
            delete(magID);
        }

        mMagazineCoverAttributes = new MagazineCoverAttributes(audio, bytes, details, downloads, galleries, groupID, hasEarlierIssues, hasIndex, forSale, links, magID, ownerID, pages,
                publishtimestamp, title, videos, xsmallCoverUrl, smallCoverUrl, mediumCoverUrl, largeCoverUrl, xlargeCoverUrl, magExtId, groupExternalID, articles);

        // Returns the row ID greenDAO assigns to the new row.
        long result = mMagazineCoverAttributesDao.insert(mMagazineCoverAttributes);

        return result;
    }

    @Override
    public List<MagazineCoverAttributes> select(final String magID) {
        List<MagazineCoverAttributes> listWithData = mMagazineCoverAttributesDao.queryBuilder().where(MagazineCoverAttributesDao.Properties.MagID.eq(magID)).list();

        return listWithData;
    }

    @Override
    public int update(final int audio, final int bytes, final String details, final int downloads, final int galleries, final int groupID, final boolean hasEarlierIssues,
                      final boolean hasIndex, final boolean forSale, final int links, final String magID, final int ownerID, final int pages,
                      final long publishtimestamp, final String title, final int videos, final String xsmallCoverUrl, final String smallCoverUrl, final String mediumCoverUrl,
                      final String largeCoverUrl, final String xlargeCoverUrl, final String magExtId, final boolean articles) {

        // Stays null when no row matches magID, so the branch below skips the write.
        MagazineCoverAttributes magCoveredAttributes = null;

        List<MagazineCoverAttributes> coverAttributesList = select(magID);
        if (coverAttributesList.size() > 0) {
            // Only the first match is edited; after an insert there is no more than one.
            magCoveredAttributes = coverAttributesList.get(0);
        }

        // Every field except magID and the group external ID is overwritten. magID is the lookup
        // key, and update takes no group external ID, so the stored value stays as it was.
        if (magCoveredAttributes != null){
            magCoveredAttributes.setAudio(audio);
            magCoveredAttributes.setBytes(bytes);
            magCoveredAttributes.setDetails(details);
            magCoveredAttributes.setDownloads(downloads);
            magCoveredAttributes.setGalleries(galleries);
            magCoveredAttributes.setGroupID(groupID);
            magCoveredAttributes.setHasEarlierIssues(hasEarlierIssues);
            magCoveredAttributes.setHasIndex(hasIndex);
            magCoveredAttributes.setForSale(forSale);
            magCoveredAttributes.setLinks(links);
            magCoveredAttributes.setOwnerID(ownerID);
            magCoveredAttributes.setPages(pages);
            magCoveredAttributes.setPublishTimestamp(publishtimestamp);
            magCoveredAttributes.setTitle(title);
            magCoveredAttributes.setVideos(videos);
            magCoveredAttributes.setXsmallCoverUrl(xsmallCoverUrl);
            magCoveredAttributes.setSmallCoverUrl(smallCoverUrl);
            magCoveredAttributes.setMediumCoverUrl(mediumCoverUrl);
            magCoveredAttributes.setLargeCoverUrl(largeCoverUrl);
            magCoveredAttributes.setXlargeCoverUrl(xlargeCoverUrl);
            magCoveredAttributes.setMagExtID(magExtId);
            magCoveredAttributes.setHasArticles(articles);
            // Writes the changed entity back to its row by key.
            mMagazineCoverAttributesDao.update(magCoveredAttributes);

        }

        // Returns 0 whether or not a row was updated.
        return 0;
    }

    @Override
    public void delete(String magID) {
        DeleteQuery<MagazineCoverAttributes> delete = mMagazineCoverAttributesDao.queryBuilder().where(MagazineCoverAttributesDao.Properties.MagID.eq(magID)).buildDelete();
        // Removes every row for magID. executeDeleteWithoutDetachingEntities leaves entities
        // already loaded in greenDAO's identity scope.
        delete.executeDeleteWithoutDetachingEntities();
    }

    @Override
    public List<MagazineCoverAttributes> selectAll() {
        List<MagazineCoverAttributes> listWithData = mMagazineCoverAttributesDao.queryBuilder().list();
        return listWithData;
    }

}

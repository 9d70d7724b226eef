package com.zenratra.keosklib.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.Offline;
import com.zenratra.keosklib.misc.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class IndexXmlDownloaderTest {
    private static final String MAGAZINE = "hw-2024-01";
    private static final String OTHER_MAGAZINE = "hw-2024-02";

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        KioskServer.ensureRunning();
    }

    @After
    public void tearDown() {
        Offline.restore();
    }

    /**
     * IndexListView loads the index of a magazine (POST to minf.php); a later view reads it from the cache.
     */
    @Test
    public void indexIsKeptInTheCacheAndReadBackWithoutConnection() throws Exception {
        Index index = load(MAGAZINE);
        assertEquals("[1 Harbour New ferry line idx_1.jpg, 2 Town Market day idx_2.jpg]", index.mEntries.toString());
        assertEquals(1, DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(mContext)
                .select(Util.getMagazineContentXmlUrl() + MAGAZINE).size());

        Offline.cutNetwork();
        assertEquals(index.mEntries, load(MAGAZINE).mEntries);
    }

    /**
     * The cache serves only the request that it holds (all magazines share the URL), and only for 300 seconds.
     */
    @Test
    public void cacheServesOnlyTheSameRequestWhileItIsFresh() throws Exception {
        load(MAGAZINE);

        Offline.cutNetwork();
        assertFalse(load(OTHER_MAGAZINE).mCompleted);

        for (File file : mContext.getCacheDir().listFiles()) {
            file.setLastModified(System.currentTimeMillis() - 301 * 1000L);
        }
        assertFalse(load(MAGAZINE).mCompleted);
    }

    private Index load(String magExtId) throws InterruptedException {
        final Index index = new Index();
        new IndexXmlDownloader(mContext.getCacheDir(), mContext, magExtId).downloadXml(Util.getMagazineContentXmlUrl(), index);
        TestSupport.await(() -> index.mCompleted || index.mAborted);
        return index;
    }

    private static class Index extends BaseDataDownloadListener<IndexItemList> {
        private final List<String> mEntries = new ArrayList<String>();
        private volatile boolean mCompleted;
        private volatile boolean mAborted;

        @Override
        public void onDownloadComplete(IndexItemList indexItemList, boolean cacheHit) {
            for (IndexItem item : indexItemList.getIndexItemList()) {
                mEntries.add(item.getFrom() + " " + item.getSection() + " " + item.getHeadline() + " " + item.getImageFileName());
            }
            mCompleted = true;
        }

        @Override
        public void onDownloadAbort(boolean cancelled, String errorMessage) {
            mAborted = true;
        }
    }
}

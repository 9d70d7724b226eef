package com.zenratra.keosklib.database.factory;

import android.content.Context;

import com.zenratra.keosklib.database.dao.AppIDGreenDAO;
import com.zenratra.keosklib.database.dao.BookmarkGreenDAO;
import com.zenratra.keosklib.database.dao.CategoryXMLGreenDAO;
import com.zenratra.keosklib.database.dao.DownloadGreenDAO;
import com.zenratra.keosklib.database.dao.FavoritesGreenDAO;
import com.zenratra.keosklib.database.dao.ImportGreenDAO;
import com.zenratra.keosklib.database.dao.MagListXMLGreenDAO;
import com.zenratra.keosklib.database.dao.MagazineCoverAttributesGreenDAO;
import com.zenratra.keosklib.database.dao.MagazineGreenDAO;
import com.zenratra.keosklib.database.dao.MagazineViewedGreenDAO;
import com.zenratra.keosklib.database.dao.OfflineTrackingDAO;
import com.zenratra.keosklib.database.dao.PurchaseGreenDAO;
import com.zenratra.keosklib.database.dao.RatingGreenDAO;
import com.zenratra.keosklib.database.dao.SubscriptionGreenDAO;
import com.zenratra.keosklib.database.dao.TempGreenDAO;
import com.zenratra.keosklib.database.dao.UsersGreenDAO;
import com.zenratra.keosklib.database.dao.ViewedGreenDAO;
import com.zenratra.keosklib.database.interfaces.AppIDInterface;
import com.zenratra.keosklib.database.interfaces.BookmarkInterface;
import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.FavoritesInterface;
import com.zenratra.keosklib.database.interfaces.ImportInterface;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.database.interfaces.MagazineCoverAttributesInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.database.interfaces.MagazineViewedInterface;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;
import com.zenratra.keosklib.database.interfaces.PurchaseInterface;
import com.zenratra.keosklib.database.interfaces.RatingInterface;
import com.zenratra.keosklib.database.interfaces.SubscriptionInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.database.interfaces.UsersInterface;
import com.zenratra.keosklib.database.interfaces.ViewedInterface;

/**
 * GreenDAO factory
 * Creates reference to the specific database manager class (GreenDAO) for the database access
 */
public class GreenDAOFactory extends DAOFactory
{

    /**
     * Final and set once, so every DAO this factory hands out is built on the same helper. The
     * factory keeps the reference it was given rather than a copy.
     */
    private final DatabaseHelperInterface mDatabaseHelper;

    /**
     * Public constructor is required by the DAOFactory class
     * @param helper
     */
    public GreenDAOFactory(final DatabaseHelperInterface helper)
    {
        // There is no null check here. Whatever the caller passes, including null, is stored and
        // handed to each DAO constructor below.
        this.mDatabaseHelper = helper;
    }

    /**
     * Getter for UsersDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public UsersInterface getUsersDAO(final Context context)
    {
        // Each getter builds a new DAO on every call and caches nothing, so two calls return two
        // separate objects over the same helper. The context is taken per call and not kept by the
        // factory, so one factory can serve callers holding different contexts.
        return new UsersGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for AppIDDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public AppIDInterface getAppIDDAO(final Context context)
    {
        return new AppIDGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for MagazineViewedDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public MagazineViewedInterface getMagazineViewedDAO(final Context context)
    {
        return new MagazineViewedGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for OfflineTrackingDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public OfflineTrackingInterface getOfflineTrackingDAO(final Context context)
    {
        // Built like the others from the shared helper and the caller's context, even though this
        // DAO class has no GreenDAO in its name.
        return new OfflineTrackingDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for PurchaseDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public PurchaseInterface getPurchaseDAO(final Context context)
    {
        return new PurchaseGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for SubscriptionDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public SubscriptionInterface getSubscriptionDAO(final Context context)
    {
        return new SubscriptionGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for DownloadDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public DownloadInterface getDownloadDAO(final Context context)
    {
        return new DownloadGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for BookmarkDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public BookmarkInterface getBookmarkDAO(final Context context)
    {
        return new BookmarkGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for CategoryXMLDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public CategoryXMLInterface getCategoryXMLDAO(final Context context)
    {
        return new CategoryXMLGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for MagListXMLDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public MagListXMLInterface getMagListXMLDAO(final Context context)
    {
        return new MagListXMLGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for RatingDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public RatingInterface getRatingDAO(final Context context)
    {
        return new RatingGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for ViewedDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public ViewedInterface getViewedDAO(final Context context)
    {
        return new ViewedGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for ImportDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public ImportInterface getImportDAO(final Context context)
    {
        return new ImportGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for Favorites
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public FavoritesInterface getFavoritesDAO(final Context context)
    {
        return new FavoritesGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for MagazineDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public MagazineInterface getMagazineDAO(final Context context)
    {
        // Reads the same field as the other getters. Leaving out the this qualifier changes
        // nothing.
        return new MagazineGreenDAO(mDatabaseHelper, context);
    }

    /**
     * Getter for TempDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public TempInterface getTempDAO(Context context)
    {
        return new TempGreenDAO(this.mDatabaseHelper, context);
    }

    /**
     * Getter for MagazineCoverAttributesDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    @Override
    public MagazineCoverAttributesInterface getMagazineCoverAttributesDAO(Context context)
    {
        return new MagazineCoverAttributesGreenDAO(this.mDatabaseHelper, context);
    }

}

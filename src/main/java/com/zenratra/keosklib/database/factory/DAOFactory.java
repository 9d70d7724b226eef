package com.zenratra.keosklib.database.factory;

import android.content.Context;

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
 * Abstract DAO factory
 * The factory class that creates the database objects
 */
public abstract class DAOFactory
{

    /**
     * Get the DAO factory
     * @param helper Reference to database helper
     * @return Factory that creates a database object that implements the interface
     */
    public static final DAOFactory getDAOFactory(final DatabaseHelperInterface helper)
    {
        // This is the only place that picks the concrete backend. Every call builds a fresh
        // GreenDAOFactory, so nothing is cached or shared between calls, and two calls give two
        // distinct factories. Callers hold the result as a DAOFactory, so swapping the backend
        // means changing this line and supplying a subclass that implements every abstract getter
        // below. The helper is passed through unchecked: a null helper is accepted here and
        // travels on into every DAO the factory later builds.
        return new GreenDAOFactory(helper);
    }

    /**
     * Getter for UserDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract UsersInterface getUsersDAO(final Context context);

    /**
     * Getter for AppIDDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract AppIDInterface getAppIDDAO(final Context context);

    /**
     * Getter for MagazineViewedDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract MagazineViewedInterface getMagazineViewedDAO(Context context);

    /**
     * Getter for OfflineTrackingDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract OfflineTrackingInterface getOfflineTrackingDAO(Context context);

    /**
     * Getter for PurchaseDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract PurchaseInterface getPurchaseDAO(Context context);

    /**
     * Getter for SubscriptionDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract SubscriptionInterface getSubscriptionDAO(Context context);

    /**
     * Getter for DownloadDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract DownloadInterface getDownloadDAO(Context context);

    /**
     * Getter for BookmarkDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract BookmarkInterface getBookmarkDAO(Context context);

    /**
     * Getter for CategoryXMLDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract CategoryXMLInterface getCategoryXMLDAO(Context context);

    /**
     * Getter for MagListXMLDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract MagListXMLInterface getMagListXMLDAO(Context context);

    /**
     * Getter for RatingDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract RatingInterface getRatingDAO(Context context);

    /**
     * Getter for ViewedDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract ViewedInterface getViewedDAO(Context context);

    /**
     * Getter for FavoritesDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract FavoritesInterface getFavoritesDAO(Context context);

    /**
     * Getter for ImportDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract ImportInterface getImportDAO(Context context);

    /**
     * Getter for MagazineDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract MagazineInterface getMagazineDAO(Context context);

    /**
     * Getter for TempDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract TempInterface getTempDAO(Context context);

    /**
     * Getter for MagazineCoverAttributesDAO
     * @param context
     * @return Reference to class that implements the interface
     */
    public abstract MagazineCoverAttributesInterface getMagazineCoverAttributesDAO(Context context);

}

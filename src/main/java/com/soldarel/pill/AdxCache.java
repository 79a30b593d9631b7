/*
 * Keeps a local copy of the scheme collection fetched from a remote accessor and answers
 * state-filtered queries from it. The constructor fetches once and registers with
 * CommonDataAccessor's event listeners; each listed update event then replaces the whole
 * collection with a fresh fetch, and finalization unregisters it. A failed fetch prints a stack
 * trace and leaves the previous collection in place, which is null if the constructor's fetch
 * failed.
 */
package com.soldarel.pill;

import android.os.RemoteException;

import com.soldarel.pill.log.Log;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeItemsCollection;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.accessor.CommonDataAccessor;
import com.soldarel.pill.model.accessor.EventChangeType;
import com.soldarel.pill.model.accessor.IRemoteAccessorCollectorAPI;
import com.soldarel.pill.model.accessor.UpdateSchemeListener;

public class AdxCache implements UpdateSchemeListener
{
    IRemoteAccessorCollectorAPI accessor;
    public SchemeItemsCollection schemes = null;

    public AdxCache(IRemoteAccessorCollectorAPI accessor)
    {
        this.accessor = accessor;

        try
        {
            Log.d(this.getClass().getName(),"AdxCache <init>");
            schemes = accessor.getSchemes();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        CommonDataAccessor.addEventListener(this);
    }

    /**
     * Removal from the listener registry happens here, on finalization.
     */
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        Log.d(this.getClass().getName(),"AdxCache <finalize>");
        CommonDataAccessor.removeEventListener(this);
    }

    public SchemeItem getSchemeById(long ID)
    {
        return schemes.getById(ID);
    }
    /**
     * Counts every state other than Deleted, so this includes the schemes counted by
     * getRunningSchemesCount and can be larger.
     */
    public int getActiveSchemesCount()
    {
        int result = 0;

        for (SchemeItem item : schemes)
            if (item.state != SchemeState.Deleted)
                result++;

        return result;
    }

    public int getRunningSchemesCount()
    {
        int result = 0;

        for (SchemeItem item : schemes)
            if (item.state == SchemeState.Active)
                result++;

        return result;
    }

    public void update()
    {
        try
        {
            Log.d(this.getClass().getName(),"update");
            schemes = accessor.getSchemes();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new collection on each call; the three filters match the counts: removed is
     * Deleted, active is anything but Deleted, running is Active only.
     */
    public SchemeItemsCollection getRemovedSchemes()
    {
        SchemeItemsCollection res = new SchemeItemsCollection();

        for (SchemeItem item : schemes)
            if (item.state == SchemeState.Deleted)
                res.add(item);

        return res;
    }

    public SchemeItemsCollection getActiveSchemes()
    {
        SchemeItemsCollection res = new SchemeItemsCollection();

        for (SchemeItem item : schemes)
            if (item.state != SchemeState.Deleted)
                res.add(item);

        return res;
    }

    public SchemeItemsCollection getRunningSchemes()
    {
        SchemeItemsCollection res = new SchemeItemsCollection();

        for (SchemeItem item : schemes)
            if (item.state == SchemeState.Active)
                res.add(item);

        return res;
    }

    @Override
    public void handleUpdateSchemeEvent(EventChangeType type, long schemeID)
    {
        // Each listed type triggers a full refetch rather than updating a single scheme; any other
        // type leaves the cache as it is.
        switch (type)
        {
            case Added:
            case ClearCache:
            case Deleted:
            case Updated:
            case Refresh:
                try
                {
                    Log.d(this.getClass().getName(),"handleUpdateSchemeEvent: " + type.toString());
                    schemes = accessor.getSchemes();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                break;
        }
    }
}

/*
 * Exposes the scheme operations as a Binder interface so they can be called from another process,
 * following the standard Android Binder pattern. Stub is the server side: a subclass implements
 * the ten methods, and onTransact unpacks each call from a Parcel, runs it and writes the reply.
 * Proxy is the client side: each method writes the interface token and its arguments, calls
 * transact with the matching code, rethrows any exception the remote side reported and reads the
 * result. asInterface chooses between the two, so a caller in the same process uses the Stub
 * object directly and no Parcel is built.
 */
package com.soldarel.pill.model.accessor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.soldarel.pill.model.SchemeItem;

/**
 * Every method declares RemoteException because, through Proxy, it is a cross-process call that
 * can fail in transport.
 */
public interface IAccessorSchemesAPI extends IInterface
{
    void loadSchemes() throws RemoteException;
    SchemeItem[] getSchemes() throws RemoteException;
    SchemeItem[] getRemovedSchemes() throws RemoteException;
    SchemeItem[] getNotRemovedSchemes() throws RemoteException;
    SchemeItem[] getActiveSchemes() throws RemoteException;
    SchemeItem getSchemeById(long schemeID) throws RemoteException;
    long addScheme(SchemeItem item) throws RemoteException;
    void setSchemeItemState(long schemeID, int state) throws RemoteException;
    void updateScheme(SchemeItem aSchemeItem) throws RemoteException;
    void deleteScheme(long id) throws RemoteException;

    /**
     * Subclasses supply the real implementations; Stub itself only dispatches incoming
     * transactions to them.
     */
    public static abstract class Stub extends Binder implements IAccessorSchemesAPI
    {
        /**
         * attachInterface registers this object under DESCRIPTOR, which lets queryLocalInterface
         * on the same binder return it.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Each Proxy call writes this token first and the Stub checks it with enforceInterface;
         * both sides must use the same string, or every call fails.
         */
        private static final String DESCRIPTOR = "com.soldarel.pill.model.accessor.IAccessorSchemesAPI";

        /**
         * Returns null for a null binder, the local implementation when the binder lives in this
         * process, and otherwise a new Proxy that forwards every call over IPC.
         */
        public static IAccessorSchemesAPI asInterface(IBinder obj) 
        {
            if (obj == null) 
            {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof IAccessorSchemesAPI))) 
            {
                return (IAccessorSchemesAPI) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() 
        {
            // A Stub is its own binder, so this returns the object itself.
            return this;
        }

        /**
         * Codes are assigned by position from FIRST_CALL_TRANSACTION. A client built against a
         * different ordering would invoke the wrong method, so reordering them changes the
         * protocol.
         */
        static final int TRANSACTION_loadSchemes = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getSchemes = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getRemovedSchemes = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getNotRemovedSchemes = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getActiveSchemes = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getSchemeById = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_addScheme = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setSchemeItemState = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_updateScheme = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_deleteScheme = (IBinder.FIRST_CALL_TRANSACTION + 9);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException 
        {
            switch (code) 
            {
                // Answers the framework's descriptor query with the interface name; this case runs
                // without enforceInterface.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_loadSchemes:
                {
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // SecurityException if it does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    this.loadSchemes();
                    // writeNoException must come before any result, because Proxy calls
                    // readException before it reads the result.
                    reply.writeNoException();
                    return true;
                }
                
                case TRANSACTION_getSchemes:
                {
                    data.enforceInterface(DESCRIPTOR);
                    SchemeItem[] nativeGetSchemesResult = this.getSchemes();
                    reply.writeNoException();                    
                    // PARCELABLE_WRITE_RETURN_VALUE marks each SchemeItem as a return value.
                    // writeTypedArray writes the length, or -1 for a null array, and then each
                    // element behind its own presence flag.
                    reply.writeTypedArray(nativeGetSchemesResult, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                
                case TRANSACTION_getRemovedSchemes:
                {
                    data.enforceInterface(DESCRIPTOR);
                    SchemeItem[] nativeGetRemovedSchemesResult = this.getRemovedSchemes();
                    reply.writeNoException();
                    reply.writeTypedArray(nativeGetRemovedSchemesResult, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                
                case TRANSACTION_getNotRemovedSchemes:
                {
                    data.enforceInterface(DESCRIPTOR);
                    SchemeItem[] nativeGetNotRemovedSchemesResult = this.getNotRemovedSchemes();
                    reply.writeNoException();
                    reply.writeTypedArray(nativeGetNotRemovedSchemesResult, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                
                case TRANSACTION_getActiveSchemes:
                {
                    data.enforceInterface(DESCRIPTOR);
                    SchemeItem[] nativeGetActiveSchemesResult = this.getActiveSchemes();
                    reply.writeNoException();
                    reply.writeTypedArray(nativeGetActiveSchemesResult,  Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                
                case TRANSACTION_getSchemeById:
                {
                    data.enforceInterface(DESCRIPTOR);
                    SchemeItem scheme = null;
                    long schemeID     = data.readLong();
                    scheme            = this.getSchemeById(schemeID);
                    reply.writeNoException();
                    // A nullable result is written as a presence flag: 1 followed by the item, or
                    // just 0 for null. Proxy.getSchemeById reads it back in the same order.
                    if (scheme != null) 
                    {
                        reply.writeInt(1);
                        scheme.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } 
                    else 
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
                

                case TRANSACTION_addScheme:
                {
                    data.enforceInterface(DESCRIPTOR);
                    SchemeItem item = null;
                    // Mirrors Proxy.addScheme: a 0 flag means the caller passed null, and
                    // addScheme then receives null.
                    if (0 != data.readInt()) {
                        item = SchemeItem.CREATOR.createFromParcel(data);
                    } else {
                        item = null;
                    }
                    long newId = this.addScheme(item);
                    reply.writeNoException();
                    // The new id follows the no-exception header, which is where Proxy reads it.
                    reply.writeLong(newId);
                    return true;
                }

                case TRANSACTION_setSchemeItemState:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy wrote them: the long id first, then
                    // the int state.
                    long schemeID   = data.readLong();
                    int state         = data.readInt();
                    this.setSchemeItemState(schemeID, state);
                    reply.writeNoException();
                    return true;
                }

               case TRANSACTION_updateScheme:
                {
                    data.enforceInterface(DESCRIPTOR);
                    SchemeItem schemeItem = null;
                    // Uses the same presence flag as addScheme; a 0 passes null to updateScheme.
                    if (0 != data.readInt()) {
                        schemeItem = SchemeItem.CREATOR.createFromParcel(data);
                    } else {
                        schemeItem = null;
                    }
                    this.updateScheme(schemeItem);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_deleteScheme:
                {
                    data.enforceInterface(DESCRIPTOR);
                    long schemeID = data.readLong();
                    this.deleteScheme(schemeID);
                    reply.writeNoException();
                    return true;
                }
            }

            // Any other code goes to Binder, which handles its own system codes and returns false
            // for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: forwards each call to the remote binder and blocks until the reply arrives,
         * since every transact uses flags 0.
         */
        private static class Proxy implements IAccessorSchemesAPI 
        {
            /**
             * Binder of the remote Stub; every call goes through its transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) 
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() 
            {
                return mRemote;
            }

            /**
             * Not part of IAccessorSchemesAPI; it returns the same token that each call writes.
             */
            public String getInterfaceDescriptor() 
            {
                return DESCRIPTOR;
            }

            @Override
            public void loadSchemes() throws RemoteException 
            {
                // Parcels come from a pool and are handed back by recycle in finally, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try 
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_loadSchemes, _data, _reply, 0);
                    // readException rethrows an exception reported by the Stub side, such as the
                    // SecurityException from enforceInterface; otherwise it consumes the
                    // no-exception header.
                    _reply.readException();
                }
                finally 
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public SchemeItem[] getSchemes() throws RemoteException 
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SchemeItem[] _result;

                try 
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSchemes, _data,_reply, 0);
                    _reply.readException();
                    // createTypedArray rebuilds the array with SchemeItem.CREATOR and returns null
                    // when the Stub wrote a null array.
                    _result = _reply.createTypedArray(SchemeItem.CREATOR);
                }
                finally 
                {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public SchemeItem[] getRemovedSchemes() throws RemoteException 
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SchemeItem[] _result;
                try 
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRemovedSchemes,
                            _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArray(SchemeItem.CREATOR);
                }
                finally 
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public SchemeItem[] getNotRemovedSchemes() throws RemoteException 
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SchemeItem[] _result;
                try 
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getNotRemovedSchemes, _data,
                            _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArray(SchemeItem.CREATOR);
                }
                finally 
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public SchemeItem[] getActiveSchemes() throws RemoteException 
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SchemeItem[] _result;
                try 
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getActiveSchemes, _data,_reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArray(SchemeItem.CREATOR);
                }
                finally 
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public SchemeItem getSchemeById(long schemeId) throws RemoteException 
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SchemeItem _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The id is written after the token, matching the Stub's single readLong.
                    _data.writeLong(schemeId);
                    mRemote.transact(Stub.TRANSACTION_getSchemeById, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag written by the Stub; 0 means the implementation
                    // returned null, so null is returned here too.
                    if ((0 != _reply.readInt())) 
                    {
                        _result = SchemeItem.CREATOR.createFromParcel(_reply);
                    } 
                    else
                    {
                        _result = null;
                    }
                }
                finally 
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long addScheme(SchemeItem item) throws RemoteException 
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try 
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The item is written with flags 0, unlike the return-value flag the Stub
                    // uses, and a null item is sent as a single 0.
                    if ((item != null)) 
                    {
                        _data.writeInt(1);
                        item.writeToParcel(_data, 0);
                    } 
                    else
                    {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_addScheme, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException, in the same position where the Stub wrote the
                    // new id.
                    _result = _reply.readLong();
                }
                finally 
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setSchemeItemState(long schemeID, int state) throws RemoteException 
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try 
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The order must match the Stub's reads: id first, then state.
                    _data.writeLong(schemeID);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_setSchemeItemState, _data, _reply, 0);
                    _reply.readException();
                }
                finally 
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateScheme(SchemeItem aSchemeItem) throws RemoteException 
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try 
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same presence flag as addScheme, so the Stub can rebuild the item or pass
                    // null.
                    if ((aSchemeItem != null)) 
                    {
                        _data.writeInt(1);
                        aSchemeItem.writeToParcel(_data, 0);
                    } 
                    else
                    {
                        _data.writeInt(0);
                    }                    
                    mRemote.transact(Stub.TRANSACTION_updateScheme, _data, _reply, 0);
                    _reply.readException();                  
                }
                finally 
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void deleteScheme(long id) throws RemoteException 
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try 
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // id is the only argument; the call returns nothing but still waits for the
                    // reply, so remote exceptions reach the caller.
                    _data.writeLong(id);
                    mRemote.transact(Stub.TRANSACTION_deleteScheme, _data, _reply,0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

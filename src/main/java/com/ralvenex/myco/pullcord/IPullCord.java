/*
 * Defines a Binder interface for asking a service whether the pull-cord is attached. On the
 * caller's side, Stub.asInterface turns a binder into either the same-process object or a Proxy.
 * The Proxy writes the interface token, sends TRANSACTION_isAttached and reads back a status
 * marker and an int. On the service side, Stub.onTransact checks that token, calls isAttached()
 * and replies in the same order. Default answers false and has no binder.
 */
package com.ralvenex.myco.pullcord;

import android.os.RemoteException;

public interface IPullCord extends android.os.IInterface
{
  /**
   * The proxy writes this string as the interface token and the stub enforces it, so both sides
   * must use the same value.
   */
  public static final java.lang.String DESCRIPTOR = "com.ralvenex.myco.pullcord.IPullCord";
  /** Default implementation for IPullCord. */
  public static class Default implements IPullCord
  {
    @Override public boolean isAttached() throws RemoteException
    {
      return false;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IPullCord
  {
    /** Construct the stub and attach it to the interface. */
    public Stub()
    {
      // Registering this object under DESCRIPTOR lets queryLocalInterface return it within the
      // same process, so asInterface can skip the proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.ralvenex.myco.pullcord.IPullCord interface,
     * generating a proxy if needed.
     */
    public static IPullCord asInterface(android.os.IBinder obj)
    {
      // A null binder, such as one from a connection that has not been made, yields null instead
      // of a proxy.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IPullCord))) {
        return ((IPullCord)iin);
      }
      // Any binder without a matching local interface is wrapped in a new Proxy, so each such call
      // creates a separate proxy object.
      return new IPullCord.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // Only codes in the user call range carry an interface token, so system codes such as
      // INTERFACE_TRANSACTION skip the check.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
      }
      switch (code)
      {
        case TRANSACTION_isAttached:
        {
          // The boolean travels as an int: 1 for true and 0 for false. The proxy reads any nonzero
          // value as true.
          boolean _result = this.isAttached();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        default:
        {
          // Unrecognised codes go to Binder.onTransact, which handles the remaining system
          // transactions.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    public static class Proxy implements IPullCord
    {
      private android.os.IBinder mRemote;
      public Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public boolean isAttached() throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          // The token must be written first, because the stub's enforceInterface reads it before
          // anything else.
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_isAttached, _data, _reply, 0);
          // This rethrows any exception the service side recorded. On success it consumes the
          // marker written by writeNoException, so that the next readInt gets the result.
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          // The parcels are recycled even when transact or readException throws. In that case the
          // exception propagates and _result is never returned.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Proxy and stub both use this code, which is offset 0 from FIRST_CALL_TRANSACTION.
     */
    static final int TRANSACTION_isAttached = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public boolean isAttached() throws RemoteException;
}

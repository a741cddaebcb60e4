/*
 * Defines a Binder interface with one call, onSupervisionStarted, which carries no arguments and
 * returns no value. The Proxy writes the interface token and sends
 * TRANSACTION_onSupervisionStarted, then waits for a reply with flags 0. Stub.onTransact checks
 * the token, runs the method and writes only a no-exception marker. Stub.asInterface returns the
 * same-process implementation when one exists, and otherwise returns a Proxy.
 */
package com.ralvenex.myco.supervision;

import android.os.RemoteException;

public interface ISupervisee extends android.os.IInterface
{
  /**
   * Written as the interface token by the proxy and enforced by the stub, so the two must agree.
   */
  public static final java.lang.String DESCRIPTOR = "com.ralvenex.myco.supervision.ISupervisee";
  /** Default implementation for ISupervisee. */
  public static class Default implements ISupervisee
  {
    @Override public void onSupervisionStarted() throws RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements ISupervisee
  {
    /** Construct the stub and attach it to the interface. */
    public Stub()
    {
      // Registering under DESCRIPTOR makes queryLocalInterface return this object in the same
      // process, letting asInterface avoid a proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.ralvenex.myco.supervision.ISupervisee interface,
     * generating a proxy if needed.
     */
    public static ISupervisee asInterface(android.os.IBinder obj)
    {
      // A null binder maps to null rather than to a proxy.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof ISupervisee))) {
        return ((ISupervisee)iin);
      }
      // A binder from another process, or one exposing another descriptor, is wrapped in a new
      // Proxy on every call.
      return new ISupervisee.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // System transaction codes outside the user call range arrive without a token, so they are
      // not checked.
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
        case TRANSACTION_onSupervisionStarted:
        {
          // A reply is sent only after the method returns, which is why the proxy's synchronous
          // transact waits for it to finish.
          this.onSupervisionStarted();
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes that match neither case are left to Binder.onTransact.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    public static class Proxy implements ISupervisee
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
      @Override public void onSupervisionStarted() throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          // The token has to come first for the stub's enforceInterface to accept the call.
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_onSupervisionStarted, _data, _reply, 0);
          // This rethrows an exception recorded by the service side. Otherwise it only consumes
          // the success marker, since no result follows.
          _reply.readException();
        }
        finally {
          // The parcels are recycled even when transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * The code is FIRST_CALL_TRANSACTION plus 1. Proxy and stub both read this one constant, so
     * they stay in step.
     */
    static final int TRANSACTION_onSupervisionStarted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
  }
  public void onSupervisionStarted() throws RemoteException;
}

/*
 * Binder interface for one call, wakeUp(title, description, iconRes), used across processes. Stub
 * is the receiving side: it unpacks incoming parcels in onTransact and calls the implementation.
 * Proxy is the calling side: it packs the same fields in the same order and sends them with
 * transact. Both sides must agree on DESCRIPTOR and TRANSACTION_wakeUp.
 */
package com.lanlalix.call;

public interface GuardAidl extends android.os.IInterface {
  /**
   * Written as the interface token by Proxy and checked by enforceInterface in Stub, so both sides
   * must use the same string.
   */
  java.lang.String DESCRIPTOR = "com.lanlalix.call.GuardAidl";

  /**
   * Default implementation for GuardAidl.
   */
  public static class Default implements GuardAidl {
    /**
     * Does nothing, and asBinder returns null.
     */
    @Override
    public void wakeUp(java.lang.String title, java.lang.String description, int iconRes) throws android.os.RemoteException {
    }

    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }

  /**
   * Local-side IPC implementation stub class.
   */
  public static abstract class Stub extends android.os.Binder implements GuardAidl {
    /**
     * Construct the stub at attach it to the interface.
     */
    public Stub() {
      // Registering this lets queryLocalInterface hand back the object itself to callers in the
      // same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.lanlalix.call.GuardAidl interface, generating
     * a proxy if needed.
     */
    public static GuardAidl asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // In the same process the Stub is returned directly, so no parcel is built. Otherwise, and
      // whenever obj is not null, a Proxy wraps the binder.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof GuardAidl))) {
        return ((GuardAidl) iin);
      }
      return new GuardAidl.Stub.Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      java.lang.String descriptor = DESCRIPTOR;
      // Interface checks run only for application call codes; system codes such as
      // INTERFACE_TRANSACTION skip them.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(descriptor);
          return true;
        }
        // Reads title, description and iconRes in the order that Proxy.wakeUp wrote them.
        case TRANSACTION_wakeUp: {
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          this.wakeUp(_arg0, _arg1, _arg2);
          // Marks success, so the caller's readException returns normally.
          reply.writeNoException();
          return true;
        }
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    private static class Proxy implements GuardAidl {
      private android.os.IBinder remote;

      Proxy(android.os.IBinder remote) {
        this.remote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return remote;
      }

      public java.lang.String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void wakeUp(java.lang.String title, java.lang.String description, int iconRes) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          // The token must come first, because enforceInterface checks it before any argument is
          // read.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(title);
          _data.writeString(description);
          _data.writeInt(iconRes);
          // With flags 0 the call blocks until the reply arrives.
          remote.transact(Stub.TRANSACTION_wakeUp, _data, _reply, 0);
          // Rethrows on the caller's side any exception that the remote side wrote into the reply.
          _reply.readException();
        } finally {
          // Both parcels go back to the pool even if transact throws.
          _reply.recycle();
          _data.recycle();
        }
      }
    }

    static final int TRANSACTION_wakeUp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }

  public void wakeUp(java.lang.String title, java.lang.String description, int iconRes) throws android.os.RemoteException;
}

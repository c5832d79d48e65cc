/*
 * Declares a one-call binder interface for pushing a Bundle back to a registered listener, with
 * the same Stub and Proxy split as IRemoteService. The listener's process extends Stub and
 * implements onChanged. The other side holds a Proxy from Stub.asInterface, whose onChanged writes
 * the token and the Bundle, transacts with code 1 and waits for the reply. Code 1 is the only call
 * this Stub handles itself.
 */
package com.taltato.cardwidget;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface {
  void onChanged(Bundle bundle);
  
  public static abstract class Stub extends Binder implements IRemoteServiceCallback {
    public Stub() {
      attachInterface(this, "com.taltato.cardwidget.IRemoteServiceCallback");
    }
    
    public static IRemoteServiceCallback asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface("com.taltato.cardwidget.IRemoteServiceCallback");
      // A callback object from the same process comes back as itself, so onChanged runs directly
      // on the calling thread without a transaction.
      return (iInterface != null && iInterface instanceof IRemoteServiceCallback) ? (IRemoteServiceCallback)iInterface : new IRemoteServiceCallback.Stub.Proxy(binder);
    }
    
    @Override
    public IBinder asBinder() {
      return this;
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
        data.enforceInterface("com.taltato.cardwidget.IRemoteServiceCallback"); 
      if (code == IBinder.INTERFACE_TRANSACTION) {
        reply.writeString("com.taltato.cardwidget.IRemoteServiceCallback");
        return true;
      } 
      // Any code other than 1 or the interface query goes to Binder's default handling; code 1
      // reads the Bundle, which may be null, calls onChanged and reports no exception.
      if (code != 1)
        return super.onTransact(code, data, reply, flags); 
      Bundle bundle = (Bundle)ParcelHelper.readNullableParcelable(data, Bundle.CREATOR);
      onChanged(bundle);
      reply.writeNoException();
      return true;
    }
    
    private static class Proxy implements IRemoteServiceCallback {
      private IBinder mRemote;
      
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      @Override
      public void onChanged(Bundle bundle) {
        try {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            data.writeInterfaceToken("com.taltato.cardwidget.IRemoteServiceCallback");
            ParcelHelper.writeNullableParcelable(data, bundle, 0);
            // Flag 0 makes this a two-way call, so the caller blocks until the listener's
            // onChanged returns or the transaction fails.
            this.mRemote.transact(1, data, reply, 0);
            reply.readException();
          } finally {
            reply.recycle();
            data.recycle();
          } 
        } catch (Throwable throwable) {
          // onChanged declares no exception, so a RemoteException from transact is rethrown as is
          // instead of being declared or wrapped.
          throw sneakyThrow(throwable);
        } 
      }
      
      // Rethrows any throwable, including checked ones, without declaring it.
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }
  }
  
  public static abstract class ParcelHelper {
    static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
      return readNullableParcelableImpl(parcel, creator);
    }
    
    static void writeNullableParcelable(Parcel parcel, Parcelable parcelable, int flags) {
      writeNullableParcelableImpl(parcel, parcelable, flags);
    }
    
    private static Object readNullableParcelableImpl(Parcel parcel, Parcelable.Creator creator) {
      return (parcel.readInt() != 0) ? creator.createFromParcel(parcel) : null;
    }
    
    private static void writeNullableParcelableImpl(Parcel parcel, Parcelable parcelable, int flags) {
      if (parcelable != null) {
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, flags);
      } else {
        parcel.writeInt(0);
      } 
    }
  }
}

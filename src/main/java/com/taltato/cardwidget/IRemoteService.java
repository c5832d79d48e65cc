/*
 * Declares a binder interface with three calls, together with both ends of its transport. A caller
 * wraps a remote IBinder with Stub.asInterface and gets a Proxy. The Proxy's methods write the
 * interface token and arguments into a Parcel, call transact with code 1, 2 or 3, then read any
 * exception and the result from the reply. On the serving side, a subclass of Stub implements the
 * three methods, and onTransact checks the token, reads the same layout and dispatches by code.
 * Callbacks cross as binders, and Bundles cross as a presence flag plus contents through
 * ParcelHelper.
 */
package com.taltato.cardwidget;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {
  boolean registerCallback(IRemoteServiceCallback callback);
  
  boolean unregisterCallback(IRemoteServiceCallback callback) throws RemoteException;
  
  Bundle callRemoteService(Bundle bundle) throws RemoteException;
  
  public static abstract class Stub extends Binder implements IRemoteService {
    public Stub() {
      attachInterface(this, "com.taltato.cardwidget.IRemoteService");
    }
    
    /**
     * Null gives null. A binder from this process that already implements the interface is
     * returned as is, so its calls skip parceling. Anything else is wrapped in a new Proxy on each
     * call.
     */
    public static IRemoteService asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface("com.taltato.cardwidget.IRemoteService");
      return (iInterface != null && iInterface instanceof IRemoteService) ? (IRemoteService)iInterface : new IRemoteService.Stub.Proxy(binder);
    }
    
    @Override
    public IBinder asBinder() {
      return this;
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only user transaction codes carry a token; enforceInterface throws when the token differs,
      // so a client built for another interface fails before any argument is read.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
        data.enforceInterface("com.taltato.cardwidget.IRemoteService"); 
      if (code == IBinder.INTERFACE_TRANSACTION) {
        reply.writeString("com.taltato.cardwidget.IRemoteService");
        return true;
      } 
      // Codes 1, 2 and 3 map to registerCallback, unregisterCallback and callRemoteService and
      // must match the codes each Proxy method passes to transact; other codes go to Binder's
      // default handling.
      if (code != 1) {
        if (code != 2) {
          if (code != 3)
            return super.onTransact(code, data, reply, flags); 
          Bundle request = (Bundle)ParcelHelper.readNullableParcelable(data, Bundle.CREATOR);
          Bundle result = callRemoteService(request);
          reply.writeNoException();
          ParcelHelper.writeNullableParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
          boolean unregistered = unregisterCallback(IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          // The boolean crosses as int 1 or 0, and the Proxy turns it back into a boolean with
          // readInt() != 0.
          reply.writeInt(unregistered ? 1 : 0);
        } 
      } else {
        IRemoteServiceCallback iRemoteServiceCallback = IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
        boolean registered = registerCallback(iRemoteServiceCallback);
        reply.writeNoException();
        reply.writeInt(registered ? 1 : 0);
      } 
      return true;
    }
    
    private static class Proxy implements IRemoteService {
      private IBinder mRemote;
      
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      @Override
      public boolean registerCallback(IRemoteServiceCallback callback) {
        try {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            data.writeInterfaceToken("com.taltato.cardwidget.IRemoteService");
            data.writeStrongInterface(callback);
            this.mRemote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
          } finally {
            reply.recycle();
            data.recycle();
          } 
        } catch (Throwable throwable) {
          // registerCallback declares no RemoteException, so this rethrows whatever transact or
          // readException threw, checked or not, unchanged rather than wrapping it.
          throw sneakyThrow(throwable);
        } 
      }
      
      @Override
      public boolean unregisterCallback(IRemoteServiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.taltato.cardwidget.IRemoteService");
          data.writeStrongInterface(callback);
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      @Override
      public Bundle callRemoteService(Bundle bundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.taltato.cardwidget.IRemoteService");
          ParcelHelper.writeNullableParcelable(data, bundle, 0);
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          return (Bundle)ParcelHelper.readNullableParcelable(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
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
      // The leading int is a presence flag: 0 means null and nothing follows, and any other value
      // means the object's own data follows. writeNullableParcelableImpl writes 1 or 0 to match,
      // so a null Bundle costs a single int.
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

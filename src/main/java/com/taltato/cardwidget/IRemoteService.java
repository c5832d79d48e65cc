package com.taltato.cardwidget;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder contract. The descriptor string in every call here must be identical on the proxy and
 * stub sides, or enforceInterface rejects the call.
 */
public interface IRemoteService extends IInterface {
  /**
   * Declares no RemoteException, yet the proxy rethrows a failed transaction's exception
   * unchecked, so callers get it without a compile-time warning.
   */
  boolean registerCallback(IRemoteServiceCallback paramIRemoteServiceCallback);
  
  boolean unregisterCallback(IRemoteServiceCallback paramIRemoteServiceCallback) throws RemoteException;
  
  Bundle callRemoteService(Bundle paramBundle) throws RemoteException;
  
  /**
   * Server side: subclass and implement the three methods. Transaction codes 1, 2 and 3 map to
   * register, unregister and callRemoteService and must match those sent by Proxy.
   */
  public static abstract class Stub extends Binder implements IRemoteService {
    public Stub() {
      attachInterface(this, "com.taltato.cardwidget.IRemoteService");
    }
    
    /**
     * Returns null for a null binder, the local object when the binder lives in this process,
     * otherwise a Proxy that marshals each call.
     */
    public static IRemoteService asInterface(IBinder param1IBinder) {
      if (param1IBinder == null)
        return null; 
      IInterface iInterface = param1IBinder.queryLocalInterface("com.taltato.cardwidget.IRemoteService");
      return (iInterface != null && iInterface instanceof IRemoteService) ? (IRemoteService)iInterface : new IRemoteService.Stub.Proxy(param1IBinder);
    }
    
    @Override
    public IBinder asBinder() {
      return this;
    }
    
    @Override
    public boolean onTransact(int param1Int1, Parcel param1Parcel1, Parcel param1Parcel2, int param1Int2) throws RemoteException {
      // Codes 1 to 16777215 are the user call range (FIRST_CALL_TRANSACTION to
      // LAST_CALL_TRANSACTION); only these carry an interface token to check.
      if (param1Int1 >= 1 && param1Int1 <= 16777215)
        param1Parcel1.enforceInterface("com.taltato.cardwidget.IRemoteService"); 
      // IBinder.INTERFACE_TRANSACTION answers a descriptor query without a token check.
      if (param1Int1 == 1598968902) {
        param1Parcel2.writeString("com.taltato.cardwidget.IRemoteService");
        return true;
      } 
      if (param1Int1 != 1) {
        if (param1Int1 != 2) {
          if (param1Int1 != 3)
            return super.onTransact(param1Int1, param1Parcel1, param1Parcel2, param1Int2); 
          Bundle bundle1 = (Bundle)ParcelHelper.readNullableParcelable(param1Parcel1, Bundle.CREATOR);
          Bundle bundle = callRemoteService(bundle1);
          // writeNoException must precede any result, because the proxy calls readException before
          // reading the value.
          param1Parcel2.writeNoException();
          // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the Bundle as a return
          // value.
          ParcelHelper.writeNullableParcelable(param1Parcel2, bundle, 1);
        } else {
          boolean bool4 = unregisterCallback(IRemoteServiceCallback.Stub.asInterface(param1Parcel1.readStrongBinder()));
          param1Parcel2.writeNoException();
          param1Parcel2.writeInt(bool4 ? 1 : 0);
        } 
      } else {
        IRemoteServiceCallback iRemoteServiceCallback = IRemoteServiceCallback.Stub.asInterface(param1Parcel1.readStrongBinder());
        boolean bool1 = registerCallback(iRemoteServiceCallback);
        param1Parcel2.writeNoException();
        param1Parcel2.writeInt(bool1 ? 1 : 0);
      } 
      return true;
    }
    
    private static class Proxy implements IRemoteService {
      private IBinder mRemote;
      
      Proxy(IBinder param2IBinder) {
        this.mRemote = param2IBinder;
      }
      
      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      @Override
      public boolean registerCallback(IRemoteServiceCallback param2IRemoteServiceCallback) {
        try {
          Parcel parcel1 = Parcel.obtain();
          Parcel parcel2 = Parcel.obtain();
          try {
            parcel1.writeInterfaceToken("com.taltato.cardwidget.IRemoteService");
            parcel1.writeStrongInterface(param2IRemoteServiceCallback);
            // Flag 0 makes the call synchronous; it blocks until the service replies.
            this.mRemote.transact(1, parcel1, parcel2, 0);
            parcel2.readException();
            return parcel2.readInt() != 0;
          } finally {
            parcel2.recycle();
            parcel1.recycle();
          } 
        } catch (Throwable throwable) {
          throw sneakyThrow(throwable);
        } 
      }
      
      @Override
      public boolean unregisterCallback(IRemoteServiceCallback param2IRemoteServiceCallback) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.taltato.cardwidget.IRemoteService");
          parcel1.writeStrongInterface(param2IRemoteServiceCallback);
          this.mRemote.transact(2, parcel1, parcel2, 0);
          parcel2.readException();
          return parcel2.readInt() != 0;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      @Override
      public Bundle callRemoteService(Bundle param2Bundle) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.taltato.cardwidget.IRemoteService");
          ParcelHelper.writeNullableParcelable(parcel1, param2Bundle, 0);
          this.mRemote.transact(3, parcel1, parcel2, 0);
          parcel2.readException();
          return (Bundle)ParcelHelper.readNullableParcelable(parcel2, Bundle.CREATOR);
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      // Rethrows any throwable, including checked ones, without declaring it.
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }
  }
  
  /**
   * Nullable encoding: an int 1 followed by the object, or a lone int 0 for null. Writer and
   * reader must use the same form.
   */
  public static abstract class ParcelHelper {
    static Object readNullableParcelable(Parcel param1Parcel, Parcelable.Creator param1Creator) {
      return readNullableParcelableImpl(param1Parcel, param1Creator);
    }
    
    static void writeNullableParcelable(Parcel param1Parcel, Parcelable param1Parcelable, int param1Int) {
      writeNullableParcelableImpl(param1Parcel, param1Parcelable, param1Int);
    }
    
    private static Object readNullableParcelableImpl(Parcel param1Parcel, Parcelable.Creator param1Creator) {
      return (param1Parcel.readInt() != 0) ? param1Creator.createFromParcel(param1Parcel) : null;
    }
    
    private static void writeNullableParcelableImpl(Parcel param1Parcel, Parcelable param1Parcelable, int param1Int) {
      if (param1Parcelable != null) {
        param1Parcel.writeInt(1);
        param1Parcelable.writeToParcel(param1Parcel, param1Int);
      } else {
        param1Parcel.writeInt(0);
      } 
    }
  }
}

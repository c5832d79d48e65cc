package com.taltato.cardwidget;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Callback the service invokes. Its descriptor must match on both ends.
 */
public interface IRemoteServiceCallback extends IInterface {
  /**
   * Declares no RemoteException; the proxy rethrows transport failures unchecked.
   */
  void onChanged(Bundle paramBundle);
  
  public static abstract class Stub extends Binder implements IRemoteServiceCallback {
    public Stub() {
      attachInterface(this, "com.taltato.cardwidget.IRemoteServiceCallback");
    }
    
    public static IRemoteServiceCallback asInterface(IBinder param1IBinder) {
      if (param1IBinder == null)
        return null; 
      IInterface iInterface = param1IBinder.queryLocalInterface("com.taltato.cardwidget.IRemoteServiceCallback");
      return (iInterface != null && iInterface instanceof IRemoteServiceCallback) ? (IRemoteServiceCallback)iInterface : new IRemoteServiceCallback.Stub.Proxy(param1IBinder);
    }
    
    @Override
    public IBinder asBinder() {
      return this;
    }
    
    @Override
    public boolean onTransact(int param1Int1, Parcel param1Parcel1, Parcel param1Parcel2, int param1Int2) throws RemoteException {
      // Only codes in the user call range carry an interface token to check.
      if (param1Int1 >= 1 && param1Int1 <= 16777215)
        param1Parcel1.enforceInterface("com.taltato.cardwidget.IRemoteServiceCallback"); 
      // IBinder.INTERFACE_TRANSACTION replies with the descriptor.
      if (param1Int1 == 1598968902) {
        param1Parcel2.writeString("com.taltato.cardwidget.IRemoteServiceCallback");
        return true;
      } 
      // onChanged is the only method, code 1; other codes go to Binder's default handling.
      if (param1Int1 != 1)
        return super.onTransact(param1Int1, param1Parcel1, param1Parcel2, param1Int2); 
      Bundle bundle = (Bundle)ParcelHelper.readNullableParcelable(param1Parcel1, Bundle.CREATOR);
      onChanged(bundle);
      // Written even though onChanged returns nothing, so the proxy's readException sees either
      // success or a propagated exception.
      param1Parcel2.writeNoException();
      return true;
    }
    
    private static class Proxy implements IRemoteServiceCallback {
      private IBinder mRemote;
      
      Proxy(IBinder param2IBinder) {
        this.mRemote = param2IBinder;
      }
      
      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      @Override
      public void onChanged(Bundle param2Bundle) {
        try {
          Parcel parcel1 = Parcel.obtain();
          Parcel parcel2 = Parcel.obtain();
          try {
            parcel1.writeInterfaceToken("com.taltato.cardwidget.IRemoteServiceCallback");
            ParcelHelper.writeNullableParcelable(parcel1, param2Bundle, 0);
            // Flag 0 makes this a two-way call: the caller blocks until onChanged has returned on
            // the other side.
            this.mRemote.transact(1, parcel1, parcel2, 0);
            parcel2.readException();
          } finally {
            parcel2.recycle();
            parcel1.recycle();
          } 
        } catch (Throwable throwable) {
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
  
  /**
   * Same null-marker encoding as the service interface: int 1 plus the object, or int 0 for null.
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

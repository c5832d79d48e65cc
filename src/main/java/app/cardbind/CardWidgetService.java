/*
 * Defines the binder interface of the card host's service, with its local and remote sides.
 * Stub.asInterface turns an IBinder into this interface. Calls on a remote binder go through
 * Proxy, which writes the interface token and the arguments into a Parcel, transacts with the
 * method's code, and reads the reply. Stub.onTransact checks the token, reads the arguments in the
 * same order, calls the implementation and writes the result back. _Parcel encodes nullable
 * parcelables with a presence flag. Proxy and Stub must agree on each method's code and argument
 * order.
 */
package app.cardbind;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.taltato.cardservice.BaseShareImageInfo;
import com.taltato.cardservice.BrareFenInfo;
import com.taltato.cardservice.CardWidgetMetaInfo;
import com.taltato.cardservice.CardWidgetViewInfo;
import com.taltato.cardservice.UserInfo;
import com.taltato.cardservice.bean.AccountInfo;
import com.taltato.cardservice.bean.StickerResourceInfo;
import java.util.List;

/**
 * Binder interface of the card host's bound service (action com.taltato.cardservice.BIND_SERVICE),
 * in the form the aidl tool generates.
 */
public interface CardWidgetService extends IInterface {
  /**
   * Every proxy call writes this string as the interface token, and onTransact checks it. Both
   * sides must use the same string, or enforceInterface rejects the call.
   */
  String DESCRIPTOR = "app.cardbind.CardWidgetService";

  /** Version of the service protocol; FeatureGate compares it with each API's minimum. */
  int getServiceVersion() throws RemoteException;

  int[] getAppWidgetIds(ComponentName provider) throws RemoteException;

  /**
   * Null when the service returns no Bundle for the id. The presence flag carries that case.
   */
  Bundle getWidgetBundle(int widgetId) throws RemoteException;

  CardWidgetViewInfo getCardWidgetViewInfo(int widgetId) throws RemoteException;

  CardWidgetMetaInfo getCardWidgetMetaInfo(int widgetId) throws RemoteException;

  /**
   * Returns nothing, but the proxy still waits for the reply and rethrows any exception the
   * service reported.
   */
  void updateWidgetState(int widgetId, boolean state) throws RemoteException;

  void removeWidget(int widgetId) throws RemoteException;

  void clearAllWidgets() throws RemoteException;

  boolean isThemeColorModeEnabled() throws RemoteException;

  AccountInfo getAccountInfo(String packageName) throws RemoteException;

  UserInfo getUserInfo(String userId, String packageName) throws RemoteException;

  BrareFenInfo getBrareFenInfo(int widgetId) throws RemoteException;

  BaseShareImageInfo getShareImageInfo(String shareId) throws RemoteException;

  Uri getStickerUri(String stickerCode) throws RemoteException;

  boolean hasShare(String shareId) throws RemoteException;

  /**
   * Any of the three strings may be null, since writeString and readString carry null as a
   * distinct value.
   */
  Uri createShareUri(String creator, String receiver, String packageName) throws RemoteException;

  /** The stickers the host offers, each a code and the URI of its image. */
  List<StickerResourceInfo> getWidgetList() throws RemoteException;

  public static abstract class Stub extends Binder implements CardWidgetService {
    /**
     * Codes run consecutively from FIRST_CALL_TRANSACTION in the order listed. The host and its
     * clients must use the same numbers, so inserting a method in the middle shifts every later
     * code.
     */
    static final int TRANSACTION_getServiceVersion = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_getAppWidgetIds = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_getWidgetBundle = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_getCardWidgetViewInfo = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_getCardWidgetMetaInfo = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_updateWidgetState = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_removeWidget = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_clearAllWidgets = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_isThemeColorModeEnabled = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_getAccountInfo = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_getUserInfo = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_getBrareFenInfo = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_getShareImageInfo = IBinder.FIRST_CALL_TRANSACTION + 12;
    static final int TRANSACTION_getStickerUri = IBinder.FIRST_CALL_TRANSACTION + 13;
    static final int TRANSACTION_hasShare = IBinder.FIRST_CALL_TRANSACTION + 14;
    static final int TRANSACTION_createShareUri = IBinder.FIRST_CALL_TRANSACTION + 15;
    /**
     * The last code, FIRST_CALL_TRANSACTION + 16, is far below LAST_CALL_TRANSACTION, so every
     * code here passes the token check in onTransact.
     */
    static final int TRANSACTION_getWidgetList = IBinder.FIRST_CALL_TRANSACTION + 16;

    public Stub() {
      // Registers this object under DESCRIPTOR. In the same process, asInterface then finds it
      // through queryLocalInterface and skips parceling.
      attachInterface(this, DESCRIPTOR);
    }

    /** The local object when the binder lives in this process, otherwise a proxy over it. */
    public static CardWidgetService asInterface(IBinder obj) {
      // A null binder gives a null interface rather than a proxy.
      if (obj == null) {
        return null;
      }
      // Non-null only for a binder in this process that is attached under the same descriptor. For
      // a remote binder this is null, and a Proxy wraps it.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof CardWidgetService) {
        return (CardWidgetService) iin;
      }
      // The Proxy holds only the binder. Each method call builds fresh parcels.
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      // A stub is its own binder, while a proxy returns the remote one.
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only method calls carry the interface token. System codes such as INTERFACE_TRANSACTION
      // carry none, so they skip the check.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        case IBinder.INTERFACE_TRANSACTION:
          // Answers the interface-descriptor query with DESCRIPTOR.
          reply.writeString(DESCRIPTOR);
          return true;
        // Each case reads its arguments, calls the implementation on this stub, and writes the
        // no-exception header before any result, so the proxy's readException finds the header
        // first. An exception from the implementation leaves onTransact before that header is
        // written.
        case TRANSACTION_getServiceVersion: {
          int result = getServiceVersion();
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_getAppWidgetIds: {
          // Arguments are read in the order Proxy wrote them: here a presence flag, then the
          // ComponentName.
          ComponentName provider = _Parcel.readTypedObject(data, ComponentName.CREATOR);
          int[] result = getAppWidgetIds(provider);
          reply.writeNoException();
          reply.writeIntArray(result);
          // Returning true tells Binder the code was handled.
          return true;
        }
        case TRANSACTION_getWidgetBundle: {
          Bundle result = getWidgetBundle(data.readInt());
          reply.writeNoException();
          // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value, which lets it
          // release resources it holds once written.
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getCardWidgetViewInfo: {
          CardWidgetViewInfo result = getCardWidgetViewInfo(data.readInt());
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getCardWidgetMetaInfo: {
          CardWidgetMetaInfo result = getCardWidgetMetaInfo(data.readInt());
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_updateWidgetState: {
          int widgetId = data.readInt();
          // Booleans travel as an int, so any non-zero value reads as true.
          boolean state = data.readInt() != 0;
          updateWidgetState(widgetId, state);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_removeWidget: {
          // removeWidget returns nothing, so the reply carries only the header.
          removeWidget(data.readInt());
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_clearAllWidgets: {
          clearAllWidgets();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isThemeColorModeEnabled: {
          boolean result = isThemeColorModeEnabled();
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
          return true;
        }
        case TRANSACTION_getAccountInfo: {
          AccountInfo result = getAccountInfo(data.readString());
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getUserInfo: {
          String userId = data.readString();
          String packageName = data.readString();
          UserInfo result = getUserInfo(userId, packageName);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getBrareFenInfo: {
          BrareFenInfo result = getBrareFenInfo(data.readInt());
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getShareImageInfo: {
          BaseShareImageInfo result = getShareImageInfo(data.readString());
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getStickerUri: {
          Uri result = getStickerUri(data.readString());
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_hasShare: {
          boolean result = hasShare(data.readString());
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
          return true;
        }
        case TRANSACTION_createShareUri: {
          String creator = data.readString();
          String receiver = data.readString();
          String packageName = data.readString();
          Uri result = createShareUri(creator, receiver, packageName);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getWidgetList: {
          List<StickerResourceInfo> result = getWidgetList();
          reply.writeNoException();
          // writeTypedList writes the size and then each element, writing a null list as size -1.
          // The proxy's createTypedArrayList reads this back and gives null for -1.
          reply.writeTypedList(result);
          return true;
        }
        default:
          // Codes outside this interface go to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements CardWidgetService {
      /**
       * The remote service's binder, on which every call transacts.
       */
      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      /** Sends one call and returns the reply, which the caller reads and recycles. */
      private Parcel call(int code, Parcel data) throws RemoteException {
        // The reply is returned unrecycled for the caller to read. It is recycled here only when
        // the transaction or readException throws.
        Parcel reply = Parcel.obtain();
        try {
          // Flags 0 makes this a two-way call that blocks until the service replies.
          mRemote.transact(code, data, reply, 0);
          // Rethrows an exception the service wrote in place of the no-exception header.
          reply.readException();
        } catch (RemoteException | RuntimeException e) {
          reply.recycle();
          throw e;
        } finally {
          // data is recycled whether or not the call succeeds, so callers must not touch it after
          // call.
          data.recycle();
        }
        return reply;
      }

      private static Parcel obtainData() {
        Parcel data = Parcel.obtain();
        // Every request starts with the interface token that onTransact checks.
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
      }

      @Override
      public int getServiceVersion() throws RemoteException {
        Parcel reply = call(Stub.TRANSACTION_getServiceVersion, obtainData());
        try {
          // The int follows the header that call has already consumed.
          return reply.readInt();
        } finally {
          reply.recycle();
        }
      }

      @Override
      public int[] getAppWidgetIds(ComponentName provider) throws RemoteException {
        Parcel data = obtainData();
        // Flags 0 marks an argument rather than a return value.
        _Parcel.writeTypedObject(data, provider, 0);
        Parcel reply = call(Stub.TRANSACTION_getAppWidgetIds, data);
        try {
          // Reads the length and elements written by writeIntArray. A length of -1 gives null.
          return reply.createIntArray();
        } finally {
          reply.recycle();
        }
      }

      @Override
      public Bundle getWidgetBundle(int widgetId) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(widgetId);
        Parcel reply = call(Stub.TRANSACTION_getWidgetBundle, data);
        try {
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
        }
      }

      @Override
      public CardWidgetViewInfo getCardWidgetViewInfo(int widgetId) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(widgetId);
        Parcel reply = call(Stub.TRANSACTION_getCardWidgetViewInfo, data);
        try {
          return _Parcel.readTypedObject(reply, CardWidgetViewInfo.CREATOR);
        } finally {
          reply.recycle();
        }
      }

      @Override
      public CardWidgetMetaInfo getCardWidgetMetaInfo(int widgetId) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(widgetId);
        Parcel reply = call(Stub.TRANSACTION_getCardWidgetMetaInfo, data);
        try {
          return _Parcel.readTypedObject(reply, CardWidgetMetaInfo.CREATOR);
        } finally {
          reply.recycle();
        }
      }

      @Override
      public void updateWidgetState(int widgetId, boolean state) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(widgetId);
        data.writeInt(state ? 1 : 0);
        call(Stub.TRANSACTION_updateWidgetState, data).recycle();
      }

      @Override
      public void removeWidget(int widgetId) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(widgetId);
        call(Stub.TRANSACTION_removeWidget, data).recycle();
      }

      @Override
      public void clearAllWidgets() throws RemoteException {
        call(Stub.TRANSACTION_clearAllWidgets, obtainData()).recycle();
      }

      @Override
      public boolean isThemeColorModeEnabled() throws RemoteException {
        Parcel reply = call(Stub.TRANSACTION_isThemeColorModeEnabled, obtainData());
        try {
          // Any non-zero int reads as true, matching the 1 or 0 that onTransact writes.
          return reply.readInt() != 0;
        } finally {
          reply.recycle();
        }
      }

      @Override
      public AccountInfo getAccountInfo(String packageName) throws RemoteException {
        Parcel data = obtainData();
        data.writeString(packageName);
        Parcel reply = call(Stub.TRANSACTION_getAccountInfo, data);
        try {
          // The reply holds a presence flag and then the object. A 0 flag gives null without
          // calling the creator.
          return _Parcel.readTypedObject(reply, AccountInfo.CREATOR);
        } finally {
          reply.recycle();
        }
      }

      @Override
      public UserInfo getUserInfo(String userId, String packageName) throws RemoteException {
        Parcel data = obtainData();
        // userId and packageName are written in the order onTransact reads them. Swapping the
        // order on either side would swap the values.
        data.writeString(userId);
        data.writeString(packageName);
        Parcel reply = call(Stub.TRANSACTION_getUserInfo, data);
        try {
          return _Parcel.readTypedObject(reply, UserInfo.CREATOR);
        } finally {
          reply.recycle();
        }
      }

      @Override
      public BrareFenInfo getBrareFenInfo(int widgetId) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(widgetId);
        Parcel reply = call(Stub.TRANSACTION_getBrareFenInfo, data);
        try {
          return _Parcel.readTypedObject(reply, BrareFenInfo.CREATOR);
        } finally {
          reply.recycle();
        }
      }

      @Override
      public BaseShareImageInfo getShareImageInfo(String shareId) throws RemoteException {
        Parcel data = obtainData();
        data.writeString(shareId);
        Parcel reply = call(Stub.TRANSACTION_getShareImageInfo, data);
        try {
          return _Parcel.readTypedObject(reply, BaseShareImageInfo.CREATOR);
        } finally {
          reply.recycle();
        }
      }

      @Override
      public Uri getStickerUri(String stickerCode) throws RemoteException {
        Parcel data = obtainData();
        data.writeString(stickerCode);
        Parcel reply = call(Stub.TRANSACTION_getStickerUri, data);
        try {
          // The Uri goes through its own CREATOR after the presence flag.
          return _Parcel.readTypedObject(reply, Uri.CREATOR);
        } finally {
          reply.recycle();
        }
      }

      @Override
      public boolean hasShare(String shareId) throws RemoteException {
        Parcel data = obtainData();
        data.writeString(shareId);
        Parcel reply = call(Stub.TRANSACTION_hasShare, data);
        try {
          return reply.readInt() != 0;
        } finally {
          reply.recycle();
        }
      }

      @Override
      public Uri createShareUri(String creator, String receiver, String packageName) throws RemoteException {
        Parcel data = obtainData();
        // Three strings whose order must match the reads in onTransact: creator, receiver, then
        // package name.
        data.writeString(creator);
        data.writeString(receiver);
        data.writeString(packageName);
        Parcel reply = call(Stub.TRANSACTION_createShareUri, data);
        try {
          return _Parcel.readTypedObject(reply, Uri.CREATOR);
        } finally {
          reply.recycle();
        }
      }

      @Override
      public List<StickerResourceInfo> getWidgetList() throws RemoteException {
        Parcel reply = call(Stub.TRANSACTION_getWidgetList, obtainData());
        try {
          // Builds a new ArrayList from the size and elements that writeTypedList wrote.
          return reply.createTypedArrayList(StickerResourceInfo.CREATOR);
        } finally {
          reply.recycle();
        }
      }
    }
  }

  /** Nullable parcelables travel as int 1 and the object, or int 0 for null. */
  class _Parcel {
    /**
     * Kept static on the interface so Stub and Proxy share one encoding.
     */
    static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
      // The flag is read before the object, so a value that writeTypedObject wrote as null comes
      // back as null without touching the creator.
      return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }

    static void writeTypedObject(Parcel parcel, Parcelable value, int flags) {
      if (value != null) {
        parcel.writeInt(1);
        // The flag goes first so that readTypedObject knows an object follows.
        value.writeToParcel(parcel, flags);
      } else {
        // Null writes only the 0 flag and no object body.
        parcel.writeInt(0);
      }
    }
  }
}

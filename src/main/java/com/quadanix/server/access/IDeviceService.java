package com.quadanix.server.access;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDeviceService extends IInterface {
    String DESCRIPTOR = "com.quadanix.server.access.IDeviceService";

    Bundle info() throws RemoteException;

    Bundle launch(String packageName) throws RemoteException;

    Bundle tap(int x, int y) throws RemoteException;

    Bundle swipe(int x1, int y1, int x2, int y2, int durationMs) throws RemoteException;

    Bundle key(int keyCode) throws RemoteException;

    Bundle capture(ParcelFileDescriptor output) throws RemoteException;

    Bundle snapshot(ParcelFileDescriptor output) throws RemoteException;

    Bundle install(ParcelFileDescriptor input, long size, String sourceSha256, String packageName, long versionCode) throws RemoteException;

    void destroy() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceService {
        public Stub() { attachInterface(this, DESCRIPTOR); }

        /**
         * Returns the local object when caller and service share a process, so calls skip
         * parceling; otherwise wraps the binder in a Proxy. A null binder gives null, not a Proxy.
         */
        public static IDeviceService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check guards against a local interface registered under the same
            // descriptor but of another type.
            if (iin != null && iin instanceof IDeviceService) return (IDeviceService) iin;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        /**
         * Codes start at FIRST_CALL_TRANSACTION + 1, not + 0, so FIRST_CALL_TRANSACTION itself is
         * never dispatched and falls to super.onTransact; renumbering any constant breaks callers
         * built against the old numbers.
         */
        static final int TRANSACTION_info = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_launch = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_tap = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_swipe = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_key = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_capture = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_snapshot = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_install = IBinder.FIRST_CALL_TRANSACTION + 8;
        /**
         * destroy uses a code near the top of the call range rather than the next in sequence, so
         * new methods can take FIRST_CALL_TRANSACTION + 9 onward without colliding; both ends of
         * this interface must agree on every code here.
         */
        static final int TRANSACTION_destroy = IBinder.LAST_CALL_TRANSACTION - 100;

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry an interface token; system codes such as
            // INTERFACE_TRANSACTION arrive without one, so enforcing on them would reject valid
            // queries.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Case order is free, but each case must read arguments in exactly the order the
            // matching Proxy method writes them, since a Parcel has no field names.
            switch (code) {
            case TRANSACTION_info: {
                Bundle _result = this.info();
                reply.writeNoException();
                // PARCELABLE_WRITE_RETURN_VALUE marks this as a return value, which lets
                // parcelables that own resources release them after writing; a null result is
                // written as a single 0.
                _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            case TRANSACTION_launch: {
                java.lang.String _arg0 = data.readString();
                Bundle _result = this.launch(_arg0);
                reply.writeNoException();
                _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            case TRANSACTION_tap: {
                int _arg0 = data.readInt();
                int _arg1 = data.readInt();
                Bundle _result = this.tap(_arg0, _arg1);
                reply.writeNoException();
                _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            case TRANSACTION_key: {
                int _arg0 = data.readInt();
                Bundle _result = this.key(_arg0);
                reply.writeNoException();
                _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            // Reads x1, y1, x2, y2, durationMs in that order; swapping any two reads shifts every
            // later value without an error.
            case TRANSACTION_swipe: {
                int _arg0 = data.readInt();
                int _arg1 = data.readInt();
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                int _arg4 = data.readInt();
                Bundle _result = this.swipe(_arg0, _arg1, _arg2, _arg3, _arg4);
                reply.writeNoException();
                _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            // The descriptor is read first behind a 0/1 presence flag, then size, sourceSha256,
            // packageName and versionCode; a null descriptor reaches install as null.
            case TRANSACTION_install: {
                // A missing descriptor yields null rather than failing the transaction, so the
                // implementation must handle a null input.
                ParcelFileDescriptor _arg0 = _Parcel.readTypedObject(data, ParcelFileDescriptor.CREATOR);
                long _arg1 = data.readLong();
                java.lang.String _arg2 = data.readString();
                java.lang.String _arg3 = data.readString();
                long _arg4 = data.readLong();
                Bundle _result = this.install(_arg0, _arg1, _arg2, _arg3, _arg4);
                reply.writeNoException();
                _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            case TRANSACTION_snapshot: {
                ParcelFileDescriptor _arg0 = _Parcel.readTypedObject(data, ParcelFileDescriptor.CREATOR);
                Bundle _result = this.snapshot(_arg0);
                reply.writeNoException();
                _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            case TRANSACTION_capture: {
                ParcelFileDescriptor _arg0 = _Parcel.readTypedObject(data, ParcelFileDescriptor.CREATOR);
                Bundle _result = this.capture(_arg0);
                reply.writeNoException();
                _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            // Writes no result after writeNoException, so the proxy must read nothing past
            // readException.
            case TRANSACTION_destroy: {
                this.destroy();
                reply.writeNoException();
                return true;
            }
            default: return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side for a remote binder; each method writes the token first, then arguments in
         * the order onTransact reads them.
         */
        private static class Proxy implements IDeviceService {
            private IBinder mRemote;
            Proxy(IBinder remote) { mRemote = remote; }
            @Override public IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override public Bundle info() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The returned flag is ignored; a failed remote call surfaces through
                    // readException or a RemoteException from transact instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_info, _data, _reply, 0);
                    // Rethrows an exception written by the service side before any result is read,
                    // so a failed call never returns a partial Bundle.
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public Bundle launch(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_launch, _data, _reply, 0);
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public Bundle tap(int x, int y) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_tap, _data, _reply, 0);
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public Bundle swipe(int x1, int y1, int x2, int y2, int durationMs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(x1);
                    _data.writeInt(y1);
                    _data.writeInt(x2);
                    _data.writeInt(y2);
                    _data.writeInt(durationMs);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_swipe, _data, _reply, 0);
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public Bundle key(int keyCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(keyCode);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_key, _data, _reply, 0);
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public Bundle capture(ParcelFileDescriptor output) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 leaves the caller's descriptor open after writing, so the caller
                    // keeps ownership and must close it.
                    _Parcel.writeTypedObject(_data, output, 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_capture, _data, _reply, 0);
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public Bundle snapshot(ParcelFileDescriptor output) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, output, 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_snapshot, _data, _reply, 0);
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public Bundle install(ParcelFileDescriptor input, long size, String sourceSha256, String packageName, long versionCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The input descriptor goes first, then size and the two strings, then
                    // versionCode; this order must match the install case in onTransact.
                    _Parcel.writeTypedObject(_data, input, 0);
                    _data.writeLong(size);
                    _data.writeString(sourceSha256);
                    _data.writeString(packageName);
                    _data.writeLong(versionCode);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_install, _data, _reply, 0);
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public void destroy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_destroy, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Encodes nullable parcelables as an int flag, 1 then the object or 0 alone, so readers can
     * tell null from an empty value.
     */
    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            // Any nonzero flag counts as present, so only an exact 0 means null.
            if (parcel.readInt() != 0) return creator.createFromParcel(parcel);
            return null;
        }
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else parcel.writeInt(0);
        }
    }

    /**
     * Every call returns null and destroy does nothing; callers of this class must accept null
     * results.
     */
    class Default implements IDeviceService {
        @Override public Bundle info() throws RemoteException { return null; }
        @Override public Bundle launch(String packageName) throws RemoteException { return null; }
        @Override public Bundle tap(int x, int y) throws RemoteException { return null; }
        @Override public Bundle swipe(int x1, int y1, int x2, int y2, int durationMs) throws RemoteException { return null; }
        @Override public Bundle key(int keyCode) throws RemoteException { return null; }
        @Override public Bundle capture(ParcelFileDescriptor output) throws RemoteException { return null; }
        @Override public Bundle snapshot(ParcelFileDescriptor output) throws RemoteException { return null; }
        @Override public Bundle install(ParcelFileDescriptor input, long size, String sourceSha256, String packageName, long versionCode) throws RemoteException { return null; }
        @Override public void destroy() throws RemoteException {}
        @Override public IBinder asBinder() { return null; }
    }
}

/*
 * Defines a three-call Binder interface, with Stub on the receiving side and Proxy on the calling
 * side, both keyed by the same descriptor string. asInterface hands back the local object when the
 * binder lives in this process and otherwise wraps it in a Proxy. Each Proxy method writes the
 * descriptor token and sends FIRST_CALL_TRANSACTION plus 0, 1 or 2, which onTransact maps back to
 * isEmulator, kill or stop. The codes and the order of reply writes must match on both sides.
 */
package com.quanetra.antifake;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEmulatorCheck extends IInterface {


    public static abstract class Stub extends Binder implements IEmulatorCheck {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object in the same
            // process, so asInterface skips the Proxy.
            this.attachInterface(this, "com.quanetra.antifake.IEmulatorCheck");
        }

        public static IEmulatorCheck asInterface(IBinder binder) {
            // A null binder gives null, not a Proxy.
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.quanetra.antifake.IEmulatorCheck");
            if (iin != null && iin instanceof IEmulatorCheck) {
                return (IEmulatorCheck) iin;
            } else {
                // A binder from another process gets a Proxy that marshals every call into
                // parcels.
                return new Proxy(binder);
            }

        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Descriptor queries are answered with the descriptor string.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.quanetra.antifake.IEmulatorCheck");
                    return true;
                case IBinder.FIRST_CALL_TRANSACTION: {
                    // Checks the token Proxy wrote with writeInterfaceToken and throws
                    // SecurityException on a mismatch.
                    data.enforceInterface("com.quanetra.antifake.IEmulatorCheck");
                    boolean _result = this.isEmulator();
                    // The no-exception marker goes before the result because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    // The boolean travels as 1 or 0, and Proxy reads any nonzero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 1: {
                    data.enforceInterface("com.quanetra.antifake.IEmulatorCheck");
                    this.kill();
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 2: {
                    data.enforceInterface("com.quanetra.antifake.IEmulatorCheck");
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IEmulatorCheck {

            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return "com.quanetra.antifake.IEmulatorCheck";
            }

            @Override
            public boolean isEmulator() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.quanetra.antifake.IEmulatorCheck");
                    // Flags 0 make the call wait for the reply.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote in place of the no-exception
                    // marker.
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    // Recycles both parcels even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void kill() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.quanetra.antifake.IEmulatorCheck");
                    // Code +1 must match the kill case in onTransact.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.quanetra.antifake.IEmulatorCheck");
                    // Code +2 must match the stop case in onTransact.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }


    }

    boolean isEmulator() throws RemoteException;

    void kill() throws RemoteException;

    void stop() throws RemoteException;

}

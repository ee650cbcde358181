/*
 * Defines a one-method Binder callback that carries a map of game sizes from one process to
 * another. Proxy writes the map into a Parcel and sends it as transaction 1. Stub.onTransact
 * checks the interface token, rebuilds a HashMap, passes it to onGameSizeResult and then writes
 * the map back into the reply. asInterface returns the local object when caller and implementer
 * share a process and a Proxy otherwise. Default does nothing.
 */
package sdk.taptap.embed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public interface ISCEGameSizeCallback extends IInterface
{
	public static final java.lang.String DESCRIPTOR = "sdk.taptap.embed.ISCEGameSizeCallback";

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements ISCEGameSizeCallback
	{
		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISCEGameSizeCallback interface, generating a proxy if needed.
		 */
		public static ISCEGameSizeCallback asInterface(IBinder obj)
		{
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface returns the object attached in the constructor only when the
			// binder lives in this process, so same-process calls skip parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISCEGameSizeCallback))) {
				return ((ISCEGameSizeCallback) iin);
			}
			return new ISCEGameSizeCallback.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// The token check covers only user call codes, because system codes such as
			// INTERFACE_TRANSACTION carry no token written by writeInterfaceToken.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
				case TRANSACTION_onGameSizeResult: {
					Map _arg0;
					// The class loader lets readHashMap resolve values of app-defined Parcelable
					// types.
					_arg0 = data.readHashMap(this.getClass().getClassLoader());
					this.onGameSizeResult(_arg0);
					reply.writeNoException();
					reply.writeMap(_arg0);
					return true;
				}
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		static final int TRANSACTION_onGameSizeResult = 1;

		private static class Proxy implements ISCEGameSizeCallback
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			public void onGameSizeResult(Map sizes) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeMap(sizes);
					// With flags set to 0 the call is synchronous: transact blocks until the
					// remote onTransact has written its reply.
					mRemote.transact(Stub.TRANSACTION_onGameSizeResult, _data, _reply, 0);
					_reply.readException();
					_reply.readHashMap(this.getClass().getClassLoader());
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public static class Default implements ISCEGameSizeCallback
	{
		@Override
		public void onGameSizeResult(Map sizes) throws RemoteException
		{
		}

		@Override
		public IBinder asBinder()
		{
			return null;
		}
	}

	public void onGameSizeResult(Map sizes) throws RemoteException;
}

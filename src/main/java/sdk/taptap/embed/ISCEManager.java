/*
 * Declares the Binder interface a client uses to ask another process to uninstall games or measure
 * their sizes, either by game id or by launch-parameter strings. Each Proxy method writes the
 * interface token, its arguments and a callback binder into a Parcel, then calls transact with a
 * fixed code. Stub.onTransact reads them back in the same order, wraps the callback binder and
 * calls the abstract method. Results never travel in the reply; they arrive later through the
 * ISCEUninstallCallback or ISCEGameSizeCallback that was passed in. For the two size queries the
 * id list is also written back, and the proxy copies it into the caller's list.
 */
package sdk.taptap.embed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface ISCEManager extends IInterface
{
	public static final java.lang.String DESCRIPTOR = "sdk.taptap.embed.ISCEManager";

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements ISCEManager
	{
		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISCEManager interface, generating a proxy if needed.
		 */
		public static ISCEManager asInterface(IBinder obj)
		{
			if ((obj == null)) {
				return null;
			}
			// A binder from this process yields its own ISCEManager directly, and one from another
			// process is wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISCEManager))) {
				return ((ISCEManager) iin);
			}
			return new ISCEManager.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// enforceInterface rejects a parcel whose leading token differs from DESCRIPTOR.
			// System codes outside the call range carry no token and skip the check.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
				case TRANSACTION_uninstallGame: {
					String _arg0;
					_arg0 = data.readString();
					ISCEUninstallCallback _arg1;
					// A null callback binder reaches the implementation as null, because
					// asInterface returns null for it.
					_arg1 = ISCEUninstallCallback.Stub.asInterface(data.readStrongBinder());
					this.uninstallGame(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_uninstallGameByLaunchParams: {
					String _arg0;
					_arg0 = data.readString();
					ISCEUninstallCallback _arg1;
					_arg1 = ISCEUninstallCallback.Stub.asInterface(data.readStrongBinder());
					this.uninstallGameByLaunchParams(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getGameSize: {
					List<String> _arg0;
					// createStringArrayList builds a fresh list. After the call the same list
					// object is written to the reply, so any change the implementation makes to it
					// travels back to the caller.
					_arg0 = data.createStringArrayList();
					ISCEGameSizeCallback _arg1;
					_arg1 = ISCEGameSizeCallback.Stub.asInterface(data.readStrongBinder());
					this.getGameSize(_arg0, _arg1);
					reply.writeNoException();
					reply.writeStringList(_arg0);
					return true;
				}
				case TRANSACTION_getGameSizeByLaunchParams: {
					List<String> _arg0;
					_arg0 = data.createStringArrayList();
					ISCEGameSizeCallback _arg1;
					_arg1 = ISCEGameSizeCallback.Stub.asInterface(data.readStrongBinder());
					this.getGameSizeByLaunchParams(_arg0, _arg1);
					reply.writeNoException();
					reply.writeStringList(_arg0);
					return true;
				}
				case TRANSACTION_getAllGameSize: {
					ISCEGameSizeCallback _arg0;
					_arg0 = ISCEGameSizeCallback.Stub.asInterface(data.readStrongBinder());
					this.getAllGameSize(_arg0);
					reply.writeNoException();
					return true;
				}
				// INTERFACE_TRANSACTION is answered with DESCRIPTOR, and unknown codes fall
				// through to Binder, which returns false for them.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * Proxy and Stub must agree on these codes and on each method's argument order. A peer
		 * built with other values would reach the wrong method or misread its arguments. Code 1
		 * equals FIRST_CALL_TRANSACTION.
		 */
		static final int TRANSACTION_uninstallGame = 1;
		static final int TRANSACTION_uninstallGameByLaunchParams = 2;
		static final int TRANSACTION_getGameSize = 3;
		static final int TRANSACTION_getGameSizeByLaunchParams = 4;
		static final int TRANSACTION_getAllGameSize = 5;

		private static class Proxy implements ISCEManager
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

			public void uninstallGame(String id, ISCEUninstallCallback callback) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					// writeStrongInterface sends the callback's binder so the remote side can call
					// back into this process.
					_data.writeStrongInterface(callback);
					mRemote.transact(Stub.TRANSACTION_uninstallGame, _data, _reply, 0);
					// readException rethrows an exception the remote side reported, and returns
					// quietly when the reply starts with the marker written by writeNoException.
					_reply.readException();
				}
				finally {
					// Both parcels are returned to the pool in finally, even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void uninstallGameByLaunchParams(String launchParams, ISCEUninstallCallback callback) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(launchParams);
					_data.writeStrongInterface(callback);
					mRemote.transact(Stub.TRANSACTION_uninstallGameByLaunchParams, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void getGameSize(List<String> ids, ISCEGameSizeCallback callback) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStringList(ids);
					_data.writeStrongInterface(callback);
					mRemote.transact(Stub.TRANSACTION_getGameSize, _data, _reply, 0);
					_reply.readException();
					// readStringList overwrites the contents of ids in place with the list the
					// stub wrote back.
					_reply.readStringList(ids);
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void getGameSizeByLaunchParams(List<String> launchParamsList, ISCEGameSizeCallback callback) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStringList(launchParamsList);
					_data.writeStrongInterface(callback);
					mRemote.transact(Stub.TRANSACTION_getGameSizeByLaunchParams, _data, _reply, 0);
					_reply.readException();
					_reply.readStringList(launchParamsList);
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void getAllGameSize(ISCEGameSizeCallback callback) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongInterface(callback);
					mRemote.transact(Stub.TRANSACTION_getAllGameSize, _data, _reply, 0);
					// Only the token and the callback binder are sent, and nothing is read back
					// beyond the exception marker.
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public void uninstallGame(String id, ISCEUninstallCallback callback) throws RemoteException;

	public void uninstallGameByLaunchParams(String launchParams, ISCEUninstallCallback callback) throws RemoteException;

	public void getGameSize(List<String> ids, ISCEGameSizeCallback callback) throws RemoteException;

	public void getGameSizeByLaunchParams(List<String> launchParamsList, ISCEGameSizeCallback callback) throws RemoteException;

	public void getAllGameSize(ISCEGameSizeCallback callback) throws RemoteException;

	/**
	 * Default accepts every call and does nothing. Its asBinder returns null, so there is no
	 * Binder to send across processes.
	 */
	public static class Default implements ISCEManager
	{
		@Override
		public void uninstallGame(String id, ISCEUninstallCallback callback) throws RemoteException
		{
		}

		@Override
		public void uninstallGameByLaunchParams(String launchParams, ISCEUninstallCallback callback) throws RemoteException
		{
		}

		@Override
		public void getGameSize(List<String> ids, ISCEGameSizeCallback callback) throws RemoteException
		{
		}

		@Override
		public void getGameSizeByLaunchParams(List<String> launchParamsList, ISCEGameSizeCallback callback) throws RemoteException
		{
		}

		@Override
		public void getAllGameSize(ISCEGameSizeCallback callback) throws RemoteException
		{
		}

		@Override
		public IBinder asBinder()
		{
			return null;
		}
	}
}

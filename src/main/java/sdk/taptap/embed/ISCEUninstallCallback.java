/*
 * Defines the Binder callback through which an uninstall reports progress and then its final
 * outcome for a game id. onProgress carries the id and two ints, and onResult carries the id, a
 * success flag and a reason string. Proxy writes these into a Parcel in that order, and
 * Stub.onTransact reads them back in the same order before calling the implementation. Default
 * ignores both calls.
 */
package sdk.taptap.embed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISCEUninstallCallback extends IInterface
{
	public static final java.lang.String DESCRIPTOR = "sdk.taptap.embed.ISCEUninstallCallback";

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements ISCEUninstallCallback
	{
		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISCEUninstallCallback interface, generating a proxy if needed.
		 */
		public static ISCEUninstallCallback asInterface(IBinder obj)
		{
			if ((obj == null)) {
				return null;
			}
			// A same-process binder returns the attached local object, and any other binder gets a
			// Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISCEUninstallCallback))) {
				return ((ISCEUninstallCallback) iin);
			}
			return new ISCEUninstallCallback.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// Only call codes carry the interface token, so only they are checked against
			// DESCRIPTOR.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
				case TRANSACTION_onProgress: {
					String _arg0;
					_arg0 = data.readString();
					int _arg1;
					// The two ints are read in the order Proxy.onProgress writes them: p first,
					// then total.
					_arg1 = data.readInt();
					int _arg2;
					_arg2 = data.readInt();
					this.onProgress(_arg0, _arg1, _arg2);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onResult: {
					String _arg0;
					_arg0 = data.readString();
					boolean _arg1;
					// Booleans travel as ints. Proxy writes 1 or 0, and on reading any nonzero
					// value counts as true.
					_arg1 = (0 != data.readInt());
					String _arg2;
					_arg2 = data.readString();
					this.onResult(_arg0, _arg1, _arg2);
					reply.writeNoException();
					return true;
				}
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * onProgress is code 1 and onResult is code 2. Swapping them on one side only would
		 * deliver progress arguments to onResult.
		 */
		static final int TRANSACTION_onProgress = 1;
		static final int TRANSACTION_onResult = 2;

		private static class Proxy implements ISCEUninstallCallback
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

			public void onProgress(String id, int p, int total) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					_data.writeInt(p);
					_data.writeInt(total);
					// The call blocks until the remote callback returns, because flags are 0
					// rather than FLAG_ONEWAY.
					mRemote.transact(Stub.TRANSACTION_onProgress, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onResult(String id, boolean suc, String reason) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					_data.writeInt(((suc) ? (1) : (0)));
					_data.writeString(reason);
					mRemote.transact(Stub.TRANSACTION_onResult, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Default implements both callbacks as no-ops and has a null binder.
	 */
	public static class Default implements ISCEUninstallCallback
	{
		@Override
		public void onProgress(String id, int p, int total) throws RemoteException
		{
		}

		@Override
		public void onResult(String id, boolean suc, String reason) throws RemoteException
		{
		}

		@Override
		public IBinder asBinder()
		{
			return null;
		}
	}

	/**
	 * p and total are passed through as given; nothing here checks that p stays within total.
	 */
	public void onProgress(String id, int p, int total) throws RemoteException;

	/**
	 * reason may be null, since Parcel's writeString and readString carry null strings.
	 */
	public void onResult(String id, boolean suc, String reason) throws RemoteException;
}

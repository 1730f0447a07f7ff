/*
 * Net4j signal protocol named "COLLAB" that maps signal ID 201 to IsPasswordToStoreIndication and
 * leaves every other ID to SignalProtocol's default handling. The nested Factory is registered
 * under the same name and builds a new protocol instance on each create call.
 */
package fr.brarivan.dsl.viewpoint.collab.server.usermgmt.internal.service.signal;

import org.eclipse.net4j.signal.SignalProtocol;
import org.eclipse.net4j.signal.SignalReactor;
import org.eclipse.net4j.util.factory.ProductCreationException;
import org.eclipse.spi.net4j.ServerProtocolFactory;

/**
 * Signalling protocol to support collab specific signalling.
 */
public class CollabServerProtocol extends SignalProtocol<Object> {
	public CollabServerProtocol() {
		super("COLLAB");
	}

	@Override
	protected SignalReactor createSignalReactor(short signalID) {
		SignalReactor result = null;
		switch (signalID) {
		// Must equal the signal ID that IsPasswordToStoreIndication passes to its superclass.
		case 201:
			result = new IsPasswordToStoreIndication(this);
			break;
		default:
			result = super.createSignalReactor(signalID);
		}
		return result;
	}

	public static final class Factory extends ServerProtocolFactory {
		public Factory() {
			super("COLLAB");
		}

		/**
		 * The description argument is ignored; every call yields a fresh instance.
		 */
		public Object create(String description) throws ProductCreationException {
			return new CollabServerProtocol();
		}
	}
}

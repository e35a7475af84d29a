package com.peltetia.mexplorer.network.connection;

/**
 * Sends the screen again with a PUT to /sessions/<sessionServerId>/screens/<screenServerId>. The
 * answer is handled as for a create: the screen is marked uploaded and its files uploaded again.
 */
public class MXUpdateScreenConnection extends MXCreateScreenConnection {

	public MXUpdateScreenConnection(String screenId) {
		super(screenId);
	}

	@Override
	protected void createHttpParameters() {
		super.createHttpParameters();
		httpMethod = MXHttpMethod.PUT;
		query = query + "/" + _screen.serverId;
	}
}

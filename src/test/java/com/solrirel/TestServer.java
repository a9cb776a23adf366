package com.solrirel;

import com.solrirel.backend.BackendServer;

/** Starts the stand-in backend on a free port of this machine and points the app's server settings at it. */
final class TestServer {
	static BackendServer start() throws Exception {
		BackendServer server = BackendServer.start(0);
		String host = "http://127.0.0.1:" + server.port();
		AppState.serverUrl = AppState.baseUrl = AppState.searchServerUrl = AppState.balanceServerUrl = host;
		return server;
	}
}

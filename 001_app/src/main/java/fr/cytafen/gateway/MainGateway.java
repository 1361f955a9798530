/*
 * JavaFX entry point: main hands its arguments to launch, which calls start on the JavaFX
 * application thread. start logs the runtime Java version, requests IPv4 networking, then builds
 * the GatewayController, and it prints any exception rather than rethrowing it.
 */
package fr.cytafen.gateway;

import com.sun.javafx.runtime.VersionInfo;

import app.support.EventLogger;

import javafx.application.Application;
import javafx.stage.Stage;

public class MainGateway extends Application {

	public static final boolean DEBUG_ENABLED = false;
	public static final boolean TRACE_ENABLED = false;

	@Override
	public void start(Stage primaryStage) {
		try {
			EventLogger.getInstance().log("Java version: " + VersionInfo.getRuntimeVersion());
			// Set before the controller is built, because the JVM reads this property when
			// networking is first initialised.
			System.setProperty("java.net.preferIPv4Stack" , "true");
			new GatewayController();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Main entry point to the application
	 * @param args
	 */
	public static void main(String[] args) {
		launch(args);
	}

}

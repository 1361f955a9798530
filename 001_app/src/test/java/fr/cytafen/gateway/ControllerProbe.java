package fr.cytafen.gateway;

/** Reads the controller's command state for the tests in other packages. */
public final class ControllerProbe {

	private ControllerProbe() {
	}

	/** No AT command in flight and none queued. */
	public static boolean idle(GatewayController controller) {
		synchronized (controller) {
			return controller.atCommandTracker.getOngoingCommand() == null && controller.commandQueue.isEmpty();
		}
	}
}

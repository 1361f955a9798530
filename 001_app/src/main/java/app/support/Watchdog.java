/*
 * Runs a one-shot timeout on a daemon thread and calls the controller's onResponseTimeout if stop
 * is not called before time runs out. start spawns the thread, and run waits on this object's
 * monitor until the deadline. stop sets the flag and interrupts the wait so that no callback
 * happens.
 */
package app.support;

import fr.cytafen.gateway.GatewayController;

public class Watchdog implements Runnable  {

	private GatewayController controller;
	private long timeout = -1;
	private boolean stopped = false;
	private boolean running = false;
	Thread thread;
	
	public Watchdog(GatewayController controller, long watchdogTimer) {
		if (watchdogTimer < 1 ) {
			throw new IllegalArgumentException("timeout lesser than 1.");
		}
		this.timeout = watchdogTimer;
		running = false;
		this.controller = controller;
	}

	public synchronized void start() {
		stopped = false;
		thread = new Thread(this, "AT_WATCHDOG");
		thread.setDaemon(true);
		thread.start();
		setRunning(true);
	}

	public void stop() {
		stopped = true;
		if (thread.isAlive()) {
			thread.interrupt();
		}
		setRunning(false);
	}

	@Override
	public synchronized void run() {
		long until = System.currentTimeMillis() + timeout;

		long now;
		// The time is read again after each wakeup, so a spurious wakeup only waits out the
		// remainder.
		while (!stopped && until > (now = System.currentTimeMillis())) {
			try {
				// The loop runs only while until > now, so the argument is at least 1 and never
				// the 0 that would wait with no deadline.
				wait(until - now);
			} catch (InterruptedException e) {
				// An interrupt from stop falls through, and the loop then exits on stopped and
				// skips the callback. Any other interrupt returns without clearing running.
				if (!stopped) {
					System.out.println("Thread in At Watchdog interrupted");
					return;
				}
			} catch (IllegalStateException ex) {
				System.out.println("Hey 2");
				System.out.println(ex.getMessage());
				System.out.println(ex.getStackTrace());
				return;
			} catch (Exception exc) {
				System.out.println("Hey 3");
				System.out.println(exc.getMessage());
				System.out.println(exc.getStackTrace());
				return;
			}
		}
		setRunning(false);
		if (!stopped) {
			controller.onResponseTimeout();
		}
	}

	
	public boolean isRunning() {
		return running;
	}
	
	private void setRunning(boolean watchdogRunning) {
		running = watchdogRunning;
		System.out.println("AT WATCHDOG RUNNABLE set to "+watchdogRunning);
	}

}

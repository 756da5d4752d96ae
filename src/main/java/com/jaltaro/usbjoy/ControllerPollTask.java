/*
 * Runs the controller poll for one slot, passing that slot's interface and endpoints as they stand
 * in the manager's arrays when run executes.
 */
package com.jaltaro.usbjoy;

class ControllerPollTask implements Runnable {
	final X360Manager manager;
	private final int index;
	ControllerPollTask(X360Manager parent, int _index)
	{
		manager = parent;
		index = _index;
	}
	@Override public void run() {
		manager.pollForController(
				index,
				manager.interfaces[index],
				manager.inEndpoints[index],
				manager.outEndpoints[index]
		);
	}
}

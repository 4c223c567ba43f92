/*
 * Callback that receives how much of some work is done, as a percentage.
 */
package com.bea.compiler.client;

public interface IProgressWatcher {
	public void percentFinished(int percentFinished);
}

/*
 * Declares one no-argument callback method for listeners to implement.
 */
package obroDex;

public interface BlockingOnUIRunnableListener {
	public abstract void onRunOnUIThread();
}

/*
 * Declares one method that hands out the Handler that decode outcomes are sent to.
 */
package br.com.tellevia.framework.mobile.camera.dependencies;

import android.os.Handler;

/**
 * Whoever receives the decode thread's results on the main thread.
 */
public interface ISendHandler
{
   Handler getHandler();
}

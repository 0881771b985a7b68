/*
 * Drives a per-frame callback through reflection: the constructor looks up a public one-float
 * method on the target, and applyTransformation calls it with the animation's interpolated time.
 * The Transformation is left untouched, so the animation itself moves nothing.
 */
package com.syvitix.androidgvnu;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.reflect.Method;

/**
 * An animation that calls target.methodName(float time) on each frame, time going from 0 to 1.
 */
public class MethodAnimation extends Animation {
	private Object target;
	private Method method;

	public MethodAnimation(Object target, String methodName, Object extra) {
		this.target = target;
		try {
			// getMethod finds only public methods, inherited ones included, whose single parameter
			// is the primitive float. A method taking Float does not match.
			method = target.getClass().getMethod(methodName, float.class);
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}

	@Override
	protected void applyTransformation(float time, Transformation t) {
		try {
			// The float is boxed for invoke. An exception thrown by the target arrives wrapped and
			// is logged, and the animation keeps running.
			method.invoke(target, time);
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}
}

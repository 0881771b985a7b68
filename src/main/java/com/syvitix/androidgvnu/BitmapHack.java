/*
 * Tells the Dalvik runtime to adjust its external-allocation count by a bitmap's byte size, using
 * reflection on dalvik.system.VMRuntime. hackBitmap reports the bytes as freed, and unhackBitmap
 * reports them as allocated again. A static list remembers which bitmaps are currently adjusted,
 * so each is counted once in each direction. When the reflection lookup fails, every call does
 * nothing.
 */
package com.syvitix.androidgvnu;

import android.graphics.Bitmap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BitmapHack {

	/**
	 * Bitmaps whose size is currently reported as freed; membership keeps the same bitmap from
	 * being counted twice.
	 */
	private static ArrayList<Bitmap> hackedBitmaps=new ArrayList<Bitmap>();
	private static final VMRuntimeHack runtime=new VMRuntimeHack();
	
	public static void hackBitmap(Bitmap bmp){
		if(!hackedBitmaps.contains(bmp)){
			// Size is row bytes times height, e.g. 400 bytes per row over 100 rows reports 40000
			// bytes.
			runtime.trackFree(bmp.getRowBytes()*bmp.getHeight());
			hackedBitmaps.add(bmp);
		}
	}
	
	public static void unhackBitmap(Bitmap bmp){
		if(hackedBitmaps.contains(bmp)){
			runtime.trackAlloc(bmp.getRowBytes()*bmp.getHeight());
			hackedBitmaps.remove(bmp);
		}
	}
	
	public static void unhackList(List<Bitmap> bmps){
		for(Bitmap bmp:bmps)
			unhackBitmap(bmp);
	}
	
	static class VMRuntimeHack{
		private Object runtime = null;
		private Method trackAllocation = null;
		private Method trackFree = null;

		public VMRuntimeHack(){
			boolean success = false;
			try {
				Class<?> cl = Class.forName("dalvik.system.VMRuntime");
				Method getRt = cl.getMethod("getRuntime");
				runtime = getRt.invoke(null);
				trackAllocation = cl.getMethod("trackExternalAllocation", long.class);
				trackFree = cl.getMethod("trackExternalFree", long.class);
				success = true;
			} catch (ClassNotFoundException e) {
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} finally {
				// Any lookup failure leaves all three fields null, which trackAlloc and trackFree
				// treat as unavailable and answer false.
				if (!success) {
					Log.i("vk", "VMRuntime hack does not work!");
					runtime = null;
					trackAllocation = null;
					trackFree = null;
				}
			}
		}

		public boolean trackAlloc(long size) {
			boolean res=true;
			if (runtime == null){
				res=false;
			}else{
				try {
					Object res_obj = trackAllocation.invoke(runtime, size);
					// A non-Boolean return value leaves res as true.
					if(res_obj instanceof Boolean)
						res = (Boolean)res_obj;
				} catch (IllegalArgumentException e) {
					res = false;
				} catch (IllegalAccessException e) {
					res = false;
				} catch (InvocationTargetException e) {
					res = false;
				}
			}
			return res;
		}

		public boolean trackFree(long size) {
			boolean res = true;
			if (runtime == null){
				res = false;
			}else{
				try {
					Object res_obj = trackFree.invoke(runtime, size);
					if(res_obj instanceof Boolean)
						res = (Boolean)res_obj;
				} catch (IllegalArgumentException e) {
					res = false;
				} catch (IllegalAccessException e) {
					res = false;
				} catch (InvocationTargetException e) {
					res = false;
				}
			}
			return res;
		}
	}
}

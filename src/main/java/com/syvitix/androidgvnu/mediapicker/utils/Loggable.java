/*
 * Sends log messages to LogProvider under one of three fixed tags: a common tag, an OpenGL tag and
 * an image-processor tag. Each method picks the log level. A message goes through String.format
 * only when extra arguments are given, so a bare message that contains a percent sign is logged as
 * written.
 */
package com.syvitix.androidgvnu.mediapicker.utils;

import com.syvitix.androidgvnu.mediapicker.providers.LogProvider;

public class Loggable
{
	public static final String COMMON_TAG = "photo_picker_cmn";
	public static final String OPENGL_TAG = "photo_picker_gl";
	public static final String PROCESSOR_TAG = "photo_picker_ip";

	public static void Log(String tmps)
	{
		LogProvider.v(COMMON_TAG, tmps);
	}

	/**
	 * Two plain strings bind to this overload rather than the varargs one, so Log("tag", "text")
	 * logs "text" at debug level under the given tag instead of under the common tag.
	 */
	public static void Log(String tag, String tmps)
	{
		LogProvider.d(tag, tmps);
	}

	/**
	 * If the placeholders don't match the arguments, String.format throws, here and in every
	 * formatting method below.
	 */
	public static void Log(String tmps, Object... args)
	{
		LogProvider.v(COMMON_TAG, args.length != 0 ? String.format(tmps, args) : tmps);
	}

	public static void Debug(String tmps, Object... args)
	{
		LogProvider.d(COMMON_TAG, args.length != 0 ? String.format(tmps, args) : tmps);
	}

	public static void Error(String tmps, Object... args)
	{
		LogProvider.e(COMMON_TAG, args.length != 0 ? String.format(tmps, args) : tmps);
	}

	/**
	 * A Throwable given right after the message binds to this overload instead of becoming a
	 * format argument, so Error("Cannot block thread", e) logs e together with its stack trace.
	 */
	public static void Error(String tmps, Throwable t, Object... args)
	{
		LogProvider.e(COMMON_TAG, args.length != 0 ? String.format(tmps, args) : tmps, t);
	}

	public static void Warn(String tmps, Object... args)
	{
		LogProvider.w(COMMON_TAG, args.length != 0 ? String.format(tmps, args) : tmps);
	}

	public static void Warn(String tmps, Throwable t, Object... args)
	{
		LogProvider.w(COMMON_TAG, args.length != 0 ? String.format(tmps, args) : tmps, t);
	}

	public static void Info(String tmps, Object... args)
	{
		LogProvider.i(COMMON_TAG, args.length != 0 ? String.format(tmps, args) : tmps);
	}

	public static void ThreadBlock(String tmps, Object... args)
	{
	}

	public static void GLVerbose(String tmps, Object... args)
	{
	}

	public static void GLInfo(String tmps, Object... args)
	{
	}

	public static void GLError(String tmps, Object... args)
	{
		LogProvider.e(OPENGL_TAG, args.length != 0 ? String.format(tmps, args) : tmps);
	}

	public static void GLError(String tmps, Throwable t, Object... args)
	{
		LogProvider.e(OPENGL_TAG, args.length != 0 ? String.format(tmps, args) : tmps, t);
	}

	public static void GLWarn(String tmps, Object... args)
	{
		LogProvider.w(OPENGL_TAG, args.length != 0 ? String.format(tmps, args) : tmps);
	}

	public static void GLWarn(String tmps, Throwable t, Object... args)
	{
		LogProvider.w(OPENGL_TAG, args.length != 0 ? String.format(tmps, args) : tmps, t);
	}

	public static void IPVerbose(String tmps, Object... args)
	{
		LogProvider.v(PROCESSOR_TAG, args.length != 0 ? String.format(tmps, args) : tmps);
	}

	public static void IPInfo(String tmps, Object... args)
	{
		LogProvider.i(PROCESSOR_TAG, args.length != 0 ? String.format(tmps, args) : tmps);
	}

	public static void IPError(String tmps, Object... args)
	{
		LogProvider.e(PROCESSOR_TAG, args.length != 0 ? String.format(tmps, args) : tmps);
	}

	public static void IPError(String tmps, Throwable t, Object... args)
	{
		LogProvider.e(PROCESSOR_TAG, args.length != 0 ? String.format(tmps, args) : tmps, t);
	}

	public static void IPWarn(String tmps, Object... args)
	{
		LogProvider.w(PROCESSOR_TAG, args.length != 0 ? String.format(tmps, args) : tmps);
	}

	public static void IPWarn(String tmps, Throwable t, Object... args)
	{
		LogProvider.w(PROCESSOR_TAG, args.length != 0 ? String.format(tmps, args) : tmps, t);
	}

	/**
	 * Turns a boolean into "yes" or "no" for log text.
	 */
	public static String YN(boolean b)
	{
		return b ? "yes" : "no";
	}
}

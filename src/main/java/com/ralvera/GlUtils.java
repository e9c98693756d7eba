/*
 * OpenGL ES 2.0 helpers: packing floats into a direct, native-order buffer for GL calls, and
 * turning a pending GL error into an exception.
 */
package com.ralvera;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class GlUtils {
	public static FloatBuffer toFloatBuffer(float[] values) {
		// Four bytes per float; flip sets position 0 and limit to the count, so GL reads every
		// value.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
		                               .asFloatBuffer();
		buffer.put(values);
		((Buffer) buffer).flip();
		return buffer;
	}

	public static void checkGlError() {
		int error = GLES20.glGetError();
		boolean errorCheck = error == GLES20.GL_NO_ERROR;
		String errorMessage = "GLES20 error: " + error;
		if (!errorCheck) {
			throw new IllegalStateException(errorMessage);
		}
	}
}

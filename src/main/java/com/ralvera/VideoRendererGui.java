/*
 * Draws a single YUV image renderer onto a GLSurfaceView with OpenGL ES 2.0. The constructor sets
 * the view up for ES 2 with a preserved context and on-demand rendering, and registers itself as
 * its renderer. When the surface is created it compiles two shader programs, one converting three
 * planar YUV textures to RGB and one sampling an external OES texture, and gives them to the
 * current renderer. createYuvRenderer may be called before or after that: before, the programs are
 * applied when the surface appears; after, they are applied on the GL thread while the caller
 * waits. Each frame clears to dark grey and draws the current renderer.
 */
package com.ralvera;

import static android.opengl.GLES20.*;
import static com.ralvera.GlUtils.checkGlError;
import static com.ralvera.WebRtcPeerConnection.loadWebRtc;

import android.opengl.GLSurfaceView;

import com.google.common.base.Optional;
import com.ralvera.calls.renderer.YuvImageRenderer;
import com.ralvera.calls.utils.VideoScalingType;

import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoRendererGui implements GLSurfaceView.Renderer {
	private static final Logger log = LoggerFactory.getLogger(VideoRendererGui.class);

	static {
		loadWebRtc();
	}

	private final GLSurfaceView glView;
	private final Runnable onReady;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Set under the object lock once the programs exist; createYuvRenderer reads it under the same
	 * lock.
	 */
	private boolean surfaceReady;
	/**
	 * Volatile because createYuvRenderer callers write it while the GL thread reads it each frame;
	 * only the latest renderer is drawn.
	 */
	private volatile Optional<YuvImageRenderer> currentRenderer = Optional.absent();
	private int yuvProgram;
	private int oesProgram;

	public VideoRendererGui(GLSurfaceView glView) {
		log.debug("VideoRendererGui.setView");
		this.glView = glView;
		onReady = null;

		glView.setPreserveEGLContextOnPause(true);
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(this);
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Returns the shader handle; a failed compile throws with the shader's info log.
	 */
	private static int compileShader(int shaderType, String source) {
		int[] result = new int[] {
				GL_FALSE
		};
		int shader = glCreateShader(shaderType);
		glShaderSource(shader, source);
		glCompileShader(shader);
		glGetShaderiv(shader, GL_COMPILE_STATUS, result, 0);
		if (result[0] != GL_TRUE) {
			log.error("Could not compile shader " + shaderType + ":" + glGetShaderInfoLog(shader));
			throw new IllegalStateException(glGetShaderInfoLog(shader));
		}
		checkGlError();
		return shader;
	}

	/**
	 * Throws if no program handle is created, if either shader fails to compile, or if linking
	 * fails.
	 */
	private static int createProgram(String vertexSource, String fragmentSource) {
		int program = glCreateProgram();
		if (program == 0) {
			throw new IllegalStateException("Could not create program");
		}
		int vertexShader = compileShader(GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = compileShader(GL_FRAGMENT_SHADER, fragmentSource);

		glAttachShader(program, vertexShader);
		glAttachShader(program, fragmentShader);
		glLinkProgram(program);
		int[] linkStatus = new int[] {
				GL_FALSE
		};
		// Returns the boolean value of linking-completion-status to the integer, indicated by param (which is the
		// array in this case).
		glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
		if (linkStatus[0] != GL_TRUE) {
			log.error("Could not link program: " + glGetProgramInfoLog(program));
			throw new IllegalStateException(glGetProgramInfoLog(program));
		}
		checkGlError();
		return program;
	}

	public final YuvImageRenderer createYuvRenderer(
			int x, int y, int width, int height, VideoScalingType scalingType, boolean mirror) {
		// Values are percentages of the view, each within 0 to 100, and the window may not pass
		// the far edge: x=60 with width=50 reaches 110 and is rejected.
		if (x < 0 || x > 100 ||
				y < 0 || y > 100 ||
				width < 0 || width > 100 ||
				height < 0 || height > 100 ||
				x + width > 100 ||
				y + height > 100) {
			throw new IllegalStateException("Incorrect window parameters.");
		}

		// Built with the last known view size, which is zero before onSurfaceChanged has run.
		final YuvImageRenderer renderer =
				new YuvImageRenderer(viewWidth, viewHeight,
						glView, x, y, width, height, scalingType, mirror);

		boolean ready;
		// Checking surfaceReady and publishing the renderer under the lock onSurfaceCreated holds
		// means a renderer made before the surface is seen there and given the programs.
		synchronized (this) {
			ready = surfaceReady;
			if (!ready) {
				currentRenderer = Optional.of(renderer);
			}
		}
		if (ready) {
			// Once the surface exists, programs and size are applied on the GL thread through
			// queueEvent; the latch holds the caller until that has run, and an interrupt is
			// rethrown as IllegalStateException.
			CountDownLatch latch = new CountDownLatch(1);
			glView.queueEvent(new Runnable() {
				@Override
				public void run() {
					renderer.setPrograms(yuvProgram, oesProgram);
					renderer.setScreenSize(viewWidth, viewHeight);
					latch.countDown();
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		currentRenderer = Optional.of(renderer);
		return renderer;
	}

	@Override
	public void onDrawFrame(GL10 glUnused) {
		// Redraw background color.
		glClear(GL_COLOR_BUFFER_BIT);
		// Fill the viewport by attached renderer
		if (currentRenderer.isPresent()) {
			currentRenderer.get().draw();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		log.debug("VideoRendererGui.onSurfaceChanged: {} x {}", width, height);
		// Stored so renderers created later start with the current size.
		viewWidth = width;
		viewHeight = height;
		// Set viewport which we wrote to drawing surface (boundaries window drawing)
		glViewport(0, 0, width, height);
		if (currentRenderer.isPresent()) {
			currentRenderer.get().setScreenSize(viewWidth, viewHeight);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		log.debug("VideoRendererGui.onSurfaceCreated");
		// Create programs
		final String vertexShaderString =
				"varying vec2 interp_tc;\n"
						+ "attribute vec4 in_pos;\n"
						+ "attribute vec2 in_tc;\n"
						+ "\n"
						+ "void main() {\n"
						+ "  gl_Position = in_pos;\n"
						+ "  interp_tc = in_tc;\n"
						+ "}\n";

		// Samples Y, U and V from three single-channel textures at the same coordinate, shifting U
		// and V by 0.5 to center them on zero.
		final String yuvFragmentShaderString =
				"precision mediump float;\n"
						+ "varying vec2 interp_tc;\n"
						+ "\n"
						+ "uniform sampler2D y_tex;\n"
						+ "uniform sampler2D u_tex;\n"
						+ "uniform sampler2D v_tex;\n"
						+ "\n"
						+ "void main() {\n"
						+ "  float y = texture2D(y_tex, interp_tc).r;\n"
						+ "  float u = texture2D(u_tex, interp_tc).r - 0.5;\n"
						+ "  float v = texture2D(v_tex, interp_tc).r - 0.5;\n"
						// YUV to RGB conversion
						+ "  gl_FragColor = vec4(y + 1.403 * v, "
						+ "                      y - 0.344 * u - 0.714 * v, "
						+ "                      y + 1.77 * u, 1);\n"
						+ "}\n";

		yuvProgram = createProgram(vertexShaderString, yuvFragmentShaderString);

		// Needs the GL_OES_EGL_image_external extension to sample an external texture directly.
		final String oesFragmentShaderString =
				"#extension GL_OES_EGL_image_external : require\n"
						+ "precision mediump float;\n"
						+ "varying vec2 interp_tc;\n"
						+ "\n"
						+ "uniform samplerExternalOES oes_tex;\n"
						+ "\n"
						+ "void main() {\n"
						+ "  gl_FragColor = texture2D(oes_tex, interp_tc);\n"
						+ "}\n";

		oesProgram = createProgram(vertexShaderString, oesFragmentShaderString);

		// Same lock as createYuvRenderer, so a renderer registered before readiness receives the
		// programs here.
		synchronized (this) {
			if (currentRenderer.isPresent()) {
				currentRenderer.get().setPrograms(yuvProgram, oesProgram);
			}
			surfaceReady = true;
		}
		checkGlError();
		// Dark grey used by glClear on every frame.
		glClearColor(0.15f, 0.15f, 0.15f, 1.0f);

		if (onReady != null) {
			onReady.run();
		}
	}
}

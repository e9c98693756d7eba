package com.ralvera.calls.renderer;

import android.opengl.GLSurfaceView;

import com.ralvera.calls.utils.VideoScalingType;

import org.webrtc.VideoRenderer;

/**
 * Stand-in for the GL renderer of a call's video frames (a renderer is not rebuilt here): each frame
 * only asks the view to redraw, and draw() paints nothing beyond the background VideoRendererGui
 * clears.
 */
public final class YuvImageRenderer implements VideoRenderer.Callbacks {
    private final GLSurfaceView surface;

    public YuvImageRenderer(int screenWidth, int screenHeight, GLSurfaceView surface, int x, int y, int width, int height,
                            VideoScalingType scalingType, boolean mirror) {
        this.surface = surface;
    }

    public void setPrograms(int yuvProgram, int oesProgram) {
    }

    public void setScreenSize(int screenWidth, int screenHeight) {
    }

    public void draw() {
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        surface.requestRender();
    }

    @Override
    public boolean canApplyRotation() {
        return false;
    }
}

/*
 * Sets up an OpenGL ES 2.0 drawing surface whose frames are produced by a native library through
 * AppLib. The constructors fix the client version, then init installs a context factory, a config
 * chooser and the renderer. GLSurfaceView then calls the chooser to pick an EGL config and the
 * factory to create the context. It calls the renderer on its own GL thread for each surface event
 * and each frame. The chooser accepts a config only after creating a throwaway context and window
 * surface with it. The renderer caps the frame rate by sleeping before each native frame.
 */
package jp.co.evvatec.mudball;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class AppView extends GLSurfaceView {
    /**
     * Default tag used by the logging helpers that take no tag argument.
     */
    private static String TAG = "AppView";
    private static final boolean DEBUG = false;
    public static final long FRAME_TIME_MIN = 1L;

    public AppView(Context context, boolean isTrans, int depth, int stencil) {
        super(context);
        // The client version has to be set before init calls setRenderer, which GLSurfaceView
        // requires.
        setEGLContextClientVersion(2);
        init(isTrans, depth, stencil);
    }

    /**
     * Opaque surface with no depth or stencil requirement, so the chooser looks for an exact 5-6-5
     * colour config with zero alpha and accepts any depth or stencil size.
     */
    public AppView(Context context) {
    	super(context);
        setEGLContextClientVersion(2);
        init(false, 0, 0);
    }
    
    /**
     * Translucent views ask for 8 bits per channel including alpha, plus a translucent holder
     * format; opaque views ask for 5-6-5 with no alpha. depth and stencil are minimums, not exact
     * sizes. The context factory and chooser must be installed before setRenderer, because
     * GLSurfaceView rejects them afterwards and setRenderer starts the GL thread.
     */
    private void init(boolean isTrans, int depth, int stencil) {
        if (isTrans) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setEGLContextFactory( new ContextFactory() );
        setEGLConfigChooser(isTrans ? new ConfigChooser(8, 8, 8, 8, depth, stencil, this) : new ConfigChooser(5, 6, 5, 0, depth, stencil, this) );
        setRenderer(new Renderer( getContext() ));
    }
    
    /**
     * Logging helpers forward to AppActivity, using TAG when no tag is passed; LOGV also carries a
     * Throwable.
     */
    public static void LOGI(final String msg) {
        LOGI(TAG, msg);
    }
    public static void LOGI(final String tag, final String msg) {
        AppActivity.LOGI(tag, msg);
    }
    public static void LOGD(final String msg) {
        LOGD(TAG, msg);
    }
    public static void LOGD(final String tag, final String msg) {
        AppActivity.LOGD(tag, msg);
    }
    public static void LOGE(final String msg) {
        LOGE(TAG, msg);
    }
    public static void LOGE(final String tag, final String msg) {
        AppActivity.LOGE(tag, msg);
    }
    public static void LOGW(final String msg) {
        LOGW(TAG, msg);
    }
    public static void LOGW(final String tag, final String msg) {
        AppActivity.LOGW(tag, msg);
    }
    public static void LOGV(final String msg,Throwable tr) {
        LOGV(TAG, msg, tr);
    }
    public static void LOGV(final String tag, final String msg,Throwable tr) {
        AppActivity.LOGV(tag, msg, tr);
    }

    /**
     * eglGetError resets the error to EGL_SUCCESS after returning it, so the loop logs each
     * pending error in hex with the prompt and stops once nothing is pending.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            LOGE(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    /**
     * Creates the GL thread's contexts, asking EGL for client version 2 through the
     * EGL_CONTEXT_CLIENT_VERSION attribute.
     */
    private static class ContextFactory implements EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        private static int EGL_OPEN_GL_VERSION = 2;
        public EGLContext createContext(EGL10 egl10, EGLDisplay egldisplay, EGLConfig eglconfig) {
            LOGW(TAG, "creating OpenGL ES 2.0 context");
            // Clearing stale errors first means the check after creation reports only errors from
            // eglCreateContext itself.
            checkEglError("Before eglCreateContext", egl10);
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, EGL_OPEN_GL_VERSION, EGL10.EGL_NONE};
            EGLContext context = egl10.eglCreateContext(egldisplay, eglconfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl10);
            return context;
        }
 
        public void destroyContext(EGL10 egl10, EGLDisplay egldisplay, EGLContext eglcontext) {
            egl10.eglDestroyContext(egldisplay, eglcontext);
        }
    }
    /**
     * Picks the first config whose colour sizes match the request exactly, whose depth and stencil
     * sizes meet the requested minimums, and that passes createCheck.
     */
    private static class ConfigChooser implements EGLConfigChooser {
        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil, GLSurfaceView view) {
            mRedSize = r;
            mGreenSize = g;
            mBlueSize = b;
            mAlphaSize = a;
            mDepthSize = depth;
            mStencilSize = stencil;
            mSurfaceView = view;
        }
        /* Minimal EGL config specification: 4 bits for red/green/blue and
         * a window surface; the actual matching is done in chooseConfig() below.
         */
        private static int s_configAttribs2[] =
        {
                EGL10.EGL_RED_SIZE, 4,
                EGL10.EGL_GREEN_SIZE, 4,
                EGL10.EGL_BLUE_SIZE, 4,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE
        };
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            /* Get the number of minimally matching EGL configurations
             */
            int[] num_config = new int[1];
            // With a null array, eglChooseConfig only reports how many configs meet the attribute
            // list, so the array can be sized before the second call fills it.
            egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);
            int numConfigs = num_config[0];
            // Zero matches leaves nothing to choose from, so the failure is raised here instead of
            // later on an empty array.
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            /* Allocate then read the array of minimally matching EGL configs
             */
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);
            /* Now return the "best" one
             */
            return chooseConfig(egl, display, configs);
        }
        /**
         * Scans configs in the order EGL returned them and stops at the first acceptable one.
         * Example: an opaque view asking for depth 16 skips an 8/8/8/8 config even if it has 24
         * depth bits, and takes a 5/6/5/0 config with 24 depth bits if createCheck succeeds. If
         * nothing qualifies, a RuntimeException reaches GLSurfaceView.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,EGLConfig[] configs) {
            EGLConfig config = configs[0];
            for (EGLConfig c : configs) {
                // An attribute that cannot be read counts as 0, which fails any nonzero minimum.
                int d = findConfigAttrib(egl, display, c, EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, c, EGL10.EGL_STENCIL_SIZE, 0);
                // We need at least mDepthSize and mStencilSize bits
                if (d < mDepthSize || s < mStencilSize) continue;
                // We want an *exact* match for red/green/blue/alpha
                int r = findConfigAttrib(egl, display, c, EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(egl, display, c, EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(egl, display, c, EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(egl, display, c, EGL10.EGL_ALPHA_SIZE, 0);
                if (r == mRedSize && g == mGreenSize && b == mBlueSize && a == mAlphaSize){
                    // A config that matches on paper is still skipped if the driver cannot create
                    // a context or window surface with it, and the scan moves on.
                    if (createCheck(egl, display, c, mSurfaceView)) {
                        LOGD(TAG, "EGLConfig match!");
                        return c;
                    } else {
                        LOGD(TAG, "EGLConfig create Failed!");
                    }
                }
            }
            LOGD(TAG, "EGLConfig not match!");
            throw new RuntimeException("");
        }
        /**
         * Returns defaultValue when the query fails; the value is read through the single-element
         * mValue buffer rather than a new array per call.
         */
        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return defaultValue;
        }
        /**
         * Logs each config's attributes through LOGW for inspection.
         */
        private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            int numConfigs = configs.length;
            LOGW(TAG, String.format("%d configurations", numConfigs));
            for (int i = 0; i < numConfigs; i++) {
                LOGW(TAG, String.format("Configuration %d:\n", i));
                printConfig(egl, display, configs[i]);
            }
        }
        /**
         * attributes and names are parallel arrays, so an entry added to one must go at the same
         * index in the other.
         */
        private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
            int[] attributes = {
                    EGL10.EGL_BUFFER_SIZE,
                    EGL10.EGL_ALPHA_SIZE,
                    EGL10.EGL_BLUE_SIZE,
                    EGL10.EGL_GREEN_SIZE,
                    EGL10.EGL_RED_SIZE,
                    EGL10.EGL_DEPTH_SIZE,
                    EGL10.EGL_STENCIL_SIZE,
                    EGL10.EGL_CONFIG_CAVEAT,
                    EGL10.EGL_CONFIG_ID,
                    EGL10.EGL_LEVEL,
                    EGL10.EGL_MAX_PBUFFER_HEIGHT,
                    EGL10.EGL_MAX_PBUFFER_PIXELS,
                    EGL10.EGL_MAX_PBUFFER_WIDTH,
                    EGL10.EGL_NATIVE_RENDERABLE,
                    EGL10.EGL_NATIVE_VISUAL_ID,
                    EGL10.EGL_NATIVE_VISUAL_TYPE,
                    0x3030, // EGL_PRESERVED_RESOURCES
                    EGL10.EGL_SAMPLES,
                    EGL10.EGL_SAMPLE_BUFFERS,
                    EGL10.EGL_SURFACE_TYPE,
                    EGL10.EGL_TRANSPARENT_TYPE,
                    EGL10.EGL_TRANSPARENT_RED_VALUE,
                    EGL10.EGL_TRANSPARENT_GREEN_VALUE,
                    EGL10.EGL_TRANSPARENT_BLUE_VALUE,
                    0x3039, // EGL_BIND_TO_TEXTURE_RGB
                    0x303A, // EGL_BIND_TO_TEXTURE_RGBA
                    0x303B, // EGL_MIN_SWAP_INTERVAL
                    0x303C, // EGL_MAX_SWAP_INTERVAL
                    EGL10.EGL_LUMINANCE_SIZE,
                    EGL10.EGL_ALPHA_MASK_SIZE,
                    EGL10.EGL_COLOR_BUFFER_TYPE,
                    EGL10.EGL_RENDERABLE_TYPE,
                    0x3042 // EGL_CONFORMANT
            };
            String[] names = {
                    "EGL_BUFFER_SIZE",
                    "EGL_ALPHA_SIZE",
                    "EGL_BLUE_SIZE",
                    "EGL_GREEN_SIZE",
                    "EGL_RED_SIZE",
                    "EGL_DEPTH_SIZE",
                    "EGL_STENCIL_SIZE",
                    "EGL_CONFIG_CAVEAT",
                    "EGL_CONFIG_ID",
                    "EGL_LEVEL",
                    "EGL_MAX_PBUFFER_HEIGHT",
                    "EGL_MAX_PBUFFER_PIXELS",
                    "EGL_MAX_PBUFFER_WIDTH",
                    "EGL_NATIVE_RENDERABLE",
                    "EGL_NATIVE_VISUAL_ID",
                    "EGL_NATIVE_VISUAL_TYPE",
                    "EGL_PRESERVED_RESOURCES",
                    "EGL_SAMPLES",
                    "EGL_SAMPLE_BUFFERS",
                    "EGL_SURFACE_TYPE",
                    "EGL_TRANSPARENT_TYPE",
                    "EGL_TRANSPARENT_RED_VALUE",
                    "EGL_TRANSPARENT_GREEN_VALUE",
                    "EGL_TRANSPARENT_BLUE_VALUE",
                    "EGL_BIND_TO_TEXTURE_RGB",
                    "EGL_BIND_TO_TEXTURE_RGBA",
                    "EGL_MIN_SWAP_INTERVAL",
                    "EGL_MAX_SWAP_INTERVAL",
                    "EGL_LUMINANCE_SIZE",
                    "EGL_ALPHA_MASK_SIZE",
                    "EGL_COLOR_BUFFER_TYPE",
                    "EGL_RENDERABLE_TYPE",
                    "EGL_CONFORMANT"
            };
            int[] value = new int[1];
            for (int i = 0; i < attributes.length; i++) {
                int attribute = attributes[i];
                String name = names[i];
                // A failed query leaves an EGL error pending; the else branch drains it so it does
                // not surface in a later checkEglError.
                if ( egl.eglGetConfigAttrib(display, config, attribute, value)) {
                    LOGW(TAG, String.format("  %s: %d\n", name, value[0]));
                } else {
                    while (egl.eglGetError() != EGL10.EGL_SUCCESS);
                }
            }
        }
        /**
         * Tests a config by creating a context with it and destroying it, then, when a view is
         * given, creating and releasing a window surface on the view's holder. Returns false at
         * the first failure, and returns true when config is null.
         */
        public static boolean createCheck(EGL10 egl, EGLDisplay display, EGLConfig config, GLSurfaceView view){
            LOGD(TAG, "EGLConfig createCheck");
            boolean error = false;
            EGLContext context = null;
            if(config != null){
                // The trial context asks for client version 1, while ContextFactory asks for 2.
                int[] attrib_list = {ContextFactory.EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE};
                context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
                if(context == null || context == EGL10.EGL_NO_CONTEXT){
                    error = true;
                }
                if(!error){
                    if(!egl.eglDestroyContext(display, context)){
                        error = true;
                    }
                }
                if(!error){
                    // An error still pending after create and destroy counts as failure even
                    // though both calls reported success.
                    if(egl.eglGetError() != EGL10.EGL_SUCCESS){
                        error = true;
                    }
                }
                if(error){
                    LOGD(TAG, "EGLConfig create context Failed!");
                    return false;
                }
            }
            if (context != null && view != null){
                // Creating a real window surface on the view's holder rejects configs that this
                // window cannot use.
                EGLSurface surface = egl.eglCreateWindowSurface(display, config, view.getHolder(),null);
                if(surface == null || surface == EGL10.EGL_NO_SURFACE){
                    LOGD(TAG, "EGLConfig create surface Failed!");
                    egl.eglDestroyContext(display, context);
                    return false;
                }
                egl.eglDestroySurface(display, surface);
                egl.eglDestroyContext(display, context);
            }
            return true;
        }
        /**
         * Colour sizes must match exactly, while depth and stencil are lower bounds; mSurfaceView
         * is the view handed to createCheck.
         */
        protected GLSurfaceView mSurfaceView;
        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
        private int[] mValue = new int[1];
    }
    /**
     * Runs on GLSurfaceView's GL thread and forwards surface creation, size changes and each frame
     * to the native library via AppLib.
     */
    private static class Renderer implements GLSurfaceView.Renderer {
    	Context m_Context;
    	/**
    	 * Minimum milliseconds per frame; 1000 / 47 caps output at about 21 frames per second.
    	 */
    	static final int m_FixTime = 47;
    	/**
    	 * m_StartTime marks when the previous frame began after its sleep. m_FPSCount2 counts
    	 * frames in the current one-second window, and m_FPSCount holds the last completed
    	 * window's count. m_FPSTimer marks the window's start.
    	 */
    	long m_StartTime;
    	long m_FrameTime;
    	float m_FPSValue;
    	int m_FPSCount2;
    	int m_FPSCount;
    	long m_FPSTimer;

        public Renderer(Context context) {
            super();
            m_Context = context;
        }
        public void onDrawFrame(GL10 gl) {
        	// Measured from the previous frame's start, so time spent in nativeRun and the buffer
        	// swap counts toward the budget. Example: 30 ms elapsed means a 17 ms sleep. On the
        	// first frame m_StartTime is 0, so the elapsed value is huge and no sleep happens.
        	m_FrameTime = System.currentTimeMillis() - m_StartTime;
            if (m_FrameTime < m_FixTime) {
                // An interrupted sleep is ignored and the frame just runs early.
                try {
                    Thread.sleep(m_FixTime - m_FrameTime);
                } catch(Exception e) {
                }
            }
            m_StartTime = System.currentTimeMillis();
            // FPS計算 //
            if (m_StartTime - m_FPSTimer >= 1000) {
                // Once 1000 ms or more have passed, the finished window's count is published and a
                // new window starts at this frame; the very first frame opens a window at once
                // because m_FPSTimer starts at 0.
                m_FPSCount = m_FPSCount2;
                m_FPSCount2 = 0;
                m_FPSTimer = m_StartTime;
            }
            m_FPSCount2++;
            // The native side draws the frame; GLSurfaceView swaps buffers after onDrawFrame
            // returns.
            AppLib.nativeRun();
        }
 
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            LOGD(TAG, "onSurfaceChanged");
            // These are the surface's actual dimensions, which can differ from the display size
            // given to nativeCreate.
            AppLib.nativeSetScreenSize(width, height);
        }
 
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            LOGD(TAG, "onSurfaceCreated");
            // Get the current display.
            Display display = ((WindowManager)m_Context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int fbWidth = display.getWidth();
            int fbHeight = display.getHeight();
            LOGD(TAG, "width:" + fbWidth + "height:" + fbHeight);
            // onSurfaceCreated runs whenever a GL context is created, including after a context
            // loss, so native setup is repeated each time.
            AppLib.nativeCreate(fbWidth, fbHeight);
            AppLib.initTexString(1024, 1024);
        }
    }
}

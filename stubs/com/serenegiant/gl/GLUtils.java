// Stand-in for saki4510t libcommon's GLUtils (not served by the registries here): the GL ES version
// the renderer offers; the stand-in renderer offers GL ES 2.
package com.serenegiant.gl;

public class GLUtils {

    public static int getSupportedGLVersion() {
        // Always 2; libcommon asks the device.
        return 2;
    }
}

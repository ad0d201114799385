// Stand-in for the device's OpenGL ES 1.x driver (the GL thread's GL11 and GL11ExtensionPack):
// it draws nothing, hands out names from glGen* calls and reports framebuffers complete.
package lorrilin.stubs;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public final class GLStandIn {
    private GLStandIn() {
    }

    public static GL11 create() {
        final int[] next = {1};
        return (GL11) Proxy.newProxyInstance(GLStandIn.class.getClassLoader(),
                new Class<?>[]{GL10.class, GL11.class, GL11ExtensionPack.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.startsWith("glGen") && args.length == 3 && args[1] instanceof int[]) {
                        int[] names = (int[]) args[1];
                        for (int i = 0; i < (Integer) args[0]; i++)
                            names[(Integer) args[2] + i] = next[0]++;
                        return null;
                    }
                    // A real driver returns the framebuffer's actual status; here it is complete
                    // whatever was attached.
                    if (name.equals("glCheckFramebufferStatusOES"))
                        return GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES;
                    if (name.equals("hashCode"))
                        return System.identityHashCode(proxy);
                    if (name.equals("equals"))
                        return proxy == args[0];
                    if (name.equals("toString"))
                        return "GLStandIn";
                    // Queries give false, 0 or null and fill no output arrays, unlike real GL.
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class)
                        return false;
                    if (type == int.class)
                        return 0;
                    return null;
                });
    }
}
